/*
 * Reads a PDF from a stream and returns its document information as a string map for the drive
 * plugin. The constructor registers the instance with the plugin manager. getMetadata loads the
 * whole stream, reads the info dictionary and page count, and converts both raw dates through
 * PDFParserPlugin.
 */
package com.inet.encoder.pdf;

import com.inet.drive.transform.MetadataTransform;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;

/**
 * Transform of the drive plugin: a PDF's document information.
 */
public class PDFDriveTransformPlugin implements MetadataTransform
{

    /**
     * Registers this transform with the drive plugin.
     * @param spm the plugin manager
     */
    public PDFDriveTransformPlugin( ServerPluginManager spm )
    {
        spm.register( MetadataTransform.class, this );
    }

    @Override
    public Map<String, String> getMetadata( InputStream document ) throws IOException
    {
        // The stream is read fully into memory and is not closed here; the try block closes only
        // the loaded document.
        try( PDDocument pdf = Loader.loadPDF( document.readAllBytes() ) )
        {
            PDDocumentInformation info = pdf.getDocumentInformation();
            COSDictionary raw = info.getCOSObject();
            // Insertion order keeps title, author, subject, keywords, pages, created, modified;
            // absent entries are stored as null values.
            Map<String, String> metadata = new LinkedHashMap<>();
            metadata.put( "title", info.getTitle() );
            metadata.put( "author", info.getAuthor() );
            metadata.put( "subject", info.getSubject() );
            metadata.put( "keywords", info.getKeywords() );
            metadata.put( "pages", String.valueOf( pdf.getNumberOfPages() ) );
            metadata.put( "created", PDFParserPlugin.convertPDFTimeToMillis( raw.getString( COSName.CREATION_DATE ) ) );
            metadata.put( "modified", PDFParserPlugin.convertPDFTimeToMillis( raw.getString( COSName.MOD_DATE ) ) );
            return metadata;
        }
    }
}
