/*
 * Serializable holder of a single int, the server state, which travels by value over RMI from the
 * callback manager to CallbackThread.
 */
package obvatia.reportserver.callback;

public class CallbackObjectReportServerElements implements ICallbackObjectReportServerElements {
    private static final long serialVersionUID = 1L;
    private int reportServerState;

    @Override
    public void setReportServerState(int reportServerState) {
        this.reportServerState = reportServerState;
    }

    @Override
    public int getReportServerState() {
        return reportServerState;
    }
}
