/*
 * Wraps an optional IReportServerUI so that each call goes to the wrapped window when one was
 * given, else to the log4j logger, which lets server code report without checking for a GUI.
 */
package obvatia.reportserver;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Forwards to the window when there is one, else to the log.
 */
public class ProxyReportServerUI implements IReportServerUI {
  private static final Logger LOGGER = LogManager.getLogger();
  private final IReportServerUI ui;

  public ProxyReportServerUI(IReportServerUI ui) {
    this.ui = ui;
  }

  /**
   * True only when a window was passed to the constructor; ui is final, so the answer never
   * changes.
   */
  public boolean hasGUIconsole() {
    return ui != null;
  }

  @Override
  public void addMessage(String msg) {
    if (ui != null) {
      ui.addMessage(msg);
    } else {
      // Messages are logged at info level, whereas state and title changes fall back to debug.
      LOGGER.info(msg);
    }
  }

  @Override
  public void showState(int state) {
    if (ui != null) {
      ui.showState(state);
    } else {
      LOGGER.debug("Server state: {}", state);
    }
  }

  @Override
  public void setTitle(String host, int port, String dbSid, String dbUser) {
    if (ui != null) {
      ui.setTitle(host, port, dbSid, dbUser);
    } else {
      LOGGER.debug("Title: {}:{} {}:{}", host, port, dbSid, dbUser);
    }
  }
}
