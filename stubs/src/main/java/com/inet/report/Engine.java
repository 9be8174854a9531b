// Stand-in for the reporting engine: runs one report definition of the stand-in's own.
package com.inet.report;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import com.inet.report.cache.Cache;
import com.inet.report.event.EngineFinishEvent;
import com.inet.report.event.EngineFinishListener;

/**
 * A report definition is a properties file (a ".xml" one in the XML form of java.util.Properties) with the keys
 * title, sql (prompts written {?Name}), header and detail (sections: field elements "COLUMN[:number][:thousands][:suppress]";
 * the header prints their names once, the detail their values for each record), subreports (file names next to the
 * report), linesPerPage (default 50) and pageLimit (0 = none). The rows are exported plainly: pdf, ps3, else text.
 */
public class Engine {
    private static final Pattern PROMPT = Pattern.compile( "\\{\\?(\\w+)\\}" );

    private Locale locale = Locale.getDefault();
    private final String exportFormat;
    private URL reportFile;
    private final Properties definition = new Properties();
    private final List<Section> sections = new ArrayList<>();
    private final List<Engine> subReports = new ArrayList<>();
    private final List<EngineFinishListener> finishListeners = new CopyOnWriteArrayList<>();
    private final Map<String, String> prompts = new HashMap<>();
    private boolean useBindVariables;
    private Connection connection;
    private boolean closeOnFinishing;
    private final EngineStatistics statistics = new EngineStatistics();
    private List<String> lines;
    private int recordCount;
    private int pageCount;
    private boolean pageLimitExceeded;
    private byte[] exportData = new byte[0];

    public Engine( String exportFormat ) {
        this.exportFormat = exportFormat;
    }

    /** Stops the engine runtime: no engine is created for requests until a factory is set again. */
    public static void shutdown() {
        Cache.setEngineFactory( null );
    }

    /**
     * Returns this fixed text, where the real engine reports the version of the installed engine.
     */
    public static String getVersion() {
        return "1.0 (stand-in)";
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale( Locale locale ) {
        this.locale = locale;
    }

    /**
     * Only local files are read here, and a "file:" prefix is cut off by hand, while the real
     * engine loads report URLs in its own report format.
     */
    public void setReportFile( String file ) throws ReportException {
        long cpu = cpuTime(), start = System.nanoTime();
        Path path = Path.of( file.startsWith( "file:" ) ? file.substring( 5 ) : file );
        try( InputStream in = Files.newInputStream( path ) ) {
            reportFile = path.toUri().toURL();
            if( file.toLowerCase().endsWith( ".xml" ) ) {
                definition.loadFromXML( in );
            } else {
                definition.load( in );
            }
        } catch( IOException e ) {
            throw new ReportException( "Cannot read report " + file + ": " + e, 0 );
        }
        for( String kind : new String[] { "header", "detail" } ) {
            Vector<Element> elements = new Vector<>();
            for( String spec : definition.getProperty( kind, "" ).trim().split( "\\s+" ) ) {
                List<String> parts = List.of( spec.split( ":" ) );
                if( !spec.isEmpty() ) {
                    elements.add( new FieldElement( new Field( parts.get( 0 ), parts.contains( "number" ) ? 6 : 11 ),
                                                    parts.contains( "thousands" ), parts.contains( "suppress" ) ) );
                }
            }
            sections.add( new Section( elements ) );
        }
        for( String name : definition.getProperty( "subreports", "" ).split( "," ) ) {
            if( !name.isBlank() ) {
                Engine sub = new Engine( exportFormat );
                sub.setReportFile( path.resolveSibling( name.trim() ).toString() );
                subReports.add( sub );
            }
        }
        statistics.loadingCpu = cpuTime() - cpu;
        statistics.loadingSystem = System.nanoTime() - start;
    }

    public URL getReportFile() {
        return reportFile;
    }

    public String getReportTitle() {
        return definition.getProperty( "title" );
    }

    public List<Section> getSections() {
        return sections;
    }

    public int getSubReportCount() {
        return subReports.size();
    }

    public Engine getSubReport( int index ) {
        return subReports.get( index );
    }

    /** The statements of the report and its subreports; with replacePrompts as run, prompts as "?" bind variables. */
    public String[] getDefaultSqlOfAllStatements( boolean replacePrompts ) {
        List<String> all = new ArrayList<>();
        all.add( replacePrompts ? PROMPT.matcher( definition.getProperty( "sql" ) ).replaceAll( "?" ) : definition.getProperty( "sql" ) );
        for( Engine sub : subReports ) {
            all.addAll( List.of( sub.getDefaultSqlOfAllStatements( replacePrompts ) ) );
        }
        return all.toArray( new String[0] );
    }

    public void setPrompt( String name, String value ) {
        prompts.put( name, value );
    }

    public void setUseBindVariables( boolean useBindVariables ) {
        this.useBindVariables = useBindVariables;
    }

    public void setConnection( Connection connection ) {
        this.connection = connection;
    }

    public void setConnectionCloseOnFinishing( boolean close ) {
        this.closeOnFinishing = close;
    }

    public void addFinishListener( EngineFinishListener listener ) {
        finishListeners.add( listener );
    }

    public void removeFinishListener( EngineFinishListener listener ) {
        finishListeners.remove( listener );
    }

    /** Runs the statement, then the subreports (on the report's connection if they have none), and exports the rows. */
    public void execute() throws ReportException {
        long cpu = cpuTime(), start = System.nanoTime();
        statistics.renderStartDate = System.currentTimeMillis();
        lines = new ArrayList<>();
        lines.add( definition.getProperty( "title", "" ) );
        String sql = definition.getProperty( "sql" );
        List<String> names = new ArrayList<>();
        for( Matcher m = PROMPT.matcher( sql ); m.find(); ) {
            names.add( m.group( 1 ) );
        }
        // A connection must be set (or inherited from the parent report) before this runs, while
        // the real engine can open one from the report's data source.
        try( PreparedStatement st = connection.prepareStatement( getDefaultSqlOfAllStatements( true )[0] ) ) {
            if( !names.isEmpty() && !useBindVariables ) {
                throw new ReportException( "Prompts need bind variables: " + sql, 0 );
            }
            lines.add( line( sections.get( 0 ), null ) );
            for( int i = 0; i < names.size(); i++ ) {
                if( !prompts.containsKey( names.get( i ) ) ) {
                    throw new ReportException( "No value for prompt " + names.get( i ), 0 );
                }
                st.setString( i + 1, prompts.get( names.get( i ) ) );
            }
            try( ResultSet rs = st.executeQuery() ) {
                while( rs.next() ) {
                    recordCount++;
                    lines.add( line( sections.get( 1 ), rs ) );
                }
            }
            statistics.fetchingCpu = cpuTime() - cpu;
            statistics.fetchingSystem = System.nanoTime() - start;
            for( Engine sub : subReports ) {
                if( sub.connection == null ) {
                    sub.connection = connection;
                }
                sub.execute();
                statistics.subCpu += sub.statistics.getTotalCpuTime() - sub.statistics.loadingCpu;
                lines.add( "" );
                lines.addAll( sub.lines );
            }
            int perPage = Integer.parseInt( definition.getProperty( "linesPerPage", "50" ) );
            int limit = Integer.parseInt( definition.getProperty( "pageLimit", "0" ) );
            pageCount = (lines.size() + perPage - 1) / perPage;
            pageLimitExceeded = limit > 0 && pageCount > limit;
            pageCount = pageLimitExceeded ? limit : pageCount;
            List<List<String>> pages = new ArrayList<>();
            for( int p = 0; p < pageCount; p++ ) {
                pages.add( lines.subList( p * perPage, Math.min( lines.size(), (p + 1) * perPage ) ) );
            }
            exportData = "pdf".equals( exportFormat ) ? pdf( pages ) : "ps3".equals( exportFormat ) ? postScript( pages ) : text( pages );
        } catch( SQLException | IOException e ) {
            throw new ReportException( e.getMessage(), 0 );
        } finally {
            finish();
        }
        statistics.mainCpu = cpuTime() - cpu - statistics.subCpu;
        statistics.executionSystem = System.nanoTime() - start;
        for( EngineFinishListener listener : finishListeners ) {
            listener.engineFinish( new EngineFinishEvent( this ) );
        }
    }

    /** Closes the connections to be closed on finishing, also those of subreports a failure left unrun. */
    private void finish() {
        for( Engine sub : subReports ) {
            sub.finish();
        }
        if( closeOnFinishing && connection != null ) {
            try {
                connection.close();
            } catch( SQLException e ) {
                // the pool counts the connection as broken
            }
            connection = null;
        }
    }

    private String line( Section section, ResultSet rs ) throws SQLException {
        StringBuilder line = new StringBuilder();
        for( Element element : section.getElementsV() ) {
            FieldElement fe = (FieldElement)element;
            Object value = rs == null ? fe.getField().getName() : rs.getObject( fe.getField().getName() );
            if( value instanceof Number && fe.getField().getValueType() == 6 ) {
                NumberFormat format = NumberFormat.getInstance( locale );
                format.setGroupingUsed( fe.getUseThousandsSeparator() );
                value = format.format( value );
            }
            if( !fe.isSuppress() ) {
                line.append( String.format( "%-16s ", value == null ? "" : value ) );
            }
        }
        return line.toString().stripTrailing();
    }

    private static byte[] pdf( List<List<String>> pages ) throws IOException {
        try( PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream() ) {
            PDType1Font font = new PDType1Font( Standard14Fonts.FontName.COURIER );
            for( List<String> lines : pages ) {
                PDPage page = new PDPage( PDRectangle.A4 );
                doc.addPage( page );
                try( PDPageContentStream cs = new PDPageContentStream( doc, page ) ) {
                    cs.beginText();
                    cs.setFont( font, 9 );
                    cs.setLeading( 12 );
                    cs.newLineAtOffset( 40, 800 );
                    for( String line : lines ) {
                        cs.showText( line.replaceAll( "[^\\x20-\\x7E\\xA0-\\xFF]", "?" ) );
                        cs.newLine();
                    }
                    cs.endText();
                }
            }
            doc.save( out );
            return out.toByteArray();
        }
    }

    private static byte[] postScript( List<List<String>> pages ) {
        StringBuilder ps = new StringBuilder( "%!PS-Adobe-3.0\n%%Pages: " + pages.size() + "\n%%EndComments\n" );
        for( int p = 0; p < pages.size(); p++ ) {
            ps.append( "%%Page: " ).append( p + 1 ).append( ' ' ).append( p + 1 ).append( "\n/Courier findfont 9 scalefont setfont\n" );
            int y = 800;
            for( String line : pages.get( p ) ) {
                ps.append( "40 " ).append( y ).append( " moveto (" ).append( line.replaceAll( "([()\\\\])", "\\\\$1" ) ).append( ") show\n" );
                y -= 12;
            }
            ps.append( "showpage\n" );
        }
        return ps.append( "%%EOF\n" ).toString().getBytes( StandardCharsets.ISO_8859_1 );
    }

    private static byte[] text( List<List<String>> pages ) {
        List<String> texts = new ArrayList<>();
        for( List<String> lines : pages ) {
            texts.add( String.join( "\n", lines ) + "\n" );
        }
        return String.join( "\f", texts ).getBytes( StandardCharsets.UTF_8 );
    }

    private static long cpuTime() {
        return ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime();
    }

    /** The exported document of the last run. */
    public byte[] getExportData() {
        return exportData;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getDocumentPageCount() {
        return pageCount;
    }

    public int getCacheSize() {
        return exportData.length;
    }

    public boolean isPageLimitExceeded() {
        return pageLimitExceeded;
    }

    public EngineStatistics getStatistics() {
        return statistics;
    }
}
