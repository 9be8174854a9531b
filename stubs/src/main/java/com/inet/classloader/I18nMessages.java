// Stand-in for the reporting engine's message bundles: the messages of one bundle.
package com.inet.classloader;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class I18nMessages {
    private final String bundleName;
    private final Class<?> anchor;

    public I18nMessages( String bundleName, Class<?> anchor ) {
        this.bundleName = bundleName;
        this.anchor = anchor;
    }

    /** @return the message of the key with the arguments filled in */
    public String getMsg( String key, Object... args ) {
        String pattern = ResourceBundle.getBundle( bundleName, Locale.getDefault(), anchor.getClassLoader() ).getString( key );
        return MessageFormat.format( pattern, args );
    }
}
