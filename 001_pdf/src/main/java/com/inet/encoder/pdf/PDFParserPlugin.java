/*
 * Registers a server plugin that builds PDF transform components for the optional reporting and
 * drive plugins when they are loaded. It also offers a static helper that turns a PDF date string
 * into epoch milliseconds as decimal text. The helper cleans up the input and tries the offset
 * patterns in zonedFormatters in list order. It then falls back to localFormatters, read in the
 * system default zone, and the first pattern that parses gives the result. The lifecycle hooks
 * init, reset and restart do nothing.
 */
package com.inet.encoder.pdf;

import com.inet.classloader.I18nMessages;
import com.inet.logging.LogManager;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Server plugin for parsing PDF files.
 */
@PluginInfo(id = "parser.pdf", version = "25.10.314", packages = "com.inet.encoder.pdf;com.inet.pdfview", optionalDependencies = "reporting;drive", internal = "PDFParser.jar;jbig2.jar", group = "system", flags = "designer", icon = "com/inet/encoder/pdf/structure/pluginpdf_48.png")
public class PDFParserPlugin implements ServerPlugin
{

    /**
     * Each pattern needs exactly fourteen digits from year to second followed by an offset, with
     * or without the literal D: prefix, so a shorter date such as D:20230115 fails here.
     */
    private static final List<@Nonnull DateTimeFormatter> zonedFormatters = List.of( DateTimeFormatter.ofPattern("'D:'yyyyMMddHHmmssXXXX"),
                                                                                            DateTimeFormatter.ofPattern("'D:'yyyyMMddHHmmssXXX"),
                                                                                            DateTimeFormatter.ofPattern("'D:'yyyyMMddHHmmssXX"),
                                                                                            DateTimeFormatter.ofPattern("'D:'yyyyMMddHHmmssX"),
                                                                                            DateTimeFormatter.ofPattern("yyyyMMddHHmmssXXXX"),
                                                                                            DateTimeFormatter.ofPattern("yyyyMMddHHmmssXXX"),
                                                                                            DateTimeFormatter.ofPattern("yyyyMMddHHmmssXX"),
                                                                                            DateTimeFormatter.ofPattern("yyyyMMddHHmmssX"));
    /**
     * Fallback for values without an offset; because they are read in the system default zone, the
     * same input can give different millis on servers in different zones.
     */
    private static final List<@Nonnull DateTimeFormatter> localFormatters = List.of( DateTimeFormatter.ofPattern("'D:'yyyyMMddHHmmss"),
                                                                                            DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));

    /**
     * i18n-messages
     */
    public static final I18nMessages MSG = new I18nMessages("com.inet.encoder.pdf.structure.i18n.ConfigStructure", PDFParserPlugin.class);

    @Override
    public void init( ServerPluginManager spm )
    {
        // nothing to do here
    }

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // Each transform is constructed only when its optional dependency is loaded, so neither is
        // created on a server without that plugin.
        spm.runIfPluginLoaded( "reporting",
                               () -> new PDFReportingTransformPlugin( spm ) );
        spm.runIfPluginLoaded( "drive",
                               () -> new PDFDriveTransformPlugin( spm ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
        // nothing to do here
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
        // nothing to do here
    }

    /**
     * Converts a PDF date value into an internal datetime value
     *
     * @param pdfTimestamp The pdf datetime value
     * @return the datetime as a string that encodes the millis of the PDF date from 01.01.1970. Returns null if it can't
     *         be converted.
     */
    @Nullable
    public static String convertPDFTimeToMillis( @Nullable String pdfTimestamp )
    {
        // Null input gives the same null result as an unparseable value.
        if( pdfTimestamp == null )
        {
            return null;
        }
        // sometimes dates use Z instead of +
        pdfTimestamp = pdfTimestamp.replace( "Z", "+" ).replaceAll( "[^0-9:+-Z]", "" ).replaceAll( "[+-]$", "Z" );
        // After cleanup, D:20230115103000+01'00' becomes D:20230115103000+0100 because apostrophes
        // fall outside the kept characters, and a trailing Z becomes + and then Z again.
        Exception lastException = null;
        for( DateTimeFormatter formatter : zonedFormatters )
        {
            try
            {
                // For the +0100 example the instant is 09:30 UTC on that day, returned as epoch
                // millis in decimal text.
                return String.valueOf( OffsetDateTime.parse( pdfTimestamp, formatter ).toInstant().toEpochMilli() );
            }
            catch( Exception ex )
            {
                lastException = ex;
            }
        }
        for( DateTimeFormatter formatter : localFormatters )
        {
            try
            {
                // Reached only when no zoned pattern matched.
                return String.valueOf( LocalDateTime.parse( pdfTimestamp, formatter ).atZone( ZoneId.systemDefault() ).toInstant().toEpochMilli() );
            }
            catch( Exception ex )
            {
                lastException = ex;
            }
        }
        // Only the failure from the last pattern tried is logged, at debug level, so callers see
        // nothing but the null result.
        LogManager.getConfigLogger().debug( "Couldn't parse the pdf datetime " + pdfTimestamp, lastException );

        return null;
    }
}
