/*
 * Registers the Factur-X support with the server plugin manager. registerExtension publishes a
 * FacturProvider whose createInstance builds a new FacturXWriter per call and whose
 * getModelProvider hands out a new FacturProfileLoader. init adds two problem-finder rules, and
 * registerHelp adds a help entry gated by the configuration permission. The static message bundle
 * and logger are shared by the plugin's other classes; FacturXWriter imports the logger
 * statically.
 */
package com.inet.facturx;

import com.inet.classloader.I18nMessages;
import com.inet.facturx.problemfinder.FacturProblemFinderRule;
import com.inet.facturx.problemfinder.FacturValidateRule;
import com.inet.facturx.profiles.FacturProfileLoader;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.problemfinder.ProblemFinder;
import com.inet.report.FacturXSettings;
import com.inet.report.ReportException;
import com.inet.report.renderer.factur.FacturModelProvider;
import com.inet.report.renderer.factur.FacturProvider;
import com.inet.report.renderer.factur.FacturWriter;
import com.inet.report.renderer.factur.FieldManager;

import javax.annotation.Nonnull;

@PluginInfo
(
 id = "facturx",
 internal = "ph-schematron-api.jar;ph-schematron-validator.jar;ph-schematron-xslt.jar;ph-schematron-schxslt.jar;ph-commons.jar;ph-xml.jar;ph-collection.jar;ph-jaxb.jar;ph-schematron-pure.jar;ph-xsds-xml.jar;Saxon-HE.jar;jaxb-runtime.jar;jaxb-core.jar;txw2.jar;istack-commons-runtime.jar;jakarta.activation-api.jar;jakarta.xml.bind-api.jar;slf4j-api.jar;xmlresolver.jar",
 dependencies = "reporting",
 packages = "com.inet.facturx",
 version = "25.10.314",
 icon = "com/inet/facturx/facturx_48.png",
 flags = "designer",
 group = "reporting"
 )
public class FacturXPlugin implements ServerPlugin
{
    // Localized messages for the plugin, looked up by bundle name together with the FacturXWriter
    // class.
    public static final I18nMessages MSG = new I18nMessages( "com.inet.facturx.i18n.LanguageFactur", FacturXWriter.class);
    // Shared logger under the "FacturX" name, used by the writer for mapping and validation
    // errors.
    public static final Logger LOGGER = LogManager.getLogger( "FacturX" );

    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        // The help entry is visible only to users holding the configuration permission; the
        // anonymous subclass adds no behavior.
        container.add( new HelpProviderImpl("facturx", 4170, new Permission[] { Permission.CONFIGURATION } ) {},
                new String[0] );
    }

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // A fresh writer is created on each createInstance call, because a writer keeps per-export
        // row state that must not leak between exports.
        spm.register( FacturProvider.class, new FacturProvider()
        {
            @Override
            public FacturWriter createInstance( @Nonnull FacturXSettings settings, FieldManager renderer,
                                                boolean errorDeactivate ) throws ReportException {
                return new FacturXWriter(settings, renderer, errorDeactivate);
            }

            @Override
            public FacturModelProvider getModelProvider()
            {
                return new FacturProfileLoader( );
            }
        } );
    }

    @Override
    public void init( ServerPluginManager spm )
    {
        // Both validation rules join the global ProblemFinder only once init runs, so their checks
        // are unavailable before the plugin is initialized.
        ProblemFinder.getInstance().addRules( new FacturValidateRule() );
        ProblemFinder.getInstance().addRules( new FacturProblemFinderRule() );
    }

    // No cached state exists, so reset and restart have nothing to clear.
    @Override
    public void reset()
    {

    }

    @Override
    public void restart(){

    }
}
