package obvatia.dal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The connections in use, by the decimal hash code of the connection.
 */
public final class ConnectionPoolUtils {
    /**
     * Concurrent, so threads add and remove without locking; a second put under the same hash code
     * replaces the first entry.
     */
    private static final Map<String, Object> TRANS_POOL = new ConcurrentHashMap<>();

    private ConnectionPoolUtils() {
    }

    public static void addInTransPool(String key, Object transaction) {
        TRANS_POOL.put(key, transaction);
    }

    public static void removeFromTransPool(String key) {
        TRANS_POOL.remove(key);
    }

    /**
     * Returns the live map, not a copy: callers see later changes and can change it.
     */
    public static Map<String, Object> getTransPool() {
        return TRANS_POOL;
    }
}
