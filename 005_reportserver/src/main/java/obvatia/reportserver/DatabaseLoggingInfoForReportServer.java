/*
 * Provides one process-wide instance that holds the latest database logging flags and writes heap
 * dumps. The flags field is volatile, so a replacement set on one thread is seen by others. It
 * starts with an all-false object and is logged at debug through its toString. createHeapDump uses
 * the HotSpot diagnostic MXBean. With live true, only reachable objects are dumped, and dumpHeap
 * fails with IOException when the file already exists.
 */
package obvatia.reportserver;

import obvatia.bl.session.DatabaseSettingsLoggingInfo;
import obvatia.bl.session.IDatabaseLoggingInfo;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Report Server's database logging settings, and heap dumps for diagnostics.
 */
public final class DatabaseLoggingInfoForReportServer implements IDatabaseLoggingInfo {
  private static final DatabaseLoggingInfoForReportServer INSTANCE = new DatabaseLoggingInfoForReportServer();
  private final Logger logger = LogManager.getLogger();
  private volatile DatabaseSettingsLoggingInfo databaseSettingsLoggingInfo = new DatabaseSettingsLoggingInfo();

  private DatabaseLoggingInfoForReportServer() {
  }

  public static DatabaseLoggingInfoForReportServer getInstance() {
    return INSTANCE;
  }

  @Override
  public void setDatabaseSettingsLoggingInfo(DatabaseSettingsLoggingInfo info) {
    databaseSettingsLoggingInfo = info;
    logger.debug("{}", info);
  }

  public void createHeapDump(String fileName, boolean live) throws IOException {
    ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(fileName, live);
  }
}
