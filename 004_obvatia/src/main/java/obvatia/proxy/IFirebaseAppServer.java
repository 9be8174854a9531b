package obvatia.proxy;

import obvatia.bl.session.UserSession;
import obvatia.dto.FirebaseInfoDTO;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The application server's remote entry for the push-notification sync, bound in its RMI registry.
 */
public interface IFirebaseAppServer extends Remote {
  /**
   * The server binds under this name and FirebaseWebProxy looks it up with it, so both must agree.
   */
  String BINDING_NAME = "FirebaseAppServer";

  /**
   * Returns null when the user or password is refused.
   */
  UserSession loginFirebaseUser(FirebaseInfoDTO firebaseInfoDTO) throws RemoteException;

  /**
   * Ends the session the login returned, found by its UUID.
   */
  void logoutFirebaseUser(String sessionUUID) throws RemoteException;

  IWebservicesMgrForMobileServices getWebservicesMgrForMobileServices(UserSession session) throws RemoteException;
}
