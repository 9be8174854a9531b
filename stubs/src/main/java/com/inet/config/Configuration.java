// Stand-in for an engine configuration: named properties in a scope.
package com.inet.config;

import java.util.Properties;

public class Configuration {
    private final int scope;
    private final String name;
    private final Properties properties = new Properties();

    Configuration( int scope, String name ) {
        this.scope = scope;
        this.name = name;
    }

    /** @return the value, "" when it is not set */
    public String get( ConfigKey key ) {
        return properties.getProperty( key.getKey(), "" );
    }

    public void put( String key, String value ) {
        properties.setProperty( key, value );
    }

    public void putAll( Properties props ) {
        properties.putAll( props );
    }

    /** @return the configuration's own properties (changes to them change the configuration) */
    public Properties getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return name + " (scope " + scope + ")";
    }
}
