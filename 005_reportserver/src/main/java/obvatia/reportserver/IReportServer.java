/*
 * Declares the RMI operations a report client calls on the server: liveness and logging, health
 * figures, report export to PDF or PostScript with a page count, reading and deleting result
 * files, report definition details, diagnostics and file transfer. Every method can fail with
 * RemoteException; exportReport, exportReportOnServerAndReturnPageCount and getFile declare
 * Exception, so callers must handle broader failures.
 */
package obvatia.reportserver;

import com.healthmarketscience.rmiio.RemoteInputStream;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Remote services of the Report Server for report clients (bound as "ReportServer").
 */
public interface IReportServer extends Remote {

  void testPing() throws RemoteException;

  void addToLog(String msg) throws RemoteException;

  int getSelfTestStatus() throws RemoteException;

  int[] getConnectionPoolInformation() throws RemoteException;

  boolean isEnterpriseModeEnabled() throws RemoteException;

  String exportReport(Properties requestProp, String workstationCode, String pdfExportPath) throws Exception;

  ArrayList exportReportOnServerAndReturnPageCount(Properties requestProp, String workstationCode,
      String pdfExportPath, int exportType) throws Exception;

  String exportReportToPostscript3(Properties requestProp, String workstationCode, String exportPath)
      throws RemoteException;

  String getReportData(String filePath) throws RemoteException;

  void deleteFile(String filePath) throws RemoteException;

  ReportDetails getReportDetails(String nameOfReport) throws RemoteException;

  void startDiagnostics(String id, String user, long duration, boolean createHeapDump) throws RemoteException;

  void stopDiagnostics(String id, boolean createHeapDump) throws RemoteException;

  String getLogFolder() throws RemoteException;

  /**
   * The file comes back as an rmiio RemoteInputStream, so the client pulls its bytes over RMI in
   * chunks instead of receiving one serialized array.
   */
  RemoteInputStream getFile(String fileName) throws Exception;

  boolean removeFile(String fileName) throws RemoteException;
}
