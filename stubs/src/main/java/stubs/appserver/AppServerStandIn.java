// Stand-in for the application server that the push-notification sync of 004 logs in to (RMI on 127.0.0.1).
package stubs.appserver;

import obvatia.bl.session.UserSession;
import obvatia.dto.DTOFirebaseToken;
import obvatia.dto.FirebaseInfoDTO;
import obvatia.proxy.IFirebaseAppServer;
import obvatia.proxy.IWebservicesMgrForMobileServices;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Accepts one user and password; keeps the device tokens in a file, one "id token" line each, to
 * which updateSentTimeStamp appends the time sent: a line without it is pending.
 */
public class AppServerStandIn implements IFirebaseAppServer, IWebservicesMgrForMobileServices {
    private final String user;
    private final String password;
    private final Path tokenFile;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    AppServerStandIn(String user, String password, Path tokenFile) {
        this.user = user;
        this.password = password;
        this.tokenFile = tokenFile;
    }

    /** Arguments: port user password tokenFile */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        RMIServerSocketFactory loopback = p -> new ServerSocket(p, 50, InetAddress.getLoopbackAddress());
        AppServerStandIn server = new AppServerStandIn(args[1], args[2], Path.of(args[3]));
        LocateRegistry.createRegistry(Integer.parseInt(args[0]), null, loopback)
                .bind(BINDING_NAME, UnicastRemoteObject.exportObject(server, 0, null, loopback));
        System.out.println("Application server stand-in on 127.0.0.1:" + args[0] + ", pending tokens: "
                + server.getTokensFromRouteControls().size());
    }

    @Override
    public UserSession loginFirebaseUser(FirebaseInfoDTO info) {
        if (!user.equals(info.getUsername()) || !password.equals(info.getPassword())) {
            System.out.println("login refused for " + info.getUsername());
            return null;
        }
        sessions.add(info.getSessionUUID());
        System.out.println("login " + info.getUsername() + ", session " + info.getSessionUUID());
        return new UserSession(info.getSessionUUID());
    }

    @Override
    public void logoutFirebaseUser(String sessionUUID) {
        sessions.remove(sessionUUID);
        System.out.println("logout, session " + sessionUUID);
    }

    @Override
    public IWebservicesMgrForMobileServices getWebservicesMgrForMobileServices(UserSession session) throws RemoteException {
        if (!sessions.contains(session.getSessionUUID())) {
            throw new RemoteException("Not logged in: " + session.getSessionUUID());
        }
        return this;
    }

    @Override
    public synchronized List<DTOFirebaseToken> getTokensFromRouteControls() {
        List<DTOFirebaseToken> pending = new ArrayList<>();
        for (String[] f : lines()) {
            if (f.length == 2) {
                pending.add(new DTOFirebaseToken(Long.parseLong(f[0]), f[1]));
            }
        }
        return pending;
    }

    @Override
    public synchronized void updateSentTimeStamp(long id) {
        List<String> out = new ArrayList<>();
        int pending = 0;
        for (String[] f : lines()) {
            String line = String.join(" ", f);
            if (f.length == 2 && Long.parseLong(f[0]) == id) {
                line += " " + System.currentTimeMillis();
            } else if (f.length == 2) {
                pending++;
            }
            out.add(line);
        }
        try {
            Files.write(tokenFile, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.out.println("sent: id " + id + ", pending tokens: " + pending);
    }

    private List<String[]> lines() {
        try {
            return Files.readAllLines(tokenFile).stream().filter(l -> !l.isBlank()).map(l -> l.trim().split("\\s+")).toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
