package obvatia.reportserver;

/**
 * A connection in use: its hash code, the report it serves and since when.
 */
public class TransactionReportServer {
  private final String connectionHashCode;
  private final String report;
  /**
   * Set when the object is made; toString reports whole seconds since then, e.g. 2500 ms shows as
   * 2 s.
   */
  private final long since = System.currentTimeMillis();

  public TransactionReportServer(String connectionHashCode, String report) {
    this.connectionHashCode = connectionHashCode;
    this.report = report;
  }

  public String getConnectionHashCode() {
    return connectionHashCode;
  }

  @Override
  public String toString() {
    return "connection " + connectionHashCode + " report " + report + " in use for "
        + (System.currentTimeMillis() - since) / 1000 + " s";
  }
}
