// Stand-in for the engine's configuration manager: configurations by scope and name, one of them current.
package com.inet.config;

import java.util.HashMap;
import java.util.Map;

public class ConfigurationManager {
    private static final ConfigurationManager INSTANCE = new ConfigurationManager();

    private final Map<String, Configuration> configurations = new HashMap<>();
    private Configuration current;

    public static ConfigurationManager getInstance() {
        return INSTANCE;
    }

    public synchronized Configuration get( int scope, String name ) {
        return configurations.get( scope + "/" + name );
    }

    public synchronized Configuration create( int scope, String name ) {
        Configuration config = new Configuration( scope, name );
        configurations.put( scope + "/" + name, config );
        return config;
    }

    /** @return the current configuration; an empty default one until one is set */
    public synchronized Configuration getCurrent() {
        if( current == null ) {
            current = create( 1, "Default" );
        }
        return current;
    }

    public synchronized void setCurrent( Configuration config ) {
        current = config;
    }
}
