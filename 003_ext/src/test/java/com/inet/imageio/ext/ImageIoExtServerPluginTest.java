/*
 * Checks that extra image readers appear only once the plug-in host has started. The test builds a
 * tiny binary PPM image and removes the class-path readers under the checked package prefix. It
 * confirms that ImageIO cannot decode the image, then starts the plug-in manager and waits for the
 * common pool. Finally it decodes again and checks the 3x2 size.
 */
package com.inet.imageio.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.inet.plugin.ServerPluginManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageReaderSpi;

import org.junit.jupiter.api.Test;

class ImageIoExtServerPluginTest {

    @Test
    void readersAreThereOnceTheHostStartedThePlugin() throws Exception {
        ByteArrayOutputStream ppm = new ByteArrayOutputStream();
        ppm.write( "P6\n3 2\n255\n".getBytes( StandardCharsets.US_ASCII ) );
        // Width 3 × height 2 × 3 bytes per pixel gives 18 zero bytes, which is all-black pixel
        // data.
        ppm.write( new byte[3 * 2 * 3] );
        // In the host the readers' jars are private to the plug-in: drop what ImageIO found on the class path.
        IIORegistry registry = IIORegistry.getDefaultInstance();
        List<ImageReaderSpi> found = new ArrayList<>();
        // The providers are collected first so that deregistering does not change the registry
        // while it is being iterated.
        registry.getServiceProviders( ImageReaderSpi.class, false ).forEachRemaining( found::add );
        found.stream().filter( spi -> spi.getClass().getName().startsWith( "com.twelvemonkeys." ) )
             .forEach( spi -> registry.deregisterServiceProvider( spi, ImageReaderSpi.class ) );
        assertNull( ImageIO.read( new ByteArrayInputStream( ppm.toByteArray() ) ) );

        ServerPluginManager.getInstance();
        ForkJoinPool.commonPool().awaitQuiescence( 10, TimeUnit.SECONDS ); // init registers on the common pool

        BufferedImage image = ImageIO.read( new ByteArrayInputStream( ppm.toByteArray() ) );
        assertEquals( "3x2", image.getWidth() + "x" + image.getHeight() );
    }
}
