/*
 * Remote registry of GUI clients by identifier: a client registers once, then fetches its current
 * elements by the same identifier.
 */
package obvatia.reportserver.callback;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ICallbackManagerRS extends Remote {

    ICallbackObjectReportServerElements getCallbackObjectReportServerElements(String identifier) throws RemoteException;

    void addCallbackObjectReportServer(String identifier) throws RemoteException;
}
