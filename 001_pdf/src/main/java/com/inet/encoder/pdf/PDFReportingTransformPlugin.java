package com.inet.encoder.pdf;

import com.inet.plugin.ServerPluginManager;
import com.inet.report.transform.ImageTransform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Transform of the reporting plugin: a PDF's pages as images, one pixel per point (72 dpi).
 */
public class PDFReportingTransformPlugin implements ImageTransform
{

    /**
     * Registers this transform with the reporting plugin.
     * @param spm the plugin manager
     */
    public PDFReportingTransformPlugin( ServerPluginManager spm )
    {
        spm.register( ImageTransform.class, this );
    }

    @Override
    public List<BufferedImage> toImages( InputStream document ) throws IOException
    {
        try( PDDocument pdf = Loader.loadPDF( document.readAllBytes() ) )
        {
            PDFRenderer renderer = new PDFRenderer( pdf );
            List<BufferedImage> pages = new ArrayList<>();
            for( int i = 0; i < pdf.getNumberOfPages(); i++ )
            {
                // Default scale 1: a page of 200 by 100 points becomes a 200 by 100 pixel image.
                // All pages are held in memory at once.
                pages.add( renderer.renderImage( i ) );
            }
            return pages;
        }
    }
}
