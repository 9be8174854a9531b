// Stand-in for the reporting engine's message bundles: no member of it is called.
package com.inet.classloader;

public class I18nMessages {
    public I18nMessages( String bundleName, Class<?> anchor ) {
    }
}
