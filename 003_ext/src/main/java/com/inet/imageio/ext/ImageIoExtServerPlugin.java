/*
 * Adds extra image readers to Java ImageIO when the server starts this plugin. The constructor
 * touches the default IIORegistry early. init then registers one reader provider per extra format
 * into that same registry on a background thread. The help and extension hooks are empty, and
 * reset and restart do nothing, so nothing here ever removes a registered reader.
 */
package com.inet.imageio.ext;

import com.inet.classloader.I18nMessages;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.twelvemonkeys.imageio.plugins.bmp.CURImageReaderSpi;
import com.twelvemonkeys.imageio.plugins.bmp.ICOImageReaderSpi;
import com.twelvemonkeys.imageio.plugins.dcx.DCXImageReaderSpi;
import com.twelvemonkeys.imageio.plugins.hdr.HDRImageReaderSpi;
import com.twelvemonkeys.imageio.plugins.icns.ICNSImageReaderSpi;
import com.twelvemonkeys.imageio.plugins.iff.IFFImageReaderSpi;
import com.twelvemonkeys.imageio.plugins.pcx.PCXImageReaderSpi;
import com.twelvemonkeys.imageio.plugins.pict.PICTImageReaderSpi;
import com.twelvemonkeys.imageio.plugins.pnm.PAMImageReaderSpi;
import com.twelvemonkeys.imageio.plugins.pnm.PNMImageReaderSpi;
import com.twelvemonkeys.imageio.plugins.pntg.PNTGImageReaderSpi;
import com.twelvemonkeys.imageio.plugins.psd.PSDImageReaderSpi;
import com.twelvemonkeys.imageio.plugins.sgi.SGIImageReaderSpi;
import com.twelvemonkeys.imageio.plugins.tga.TGAImageReaderSpi;
import com.twelvemonkeys.imageio.plugins.thumbsdb.ThumbsDBImageReaderSpi;
import com.twelvemonkeys.imageio.plugins.webp.WebPImageReaderSpi;
import com.twelvemonkeys.imageio.plugins.xwd.XWDImageReaderSpi;

import java.util.concurrent.ForkJoinPool;

import javax.imageio.spi.IIORegistry;

/**
 * Load additional Java -ImageIO capabilities.
 */
@PluginInfo(id = "imageio.ext", version = "25.10.314", group = "system", //
        internal = "common-image.jar;common-io.jar;common-lang.jar;imageio-core.jar;imageio-bmp.jar;imageio-hdr.jar;imageio-icns.jar;"
            + "imageio-iff.jar;imageio-pcx.jar;imageio-pict.jar;imageio-pnm.jar;imageio-psd.jar;imageio-sgi.jar;"
            + "imageio-tga.jar;imageio-thumbsdb.jar;imageio-webp.jar;imageio-xwd.jar",//
        icon = "com/inet/imageio/ext/structure/imageio_twelve_48.png", packages = "com.twelvemonkeys", flags = "designer")
public class ImageIoExtServerPlugin implements ServerPlugin {

    /**
     * The {@link I18nMessages} of this plugin.
     */
    public static final I18nMessages MSG = new I18nMessages("com.inet.imageio.ext.structure.i18n.ConfigStructure", ImageIoExtServerPlugin.class);

    /**
     * Load {@link javax.imageio.stream.ImageInputStream}.
     */
    public ImageIoExtServerPlugin() {
        // The returned registry is discarded; the call is made only for its side effect, and it
        // runs in the constructor so that the registry exists before init uses it.
        IIORegistry.getDefaultInstance(); //make sure javax.imageio.stream.ImageInputStream is loaded by JVM classloader
    }

    /**
     * only server side plugin
     */
    @Override
    public void registerHelp( HelpProviderContainer helpProvider ) {
    }

    /**
     * only server side plugin
     */
    @Override
    public void registerExtension( ServerPluginManager spm ) {
    }

    /**
     * Registration is handed to the common ForkJoinPool, so init returns before the readers exist;
     * a read of one of these formats issued right after init may still find no reader.
     */
    @Override
    public void init( ServerPluginManager manager ) {
        // All registrations run in order inside this single task, so if one provider constructor
        // or registration throws, every provider listed after it stays unregistered.
        ForkJoinPool.commonPool().execute(() -> {
            // The same default registry the constructor obtained; registerServiceProvider files
            // each provider under every registry category it implements, here the ImageReaderSpi
            // category.
            IIORegistry registry = IIORegistry.getDefaultInstance();
            // Registering a new instance of a provider class that is already registered replaces
            // the earlier instance, so running init twice does not leave duplicate readers.
            registry.registerServiceProvider(new CURImageReaderSpi());
            registry.registerServiceProvider(new ICOImageReaderSpi());
            registry.registerServiceProvider(new HDRImageReaderSpi());

            registry.registerServiceProvider(new ICNSImageReaderSpi());
            registry.registerServiceProvider(new IFFImageReaderSpi());
            registry.registerServiceProvider(new PCXImageReaderSpi());
            registry.registerServiceProvider(new DCXImageReaderSpi());

            registry.registerServiceProvider(new PICTImageReaderSpi());
            registry.registerServiceProvider(new PNTGImageReaderSpi());
            registry.registerServiceProvider(new PAMImageReaderSpi());
            registry.registerServiceProvider(new PNMImageReaderSpi());

            registry.registerServiceProvider(new PSDImageReaderSpi());
            registry.registerServiceProvider(new SGIImageReaderSpi());
            registry.registerServiceProvider(new TGAImageReaderSpi());
            registry.registerServiceProvider(new ThumbsDBImageReaderSpi());

            registry.registerServiceProvider(new WebPImageReaderSpi());
            registry.registerServiceProvider(new XWDImageReaderSpi());
        });
    }

    /**
     * Empty, so any readers registered by init remain in the default registry afterwards.
     */
    @Override
    public void reset() {
    }

    /**
     * Does not register the readers again; the ones added by the first init stay in place.
     */
    @Override
    public void restart() {
    }
}
