/*
 * Formats the JVM's current local date and time with a shared, thread-safe pattern to the second,
 * year first.
 */
package obvatia.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public final class ABSDateUtils {
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private ABSDateUtils() {
    }

    public static String getDateTime() {
        return LocalDateTime.now().format(DATE_TIME);
    }
}
