// Stand-in for the engine's configuration keys: the keys the callers read.
package com.inet.config;

public enum ConfigKey {
    LICENSEKEY( "licenseKey" );

    private final String key;

    ConfigKey( String key ) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
