/*
 * Server-side RMI registry of callback objects keyed by a string identifier. As a
 * UnicastRemoteObject, the single instance is exported for remote calls when getInstance first
 * builds it. A client first calls addCallbackObjectReportServer with its identifier and later
 * getCallbackObjectReportServerElements, which asks the stored object for a new update object, or
 * returns null for an unknown identifier.
 */
package obvatia.reportserver.callback;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CallbackManager extends UnicastRemoteObject implements ICallbackManagerRS {
    private static CallbackManager instance = null;

    /**
     * Wrapped as a synchronized map so single get and put calls from concurrent RMI threads are
     * serialized; adding an existing identifier replaces its earlier object.
     */
    private Map<String, CallbackObjectReportServer> callbackObjectsReportServer = Collections.synchronizedMap(new HashMap<>());


    private CallbackManager() throws RemoteException {
        super();
    }

    public static CallbackManager getInstance() throws RemoteException {
        if (instance == null) {
            instance = new CallbackManager();
        }
        return instance;
    }

    @Override
    public ICallbackObjectReportServerElements getCallbackObjectReportServerElements(String identifier) throws RemoteException {
        CallbackObjectReportServer storedCallbackObjectReportServer = callbackObjectsReportServer.get(identifier);
        if (storedCallbackObjectReportServer != null) {
            return storedCallbackObjectReportServer.createCallbackObjectReportServerUpdate();
        }
        return null;
    }

    @Override
    public void addCallbackObjectReportServer(String identifier) throws RemoteException {
        CallbackObjectReportServer callbackObjectReportServer = new CallbackObjectReportServer();
        callbackObjectsReportServer.put(identifier, callbackObjectReportServer);
    }

}
