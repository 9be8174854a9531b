// Stand-in for the host's part of the reporting engine: loads the plug-ins, then runs what they
// registered on each file named on the command line.
package com.inet.plugin;

import com.inet.drive.transform.MetadataTransform;
import com.inet.report.transform.ImageTransform;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.time.Instant;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class PluginHostExample {
    public static void main( String[] args ) throws Exception {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        System.out.println( "loaded plug-ins: " + String.join( ", ", spm.getLoadedPlugins() ) );
        for( String arg : args ) {
            File file = new File( arg );
            String name = file.getName().toLowerCase( Locale.ROOT );
            System.out.println( file );
            if( name.endsWith( ".pdf" ) ) {
                for( MetadataTransform transform : spm.get( MetadataTransform.class ) ) {
                    try( InputStream in = new FileInputStream( file ) ) {
                        transform.getMetadata( in ).forEach( ( key, value ) -> System.out.println( "  " + key + ": " + value
                                        + (value != null && key.matches( "created|modified" ) ? " (" + Instant.ofEpochMilli( Long.parseLong( value ) ) + ")" : "") ) );
                    }
                }
                for( ImageTransform transform : spm.get( ImageTransform.class ) ) {
                    try( InputStream in = new FileInputStream( file ) ) {
                        List<BufferedImage> pages = transform.toImages( in );
                        for( int i = 0; i < pages.size(); i++ ) {
                            System.out.println( "  page " + (i + 1) + " image: " + pages.get( i ).getWidth() + "x" + pages.get( i ).getHeight() );
                        }
                    }
                }
            } else if( name.endsWith( ".facturx" ) ) {
                FacturXSettingsFile.print( file.toPath(), spm );
            } else {
                BufferedImage image = ImageIO.read( file );
                try( ImageInputStream in = ImageIO.createImageInputStream( file ) ) {
                    Iterator<ImageReader> readers = ImageIO.getImageReaders( in );
                    System.out.println( image == null || !readers.hasNext() ? "  no image reader for this file"
                                    : "  image " + readers.next().getFormatName() + ": " + image.getWidth() + "x" + image.getHeight() );
                }
            }
        }
    }
}
