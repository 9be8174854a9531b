/*
 * Eagerly created singleton that holds the servlet configuration values as mutable fields with
 * plain getters and setters. Fields stay null, and dbLogging stays false, until a setter is
 * called. HelperService reads the server, port, user name, password and Firebase URL from here for
 * login and notification sending. No access is synchronized, so values set on one thread become
 * visible to others only through ordering established outside this class.
 */
package obvatia.mobile.firebase.model;

import java.io.Serializable;

public class ServletInitParams implements Serializable {
  private String nsServer;
  /**
   * Kept as a string and passed unchanged to connectToAppServer.
   */
  private String nsPort;
  private String stationNumber;
  private boolean dbLogging;
  private String initialContextFactory;
  private String urlProvider;
  private String noRevision;
  private String debugMode;
  private String userName;
  private String password;
  private String runtimeInterval;
  /**
   * FirebaseController copies this into a static constant when its class initializes, so this
   * value must be set before that.
   */
  private String firebaseURL;


  /**
   * Created when the class loads, and every getInstance call returns this same object.
   */
  private static ServletInitParams instance = new ServletInitParams();

  private ServletInitParams() {
  }

  public static ServletInitParams getInstance() {
    return instance;
  }

  public String getNsServer() {
    return nsServer;
  }

  public void setNsServer(String nsServer) {
    this.nsServer = nsServer;
  }

  public String getNsPort() {
    return nsPort;
  }

  public void setNsPort(String nsPort) {
    this.nsPort = nsPort;
  }

  public String getStationNumber() {
    return stationNumber;
  }

  public void setStationNumber(String stationNumber) {
    this.stationNumber = stationNumber;
  }

  public String getInitialContextFactory() {
    return initialContextFactory;
  }

  public void setInitialContextFactory(String initialContextFactory) {
    this.initialContextFactory = initialContextFactory;
  }

  public String getUrlProvider() {
    return urlProvider;
  }

  public void setUrlProvider(String urlProvider) {
    this.urlProvider = urlProvider;
  }

  public boolean isDbLogging() {
    return dbLogging;
  }

  public void setDbLogging(boolean dbLogging) {
    this.dbLogging = dbLogging;
  }

  public String getNoRevision() {
    return noRevision;
  }

  public void setNoRevision(String noRevision) {
    this.noRevision = noRevision;
  }

  public String getDebugMode() {
    return debugMode;
  }

  public void setDebugMode(String debugMode) {
    this.debugMode = debugMode;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getRuntimeInterval() {
    return runtimeInterval;
  }

  public void setRuntimeInterval(String runtimeInterval) {
    this.runtimeInterval = runtimeInterval;
  }

  public String getFirebaseURL() {
    return firebaseURL;
  }

  public void setFirebaseURL(String firebaseURL) {
    this.firebaseURL = firebaseURL;
  }

}
