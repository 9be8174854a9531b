/*
 * Declares the RMI control surface the GUI client uses on the server process: reading its state
 * and database identity, attaching a UI, starting and stopping the server, and getting the
 * callback manager that CallbackThread polls by identifier.
 */
package obvatia.reportserver;

import obvatia.reportserver.callback.ICallbackManagerRS;
import obvatia.reportserver.callback.ICallbackObjectReportServerElements;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote control of the Report Server process, used by the GUI client (bound as "ReportServerManager").
 */
public interface IReportServerMgr extends Remote {

  int getServerState() throws RemoteException;

  String getDBSID() throws RemoteException;

  String getDBUser() throws RemoteException;

  void setServerUI(IReportServerUI serverUI) throws RemoteException;

  void startServer() throws RemoteException;

  boolean stopServer() throws RemoteException;

  ICallbackManagerRS getCallbackManager() throws RemoteException;

  ICallbackObjectReportServerElements getCallbackObjectReportServerElements() throws RemoteException;
}
