// Stand-in for the reporting engine's Factur-X export, for the plug-in host example: reads a settings file
// (profile, locale, field values, one row per line item) and runs a registered FacturProvider over it.
package com.inet.plugin;

import com.inet.problemfinder.ProblemFinder;
import com.inet.report.Engine;
import com.inet.report.FacturXSettings;
import com.inet.report.Field;
import com.inet.report.GroupField;
import com.inet.report.ReportException;
import com.inet.report.renderer.base.RenderSession;
import com.inet.report.renderer.factur.FacturProvider;
import com.inet.report.renderer.factur.FacturWriter;
import com.inet.report.renderer.factur.FieldManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The file has lines "key = value": "profile" (e.g. MINIMUM, EN16931), optional "locale" (e.g. de) of the
 * values, a model path with its value, "column" with the model path of a line item value, and "row" with
 * the values of one line item in the order of the columns, separated by "|". An empty value is null.
 */
public class FacturXSettingsFile implements FieldManager {
    private final Map<String, Field> fields = new LinkedHashMap<>();
    private final Map<Field, String> values = new HashMap<>();
    private final List<Field> columns = new ArrayList<>();
    private final List<String[]> rows = new ArrayList<>();
    private final FacturXSettings settings;
    private final Engine engine = new Engine( "xml" );
    private String[] row;

    public FacturXSettingsFile( List<String> lines ) {
        String profile = null;
        for( String line : lines ) {
            int eq = line.indexOf( '=' );
            if( line.isBlank() || line.startsWith( "#" ) || eq < 0 ) {
                continue;
            }
            String key = line.substring( 0, eq ).trim();
            String value = line.substring( eq + 1 ).trim();
            switch( key ) {
                case "profile" -> profile = value;
                case "locale" -> engine.setLocale( Locale.forLanguageTag( value ) );
                case "column" -> columns.add( fields.computeIfAbsent( value, name -> new Field( name, 0 ) ) );
                case "row" -> rows.add( value.split( "\\|", -1 ) );
                default -> values.put( fields.computeIfAbsent( key, name -> new Field( name, 0 ) ), value );
            }
        }
        settings = new FacturXSettings( profile, fields, null );
    }

    public static FacturXSettingsFile read( Path file ) throws IOException {
        return new FacturXSettingsFile( Files.readAllLines( file, StandardCharsets.UTF_8 ) );
    }

    public FacturXSettings getSettings() {
        return settings;
    }

    /**
     * Writes the Factur-X XML as the engine's export does: in a render session with the file's locale, one
     * row after the other, then the document.
     */
    public byte[] write( FacturProvider provider, boolean errorDeactivate ) throws ReportException {
        RenderSession.setCurrent( new RenderSession( engine ) );
        try {
            FacturWriter writer = provider.createInstance( settings, this, errorDeactivate );
            for( String[] values : rows ) {
                row = values;
                writer.nextRow();
            }
            return writer.build();
        } finally {
            row = null;
            RenderSession.setCurrent( null );
        }
    }

    @Override
    public int getFieldIndex( GroupField group ) throws ReportException {
        throw new ReportException( "A settings file has no group fields", 0 );
    }

    @Override
    public Object getFieldValueByField( boolean errorThrown, Field field ) {
        int column = columns.indexOf( field );
        String value = column < 0 ? values.get( field ) : row != null && column < row.length ? row[column].trim() : null;
        return value == null || value.isEmpty() ? null : value;
    }

    /**
     * Prints the XML that each registered provider writes for the file, or its errors and what the
     * problem finder finds in the XML written without stopping at errors.
     */
    public static void print( Path file, ServerPluginManager spm ) throws IOException {
        FacturXSettingsFile settingsFile = read( file );
        for( FacturProvider provider : spm.get( FacturProvider.class ) ) {
            try {
                System.out.println( new String( settingsFile.write( provider, false ), StandardCharsets.UTF_8 ) );
            } catch( ReportException e ) {
                for( Throwable th = e; th != null; th = th.getCause() ) {
                    System.out.println( "  error: " + th.getMessage() );
                }
                try {
                    for( String problem : ProblemFinder.getInstance().check( settingsFile.settings, settingsFile.write( provider, true ) ) ) {
                        System.out.println( "  problem: " + problem );
                    }
                } catch( ReportException again ) {
                    System.out.println( "  error: " + again.getMessage() );
                }
            }
        }
    }
}
