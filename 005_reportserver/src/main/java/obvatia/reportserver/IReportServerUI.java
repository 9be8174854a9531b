package obvatia.reportserver;

/**
 * What the Report Server shows: messages, its state and the title (the window, when there is one).
 */
public interface IReportServerUI {

  void addMessage(String msg);

  void showState(int state);

  /**
   * Only a window shows the title; ProxyReportServerUI logs it at debug level otherwise.
   */
  void setTitle(String host, int port, String dbSid, String dbUser);
}
