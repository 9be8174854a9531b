package obvatia.rmi;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * Base of the project's remote objects: exported on an anonymous port at creation.
 */
public class ABSUnicastRemoteObject extends UnicastRemoteObject {
    private static final long serialVersionUID = 1L;

    protected ABSUnicastRemoteObject() throws RemoteException {
        super();
    }
}
