package obvatia.util;

import java.util.Properties;

/**
 * Properties whose values can be read trimmed (values in hand-edited files often end in blanks).
 */
public class PropertiesChecked extends Properties {
    private static final long serialVersionUID = 1L;

    public PropertiesChecked(Properties defaults) {
        super(defaults);
    }

    public String getProperty(String key, String defaultValue, boolean trim) {
        // Defaults are looked up before trimming, so a default value is trimmed too.
        String value = getProperty(key, defaultValue);
        // A value of only blanks becomes empty, not the default.
        return trim && value != null ? value.trim() : value;
    }
}
