package obvatia.proxy;

import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ServerConfiguration;

import java.util.List;

/**
 * The client side of a connection to the application server: version check and exception handling.
 */
public interface IAppClient {

  void fillAndCheckVersion() throws ServerArchipelException;

  /**
   * FirebaseWebProxy passes logOnly true and exitOnFinally false.
   */
  void handleException(Exception e, boolean logOnly, boolean exitOnFinally);

  List<ServerConfiguration> getAvailableServerConfigurations();

  void setAvailableServerConfigurations(List<ServerConfiguration> serverConfigurations);

  String getClientVersion();
}
