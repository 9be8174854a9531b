package obvatia.x.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import jakarta.faces.context.FacesContext;

/**
 * Texts of the web clients' resource bundles, in the locale of the current JSF view.
 */
public final class UtilResources {

    private UtilResources() {
    }

    /** The key's text in the bundle; the key itself when the bundle has none. */
    public static String translate(String bundleName, String key) {
        FacesContext context = FacesContext.getCurrentInstance();
        try {
            return context != null && context.getViewRoot() != null
                ? ResourceBundle.getBundle(bundleName, context.getViewRoot().getLocale()).getString(key)
                : ResourceBundle.getBundle(bundleName).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
