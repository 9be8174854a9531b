package obvatia.dto;

import java.io.Serializable;

/**
 * A device registration token waiting for a notification, with the id of its sync entry.
 */
public class DTOFirebaseToken implements Serializable {
  private static final long serialVersionUID = 1L;
  /**
   * The sync entry's id, which is handed to updateSentTimeStamp once the token has been notified.
   */
  private final long id;
  private final String token;

  public DTOFirebaseToken(long id, String token) {
    this.id = id;
    this.token = token;
  }

  public long getId() {
    return id;
  }

  public String getToken() {
    return token;
  }
}
