/*
 * Builds a fresh update for a GUI client by copying the state held in the server singleton's
 * elements object.
 */
package obvatia.reportserver.callback;

import obvatia.reportserver.MainReportServer;

/**
 * One registered GUI client; each update carries the server's current state.
 */
public class CallbackObjectReportServer {

    public ICallbackObjectReportServerElements createCallbackObjectReportServerUpdate() {
        ICallbackObjectReportServerElements update = new CallbackObjectReportServerElements();
        MainReportServer server = MainReportServer.getInstance();
        // Without a MainReportServer instance the state sent is 0.
        update.setReportServerState(server == null ? 0
                : server.getCallbackObjectReportServerElements().getReportServerState());
        return update;
    }
}
