/*
 * Runnable that binds the stored user session for one session UUID and asks FirebaseWebProxy for
 * the pending Firebase tokens. It then posts one data message per token to the configured Firebase
 * URL over a shared HttpClient. A token whose send returns HTTP 200 has its sent timestamp updated
 * through the proxy. An OAuth access token is built from the service-account JSON given to the
 * constructor and fetched again for every message. The session is always cleaned up in finally.
 * The first exception from any token stops the rest of the loop.
 */
package obvatia.mobile.firebase.controller;

import obvatia.bl.session.UserSession;
import obvatia.dto.DTOFirebaseToken;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.FirebaseWebProxy;
import obvatia.util.ExceptionHandler;

import com.google.auth.oauth2.GoogleCredentials;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseController implements Runnable {
  private static final Logger LOGGER = LogManager.getLogger();
  /**
   * Read once, when the class is initialized, so the Firebase URL init param must be set before
   * this class is first used. Later changes to that param are not seen.
   */
  private static final String FIREBASE_URL = HelperService.getFirebaseURL();
  private static final String CONTENT_TYPE = "application/json";
  private final String sessionUUID;
  private final String firebaseJson;

  public FirebaseController(String sessionUUID, String firebaseJson) {
    this.sessionUUID = sessionUUID;
    this.firebaseJson = firebaseJson;
  }

  /**
   * Parses the JSON held in firebaseJson, scopes it to Firebase messaging, and refresh() fetches a
   * fresh token over the network. It runs once per notification, and getBytes uses the platform
   * default charset.
   */
  private String getAccessToken() throws IOException {
    try (ByteArrayInputStream inputStream = new ByteArrayInputStream(firebaseJson.getBytes())) {
      GoogleCredentials googleCredentials = GoogleCredentials.fromStream(inputStream);
      googleCredentials = googleCredentials.createScoped(Arrays.asList("https://www.googleapis.com/auth/firebase.messaging"));
      googleCredentials.refresh();
      return googleCredentials.getAccessToken().getTokenValue();
    }
  }

  @Override
  public void run() {
    // Stays null if retrieval throws, and cleanUpSession skips a null session.
    UserSession session = null;
    try {
      session = HelperService.retrieveAndSetSession(sessionUUID);

      List<DTOFirebaseToken> dtoFirebaseTokenList = FirebaseWebProxy.getInstance().getWebservicesMgrForMobileServices(session)
          .getTokensFromRouteControls();

      // Returning here still runs the finally block, so the session is cleaned up even when
      // nothing is pending.
      if (dtoFirebaseTokenList.isEmpty()) {
        return;
      }

      LOGGER.warn("Firebase Web Service Synchronization: There are contacts messages waiting to be synchronized. Start sending notifications for synchronization!");

      // One client serves every token and is closed after the loop. The connect timeout is 30
      // seconds, while each request waits up to 60 seconds.
      try (HttpClient client = HttpClient.newBuilder()
          .connectTimeout(Duration.ofSeconds(30))
          .build()) {

        // Exceptions are rethrown out of sendNotificationToFirebase, so one failing token leaves
        // every later token in this run unsent.
        for (DTOFirebaseToken dtoFirebaseToken : dtoFirebaseTokenList) {
          sendNotificationToFirebase(dtoFirebaseToken, client, session);
        }
      }

    } catch (Exception e) {
      LOGGER.error("Firebase Web Service Synchronization: Error while sending notification to Firebase!");
      ExceptionHandler.handleWithLogOnly(e, e.getMessage());
      // Catching InterruptedException clears the thread's interrupt flag, so it is set again here
      // for the thread's owner.
      if (e instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
    } finally {
      HelperService.cleanUpSession(session);
    }
  }

  /**
   * Builds {"message":{"token":…,"data":{"id":"…"},"android":{"priority":"high"}}}. The id is
   * converted to a string because FCM data values must be strings.
   */
  private void sendNotificationToFirebase(DTOFirebaseToken dtoFirebaseToken, HttpClient client, UserSession session) throws ServerArchipelException, IOException, InterruptedException {
    try {
      JSONObject data = new JSONObject();
      data.put("id", String.valueOf(dtoFirebaseToken.getId()));

      JSONObject androidConfig = new JSONObject();
      androidConfig.put("priority", "high");

      JSONObject message = new JSONObject();
      message.put("token", dtoFirebaseToken.getToken());
      message.put("data", data);
      message.put("android", androidConfig);

      JSONObject payload = new JSONObject();
      payload.put("message", message);

      HttpRequest request = HttpRequest.newBuilder()
          .uri(URI.create(FIREBASE_URL))
          .timeout(Duration.ofSeconds(60))
          .header("Content-Type", CONTENT_TYPE)
          .header("Authorization", "Bearer " + getAccessToken())
          .POST(HttpRequest.BodyPublishers.ofString(payload.toString()))
          .build();

      HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

      String responseBody = response.body();
      int status = response.statusCode();

      // Only an exact 200 marks the token as sent. Any other status is logged with its response
      // body, and the timestamp is not updated.
      if (status == 200) {
        LOGGER.info("Firebase Web Service Synchronization: Notification successfully sent for sync id: {} and token: {}!", dtoFirebaseToken.getId(), dtoFirebaseToken.getToken());
        FirebaseWebProxy.getInstance().getWebservicesMgrForMobileServices(session).updateSentTimeStamp(dtoFirebaseToken.getId());
      } else {
        LOGGER.warn("Firebase Web Service Synchronization: Error status code while sending notification for sync id: {} and token: {}!", dtoFirebaseToken.getId(), dtoFirebaseToken.getToken());
        LOGGER.warn("Firebase Web Service Synchronization: Status code: {}", status);
        LOGGER.warn("Firebase Web Service Synchronization: Error response: {}", responseBody);
      }

    } catch (IOException e) {
      LOGGER.error("Firebase Web Service Synchronization: IO error while getting access token or sending notification for token: {}", dtoFirebaseToken.getToken());
      throw e;
    } catch (InterruptedException e) {
      LOGGER.error("Firebase Web Service Synchronization: Request interrupted while sending notification for token: {}", dtoFirebaseToken.getToken());
      throw e;
    } catch (JSONException e) {
      LOGGER.error("Firebase Web Service Synchronization: JSON error while building payload for token: {}", dtoFirebaseToken.getToken());
      throw e;
    } catch (IllegalArgumentException e) {
      LOGGER.error("Firebase Web Service Synchronization: Invalid URI or request parameters for token: {}", dtoFirebaseToken.getToken());
      throw e;
    }
  }
}
