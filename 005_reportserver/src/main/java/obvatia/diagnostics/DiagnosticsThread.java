/*
 * A daemon watchdog that sleeps for the maximum duration and then stops the run unless requestStop
 * came first. requestStop sets the flag before interrupting, so the woken sleep returns without
 * stopping. An interrupt from anywhere else keeps the thread's interrupt status and stops the run
 * early.
 */
package obvatia.diagnostics;

/**
 * Stops a diagnostics run after its maximum duration (milliseconds) unless it was stopped before.
 */
public class DiagnosticsThread extends Thread {
    private final long maximumDuration;
    private final Stoppable stoppable;
    private volatile boolean stopRequested;

    public DiagnosticsThread(long maximumDuration, Stoppable stoppable, String threadName) {
        super(threadName);
        setDaemon(true);
        this.maximumDuration = maximumDuration;
        this.stoppable = stoppable;
    }

    public void requestStop() {
        stopRequested = true;
        interrupt();
    }

    @Override
    public void run() {
        try {
            Thread.sleep(maximumDuration);
        } catch (InterruptedException e) {
            if (stopRequested) {
                return;
            }
            Thread.currentThread().interrupt();
        }
        if (!stopRequested) {
            stoppable.stop();
        }
    }
}
