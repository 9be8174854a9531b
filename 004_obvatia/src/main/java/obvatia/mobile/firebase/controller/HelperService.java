/*
 * Static helpers that manage the session used by the Firebase synchronization. They can log in
 * with the credentials from the init params, fetch a stored session from MainServlet and make it
 * current, log out and destroy that session, and expose the configured Firebase URL. All calls go
 * through the FirebaseWebProxy singleton.
 */
package obvatia.mobile.firebase.controller;

import obvatia.bl.session.UserSession;
import obvatia.dto.FirebaseInfoDTO;
import obvatia.mobile.firebase.model.ServletInitParams;
import obvatia.mobile.firebase.servlet.MainServlet;
import obvatia.proxy.FirebaseWebProxy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HelperService {

  private static final Logger logger = LogManager.getLogger();

  private HelperService() {
  }

  /**
   * Points the proxy at nsServer and nsPort before logging in. A null session is logged and then
   * turned into a plain Exception with no message.
   */
  public static UserSession loginAndGetSession(String sessionUUID) throws Exception {
    ServletInitParams servletInitParams = ServletInitParams.getInstance();

    FirebaseInfoDTO firebaseInfoDTO = new FirebaseInfoDTO();
    firebaseInfoDTO.setUsername(servletInitParams.getUserName());
    firebaseInfoDTO.setPassword(servletInitParams.getPassword());
    firebaseInfoDTO.setSessionUUID(sessionUUID);


    FirebaseWebProxy.getInstance().connectToAppServer(servletInitParams.getNsServer(), servletInitParams.getNsPort());
    UserSession session = FirebaseWebProxy.getInstance().loginFirebaseUser(firebaseInfoDTO);

    if (session == null) {
      logger.error("Firebase Web Service Synchronization: Could not login Firebase Session!");
      throw new Exception();
    }

    return session;
  }

  /**
   * Does nothing for null. A failed logout is logged and swallowed, so destroyUserSession still
   * runs.
   */
  public static void cleanUpSession(UserSession session) {
    if (session != null) {
      try {
        FirebaseWebProxy.getInstance().logoutFirebaseUser(session.getSessionUUID());
      } catch (Exception ex) {
        logger.error("Firebase Web Service Synchronization: Could not logout Firebase Session!");
      }
      MainServlet.destroyUserSession();
    }
  }

  /**
   * Whatever MainServlet returns for the UUID, null included, is made current without any check
   * and returned to the caller.
   */
  public static UserSession retrieveAndSetSession(String sessionUUID) throws Exception {
    UserSession userSession = MainServlet.getUserSession(sessionUUID);
    MainServlet.setUserSession(userSession);
    return userSession;
  }

  public static String getFirebaseURL() {
    return ServletInitParams.getInstance().getFirebaseURL();
  }
}
