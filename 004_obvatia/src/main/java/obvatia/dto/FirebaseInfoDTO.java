/*
 * A mutable serializable bean that carries the sync user's username, password and session UUID to
 * the server. All three fields start as null until their setters are called.
 */
package obvatia.dto;

import java.io.Serializable;

/**
 * Login data of the push-notification sync user.
 */
public class FirebaseInfoDTO implements Serializable {
  private static final long serialVersionUID = 1L;
  private String username;
  private String password;
  private String sessionUUID;

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getSessionUUID() {
    return sessionUUID;
  }

  public void setSessionUUID(String sessionUUID) {
    this.sessionUUID = sessionUUID;
  }
}
