package obvatia.bl.session;

import java.io.Serializable;

/**
 * A session on the application server, known there by its UUID.
 */
public class UserSession implements Serializable {
  /**
   * Serializable because a session is returned by value over RMI.
   */
  private static final long serialVersionUID = 1L;
  private final String sessionUUID;

  public UserSession(String sessionUUID) {
    this.sessionUUID = sessionUUID;
  }

  public String getSessionUUID() {
    return sessionUUID;
  }
}
