/*
 * Runnable that checks the latest licence of the MainReportServer singleton again and stops that
 * server when LicenseUtils.decodeLicense returns null; each run is a single check, so repetition
 * depends on whoever schedules it.
 */
package obvatia.reportserver;

import obvatia.util.ExceptionHandler;
import obvatia.util.LicenseUtils;

import java.rmi.RemoteException;

/**
 * Checks the latest activated licence periodically; the server stops when it does not hold.
 */
public class ReportServerLicenseCheckTimer implements Runnable {

  @Override
  public void run() {
    MainReportServer server = MainReportServer.getInstance();
    String fileName = server.getLatestLicense().getLicenseFilename();
    if (LicenseUtils.decodeLicense(fileName, null, null, ExceptionHandler.getErrorLog()) == null) {
      ExceptionHandler.addToLog("Invalid license file! " + fileName + " The Report Server stops.");
      try {
        // A RemoteException from stopping is only logged, so the run ends normally.
        server.stopServer();
      } catch (RemoteException e) {
        ExceptionHandler.handleWithLogOnly(e, e.getMessage());
      }
    }
  }
}
