// Stand-in for the reporting engine's plug-in API: a server plug-in.
package com.inet.plugin;

public interface ServerPlugin {
    default void registerHelp( HelpProviderContainer container ) {
    }

    void registerExtension( ServerPluginManager spm );

    void init( ServerPluginManager spm );

    void reset();

    void restart();
}
