package obvatia.diagnostics;

/**
 * Something a {@link DiagnosticsThread} stops when its time is up.
 */
public interface Stoppable {

    /**
     * Called on the DiagnosticsThread, not on the thread that started the run.
     */
    void stop();
}
