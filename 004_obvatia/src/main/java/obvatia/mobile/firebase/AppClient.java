/*
 * Singleton IAppClient whose version check does nothing and whose client version is null. The list
 * of server configurations is only stored and returned. Exceptions are only logged.
 */
package obvatia.mobile.firebase;

import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.IAppClient;
import obvatia.util.ServerConfiguration;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Minimal {@link IAppClient} implementation whose version check does nothing.
 * 
 *
 */
public class AppClient implements IAppClient {
  private static final Logger logger = LogManager.getLogger();

  /**
   * Stays null until the setter is called. The list is stored and returned as given.
   */
  private List<ServerConfiguration> availableServerConfigurations;

  /**
   * The holder class is initialized by the JVM on the first getInstance call, which makes creation
   * lazy and thread-safe.
   */
  private static class InstanceHolder {
    private static final AppClient INSTANCE = new AppClient();
  }

  private AppClient() {}

  public static AppClient getInstance() {
    return InstanceHolder.INSTANCE;
  }

  @Override
  public void fillAndCheckVersion() throws ServerArchipelException {
    // Leave empty
  }

  @Override
  public void handleException(Exception e, boolean logOnly, boolean exitOnFinally) {
    // Both flags are ignored. The exception and its message are logged at error level, and the
    // stack trace is logged only at debug level.
    logger.error("Cannot process your request : {} Exception message: {}", e, e.getMessage());
    logger.debug("", e);
  }

  @Override
  public List<ServerConfiguration> getAvailableServerConfigurations() {
    return availableServerConfigurations;
  }

  @Override
  public void setAvailableServerConfigurations(List<ServerConfiguration> serverConfigurations) {
    this.availableServerConfigurations = serverConfigurations;
  }

  @Override
  public String getClientVersion() {
    return null;
  }

}
