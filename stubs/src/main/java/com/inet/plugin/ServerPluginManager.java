// Stand-in for the reporting engine's plug-in manager: finds the plug-ins with ServiceLoader, starts
// them and keeps the extensions they register. Its own built-in plug-ins count as loaded.
package com.inet.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

public class ServerPluginManager {
    private static final List<String> BUILT_IN = List.of( "reporting", "drive", "webserver" );

    private static ServerPluginManager instance;

    private final Map<String, ServerPlugin> plugins = new LinkedHashMap<>();
    private final List<String> loaded = new ArrayList<>( BUILT_IN );
    private final Map<String, Throwable> loadErrors = new LinkedHashMap<>();
    private final Map<Class<?>, List<Object>> extensions = new LinkedHashMap<>();

    public static synchronized ServerPluginManager getInstance() {
        if( instance == null ) {
            instance = new ServerPluginManager();
            instance.start();
        }
        return instance;
    }

    private void start() {
        for( ServerPlugin plugin : ServiceLoader.load( ServerPlugin.class ) ) {
            plugins.put( plugin.getClass().getAnnotation( PluginInfo.class ).id(), plugin );
        }
        HelpProviderContainer help = new HelpProviderContainer();
        List<ServerPlugin> started = new ArrayList<>();
        plugins.forEach( ( id, plugin ) -> {
            try {
                for( String dependency : plugin.getClass().getAnnotation( PluginInfo.class ).dependencies().split( ";" ) ) {
                    if( !dependency.isEmpty() && !BUILT_IN.contains( dependency ) && !plugins.containsKey( dependency ) ) {
                        throw new IllegalStateException( "Missing dependency: " + dependency );
                    }
                }
                plugin.init( this );
                plugin.registerHelp( help );
                loaded.add( id );
                started.add( plugin );
            } catch( Throwable th ) {
                loadErrors.put( id, th );
            }
        } );
        started.forEach( plugin -> plugin.registerExtension( this ) );
    }

    public <T> void register( Class<T> type, T impl ) {
        extensions.computeIfAbsent( type, key -> new ArrayList<>() ).add( impl );
    }

    /** @return the extensions that the plug-ins registered for this type */
    public <T> List<T> get( Class<T> type ) {
        return extensions.getOrDefault( type, List.of() ).stream().map( type::cast ).toList();
    }

    public void runIfPluginLoaded( String pluginId, Runnable action ) {
        if( loaded.contains( pluginId ) ) {
            action.run();
        }
    }

    public String[] getAvailablePlugins() {
        List<String> all = new ArrayList<>( BUILT_IN );
        all.addAll( plugins.keySet() );
        return all.toArray( new String[0] );
    }

    public String[] getLoadedPlugins() {
        return loaded.toArray( new String[0] );
    }

    public Throwable getPluginLoadError( String pluginId ) {
        return loadErrors.get( pluginId );
    }
}
