package obvatia.proxy;

import obvatia.bl.session.UserSession;
import obvatia.dto.FirebaseInfoDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mobile.firebase.AppClient;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;

/**
 * Client of the application server over RMI, for the push-notification sync.
 */
public class FirebaseWebProxy {
  /**
   * Made eagerly. The single instance holds the one server connection.
   */
  private static final FirebaseWebProxy INSTANCE = new FirebaseWebProxy();
  private final IAppClient appClient = AppClient.getInstance();
  /**
   * Null until connectToAppServer has looked the server up. The other methods need it set.
   */
  private IFirebaseAppServer appServer;

  private FirebaseWebProxy() {
  }

  public static FirebaseWebProxy getInstance() {
    return INSTANCE;
  }

  /**
   * Looks up the application server in the RMI registry at nsServer:nsPort, then checks the version.
   */
  public void connectToAppServer(String nsServer, String nsPort) throws RemoteException, NotBoundException, ServerArchipelException {
    // nsPort must be an integer. The lookup comes before the version check, so a failed check
    // leaves appServer set.
    appServer = (IFirebaseAppServer) LocateRegistry.getRegistry(nsServer, Integer.parseInt(nsPort))
        .lookup(IFirebaseAppServer.BINDING_NAME);
    appClient.fillAndCheckVersion();
  }

  /**
   * Returns null when the login is refused or fails.
   */
  public UserSession loginFirebaseUser(FirebaseInfoDTO firebaseInfoDTO) {
    try {
      return appServer.loginFirebaseUser(firebaseInfoDTO);
    } catch (RemoteException e) {
      // Logged only. The caller gets null, just as for a refused login.
      appClient.handleException(e, true, false);
      return null;
    }
  }

  public void logoutFirebaseUser(String sessionUUID) {
    try {
      appServer.logoutFirebaseUser(sessionUUID);
    } catch (RemoteException e) {
      // A failure is logged only, and the caller cannot tell it from success.
      appClient.handleException(e, true, false);
    }
  }

  public IWebservicesMgrForMobileServices getWebservicesMgrForMobileServices(UserSession session) throws RemoteException {
    // Unlike login and logout, a RemoteException here reaches the caller.
    return appServer.getWebservicesMgrForMobileServices(session);
  }
}
