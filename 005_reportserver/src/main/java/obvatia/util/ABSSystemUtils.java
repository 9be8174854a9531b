/*
 * Stops an executor in two steps: an orderly shutdown, then forced cancellation if it has not
 * ended within the timeout.
 */
package obvatia.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public final class ABSSystemUtils {

    private ABSSystemUtils() {
    }

    /** Shuts the executor down, waits up to timeoutMillis, then cancels what still runs. */
    public static void shutdownAndAwaitTerminationExecutorService(ExecutorService executor, long timeoutMillis) {
        // A null executor is ignored.
        if (executor == null) {
            return;
        }
        executor.shutdown();
        try {
            if (!executor.awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // Interruption while waiting forces the stop and then restores the caller's interrupt
            // flag.
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
