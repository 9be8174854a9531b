package obvatia.proxy;

import obvatia.dto.DTOFirebaseToken;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

/**
 * The application server's manager of the device tokens that wait for a push notification.
 */
public interface IWebservicesMgrForMobileServices extends Remote {

  /**
   * Only the tokens still pending. The list arrives by value over RMI.
   */
  List<DTOFirebaseToken> getTokensFromRouteControls() throws RemoteException;

  /**
   * Marks the sync entry as sent, so its token is no longer pending.
   */
  void updateSentTimeStamp(long id) throws RemoteException;
}
