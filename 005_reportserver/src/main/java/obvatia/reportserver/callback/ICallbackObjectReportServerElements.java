package obvatia.reportserver.callback;

import java.io.Serializable;

/**
 * What the GUI client receives from the server on each callback.
 */
public interface ICallbackObjectReportServerElements extends Serializable {

    /**
     * Implementations travel by value over RMI, so a state set on a received copy does not reach
     * the server.
     */
    void setReportServerState(int reportServerState);

    int getReportServerState();
}
