/*
 * Tests the PDF date conversion against fixed and zone-dependent values, and both transforms,
 * taken from the plugin manager, against a two-page PDF built in memory by the pdf helper.
 */
package com.inet.encoder.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.inet.drive.transform.MetadataTransform;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.transform.ImageTransform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.Test;

class PDFParserPluginTest
{
    @Test
    void convertPDFTimeToMillis()
    {
        // The same wall time with offsets +01 and -05 differs by six hours, 21600000 ms, and Z
        // lies one hour after +01; the D: prefix and the offset minutes may be left out.
        assertEquals( "1704106800000", PDFParserPlugin.convertPDFTimeToMillis( "D:20240101120000+01'00'" ) );
        assertEquals( "1704128400000", PDFParserPlugin.convertPDFTimeToMillis( "D:20240101120000-05'00'" ) );
        assertEquals( "1704110400000", PDFParserPlugin.convertPDFTimeToMillis( "D:20240101120000Z" ) );
        assertEquals( "1704110400000", PDFParserPlugin.convertPDFTimeToMillis( "D:20240101120000Z00'00'" ) );
        assertEquals( "1704106800000", PDFParserPlugin.convertPDFTimeToMillis( "20240101120000+01" ) );
        long local = LocalDateTime.of( 2024, 1, 1, 12, 0 ).atZone( ZoneId.systemDefault() ).toInstant().toEpochMilli();
        // Without an offset the time is read in the JVM's default zone, so the expected value is
        // computed rather than fixed.
        assertEquals( String.valueOf( local ), PDFParserPlugin.convertPDFTimeToMillis( "D:20240101120000" ) );
        // A date cut short before the seconds, a non-date text and null all give null.
        assertNull( PDFParserPlugin.convertPDFTimeToMillis( "D:202401011200" ) );
        assertNull( PDFParserPlugin.convertPDFTimeToMillis( "yesterday" ) );
        assertNull( PDFParserPlugin.convertPDFTimeToMillis( null ) );
    }

    @Test
    void driveTransformReadsDocumentInformation() throws Exception
    {
        Calendar created = new GregorianCalendar( TimeZone.getTimeZone( "GMT+02:00" ) );
        // clear() zeroes the milliseconds, so the values survive the round trip through the PDF's
        // second-precision date strings and compare exactly.
        created.clear();
        created.set( 2024, Calendar.MARCH, 1, 10, 20, 30 );
        Calendar modified = (Calendar)created.clone();
        modified.add( Calendar.DAY_OF_MONTH, 3 );
        PDDocumentInformation info = new PDDocumentInformation();
        info.setTitle( "Quarterly" );
        info.setAuthor( "Ann" );
        info.setSubject( "Sales" );
        info.setKeywords( "q1, sales" );
        info.setCreationDate( created );
        info.setModificationDate( modified );

        // Takes the first registered MetadataTransform, so this test needs the plugin registered
        // with the shared manager.
        MetadataTransform drive = ServerPluginManager.getInstance().get( MetadataTransform.class ).getFirst();
        Map<String, String> metadata = drive.getMetadata( new ByteArrayInputStream( pdf( info ) ) );

        // Map.of rejects null values and map equality ignores order, so all seven keys must be
        // present and non-null; pages is 2 because of the helper.
        assertEquals( Map.of( "title", "Quarterly", "author", "Ann", "subject", "Sales", "keywords", "q1, sales", "pages", "2",
                              "created", String.valueOf( created.getTimeInMillis() ), "modified", String.valueOf( modified.getTimeInMillis() ) ), metadata );
    }

    @Test
    void reportingTransformRendersEachPage() throws Exception
    {
        ImageTransform reporting = ServerPluginManager.getInstance().get( ImageTransform.class ).getFirst();
        List<BufferedImage> pages = reporting.toImages( new ByteArrayInputStream( pdf( new PDDocumentInformation() ) ) );

        // Page sizes in points become pixel sizes one to one, so 200x100 and 300x400 come back in
        // page order.
        assertEquals( List.of( "200x100", "300x400" ), pages.stream().map( image -> image.getWidth() + "x" + image.getHeight() ).toList() );
    }

    private static byte[] pdf( PDDocumentInformation info ) throws Exception
    {
        try( PDDocument doc = new PDDocument() )
        {
            // Two pages of different sizes let the tests check both the page count and the page
            // order.
            doc.addPage( new PDPage( new PDRectangle( 200, 100 ) ) );
            doc.addPage( new PDPage( new PDRectangle( 300, 400 ) ) );
            doc.setDocumentInformation( info );
            // Saving into memory gives the bytes that each transform reads back.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save( out );
            return out.toByteArray();
        }
    }
}
