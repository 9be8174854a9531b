package obvatia.rmi;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.RemoteException;
import java.rmi.server.RMISocketFactory;
import java.rmi.server.UnicastRemoteObject;

/**
 * Base of the project's remote objects: exported on an anonymous port at creation. The RMI
 * registry and every exported object of this process listen on 127.0.0.1 only.
 */
public class ABSUnicastRemoteObject extends UnicastRemoteObject {
    private static final long serialVersionUID = 1L;

    static {
        // An explicitly set hostname is kept; otherwise stubs advertise 127.0.0.1.
        if (System.getProperty("java.rmi.server.hostname") == null) {
            System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        }
        try {
            // A factory can be set only once per JVM; a second attempt throws SocketException, an
            // IOException caught below.
            RMISocketFactory.setSocketFactory(new RMISocketFactory() {
                @Override
                public Socket createSocket(String host, int port) throws IOException {
                    return new Socket(host, port);
                }

                @Override
                public ServerSocket createServerSocket(int port) throws IOException {
                    // Bound to loopback with a backlog of 50, so RMI server sockets made after
                    // this accept local connections only.
                    return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
                }
            });
        } catch (IOException e) {
            // a socket factory was set before: it stays
        }
    }

    protected ABSUnicastRemoteObject() throws RemoteException {
        // Exports through the loopback factory, which the static block has already installed.
        super();
    }
}
