/*
 * Small static string helpers: an emptiness test, the current timestamp, locale parsing, right
 * padding and a sorted listing of properties.
 */
package obvatia.util;

import java.util.Locale;
import java.util.Properties;
import java.util.TreeSet;

public final class ABSStringUtils {

    private ABSStringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static String getCurrentDateTimeToString() {
        return ABSDateUtils.getDateTime();
    }

    /** "de_DE" or "de-DE" or "de" to its locale. */
    public static Locale getLocaleFromString(String s) {
        // The split limit of 2 keeps everything after the first separator as the country; a null
        // argument throws NullPointerException.
        String[] parts = s.trim().split("[_-]", 2);
        return parts.length == 1 ? Locale.of(parts[0]) : Locale.of(parts[0], parts[1]);
    }

    public static String rightPad(String s, int size, char pad) {
        // Null pads from an empty string; longer strings are returned whole, never cut, e.g.
        // rightPad("ab", 4, '.') gives "ab..".
        StringBuilder sb = new StringBuilder(s == null ? "" : s);
        while (sb.length() < size) {
            sb.append(pad);
        }
        return sb.toString();
    }

    /** One line per key, sorted, the key right-padded to keySize. */
    public static String getPropertiesToString(Properties props, int keySize) {
        StringBuilder sb = new StringBuilder();
        // The TreeSet sorts the keys; stringPropertyNames includes default values and skips
        // non-String entries.
        for (String key : new TreeSet<>(props.stringPropertyNames())) {
            sb.append(rightPad(key, keySize, ' ')).append(props.getProperty(key)).append('\n');
        }
        return sb.toString();
    }
}
