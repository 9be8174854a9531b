/*
 * Starts and serves the report server as an RMI remote object. The constructor parses command-line
 * switches, sets up folders and the error log, loads ReportServer.properties, opens the Oracle
 * connection pool, and reads global settings, global modules and license flags. It then shows the
 * optional frame and calls start(). start() rereads and re-encrypts properties, binds the object
 * under two names in an RMI registry or a supplied naming Context, checks the listener port and
 * the database, starts the i-net reporting Engine, verifies its license key and required plugins,
 * and launches the monitoring threads; stop() undoes these steps. Remote clients use the object
 * for exports, log-folder file transfer, diagnostics and status, and each database read borrows a
 * pooled connection that stays registered in a transaction pool until closeDatabaseConnection
 * returns it.
 */
package obvatia.reportserver;

import obvatia.LoggerConfiguration;
import obvatia.bl.ABSModules;
import obvatia.bl.Version;
import obvatia.bl.VersionEclipseLaunchRetrieval;
import obvatia.bl.VersionEnum;
import obvatia.bl.applicationaccess.LicenseInfo;
import obvatia.bl.session.DatabaseSettingsLoggingInfo;
import obvatia.bl.session.IDatabaseLoggingInfo;
import obvatia.dal.ConnectionPoolUtils;
import obvatia.dal.IAbsConnectionHelper;
import obvatia.dal.OracleUCPHelper;
import obvatia.dto.DTOCode;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.reportserver.callback.CallbackManager;
import obvatia.reportserver.callback.CallbackObjectReportServerElements;
import obvatia.reportserver.callback.ICallbackManagerRS;
import obvatia.reportserver.callback.ICallbackObjectReportServerElements;
import obvatia.reportserver.diagnostics.ReportServerDiagnostics;
import obvatia.rmi.ABSUnicastRemoteObject;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSFileUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ABSSnmpUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ABSSystemUtils;
import obvatia.util.AbsSnmpAgentType;
import obvatia.util.DlgError;
import obvatia.util.EncryptionUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.LicenseUtils;
import obvatia.util.PropertiesChecked;
import obvatia.util.StartScreen;

import com.healthmarketscience.rmiio.GZIPRemoteInputStream;
import com.healthmarketscience.rmiio.RemoteInputStream;
import com.healthmarketscience.rmiio.RemoteInputStreamServer;
import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.Engine;
import com.inet.report.cache.Cache;
import com.inet.report.config.LicenseKeyInfo;
import com.inet.report.config.datasource.DataSourceConfigurationManager;

import java.awt.Cursor;
import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.rmi.ConnectException;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.Unreferenced;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import javax.naming.Context;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;

/**
 * Class used for launching Report Server application.
 * <br>The supported command line parameters are:
 * <ul>
 * <li>-h or -H or -Help or /h - display help message</li>
 * <li>-n or -N or -NoGui or /n - hides the graphical user interface</li>
 * <li>-i or -I or -Install or /i - gets the installation folder as the next parameter.</li>
 * <li>-d or -D or -debug or /d - write more information in the log file</li>
 * </ul>
 *
 */
public class MainReportServer extends ABSUnicastRemoteObject implements IReportServerMgr, IReportServer,
    Unreferenced {

  /**
   * Keys of the i-net configuration that startPropertiesChanges overrides during diagnostics;
   * stopPropertiesChanges writes back the values saved in the initial* fields.
   */
  private static final String LOG_FILE = "log.file";
  private static final String LOG_LEVELS = "log.levels";
  private static final String LOG_ENGINE = "log.engine";
  private static final String LOG_DRIVER = "log.driver";
  public static final String PROPERTY_FILENAME = "ReportServer.properties";
  public static final String INET_PROPERTY_FILENAME = "crystalclear.properties";
  public static final String INET_DATA_SOURCES_FILENAME = "datasources.xml";
  /**
   * FontPath is read from the current i-net configuration, and the two font file names below are
   * copied there from the install folder's fonts directory by checkFontsForExportReport.
   */
  static final String FONT_PATH_PROPERTY_NAME = "FontPath";
  static final String FONT_ARIAL = "arial.ttf";
  static final String FONT_3_OF_9 = "3OF9.TTF";
  /**
   * Each plugin id must be both available and loaded in the i-net ServerPluginManager, otherwise
   * validateINETPlugins throws and start() fails; adding a name here makes startup depend on that
   * plugin.
   */
  private static final Set<String> REQUIRED_PLUGINS = Set.of("webserver", "facturx", "imageio.ext",
          "parser.pdf");

  /**
   * Default port for RMI.
   */
  public static final int DEFAULT_REPORT_SERVER_PORT = 2004;
  static final String SP = " ";
  /**
   * Set first thing in the constructor; getInstance and the static startListen read it, so they
   * only work once a MainReportServer has been constructed.
   */
  private static MainReportServer thisObj;

  /**
   * Shared folder settings filled by initWorkingFolders; every configuration file path is built
   * from its config folder, so readArgsAndInitLog must run before loadProperties.
   */
  private static ABSFolders folders = new ABSFolders();
  private static String reportServerVersion;
  /**
   * Message bundle loaded by the constructor, or by showHelpUsage when help is needed before that.
   */
  static ResourceBundle res;
  /**
   * Makes readArgsAndInitLog parse the arguments only once per JVM; later calls with other
   * arguments keep the first switches.
   */
  private static boolean argsRead;

  //name for Resources with messages in different languages.
  private static String resourceFileName;
  private static boolean debugMode;

  //switches
  private static String parameters = "";
  /**
   * Cleared by the -n/-NoGui switch; decides whether a splash screen and FrameReportServer are
   * created and whether a failed first start throws.
   */
  private static boolean startedWithGUI = true;
  private static boolean noRevision;
  /**
   * True after the /FL switch or when the ONLINELICENSE global setting is not true; module flags
   * then come from globalModules instead of the decoded license, and no periodic license check is
   * scheduled or stopped.
   */
  private static boolean fileLicenseMechanism;

  /**
   * Five minutes in seconds: 5 * 60 = 300.
   */
  public static final long DEFAULT_LICENSE_CHECK_INTERVAL = 5 * 60;

  /**
   * Single-permit semaphore: getDatabaseConnection holds it around helper.openCon, so only one
   * thread opens a pooled connection at a time.
   */
  private static Semaphore lock = new Semaphore(1);
  /**
   * Port for the RMI registry and both bindings; loadProperties sets it from
   * NSReportServerRMIPort, defaulting to 2004.
   */
  private static int rmiServerPort = DEFAULT_REPORT_SERVER_PORT;
  /**
   * Set by readArgsAndInitLog; the constructor applies the Delay property only while it is true
   * and then clears it.
   */
  private static boolean firstTimeDelay;
  /**
   * Set by initLoggerContext; the constructor throws when it is still null, so initLoggerContext
   * has to be called before constructing the server.
   */
  private static LoggerContext loggerContext;

  /**
   * Monitoring threads started at the end of start() and stopped at the end of stop(); being
   * static, they are shared by all instances.
   */
  private static MemoryReportServerInspector memoryReportServerInspector =
          new MemoryReportServerInspector();
  private static PropertiesChangeReportServerInspector propertiesChangeReportServerInspector =
          new PropertiesChangeReportServerInspector();
  private static TransactionsInUseInspector transactionsInUseInspector =
          new TransactionsInUseInspector();
  /**
   * Monitor for the double-checked creation of helper in setUpConnectionPool.
   */
  private transient Object flagSync = new Object();
  /**
   * Connection pool wrapper created once by setUpConnectionPool and null until then;
   * getDatabaseConnection and closeDatabaseConnection dereference it.
   */
  private transient IAbsConnectionHelper helper;
  private JFrame splashScreen;
  /**
   * A ProxyReportServerUI after initFrame even without a GUI, because setServerUI wraps whatever
   * it gets; setServerState and startINETEngine call it without a null check, so initFrame must
   * run before start().
   */
  private transient ProxyReportServerUI reportServerUI;
  private String reportsPath;
  private int reportListenerPort;
  private PropertiesChecked properties;
  /**
   * Set only through setServerState: 0 after a failed start or on stop, 3 once the RMI bindings
   * are made, 2 once the i-net engine is running; getSelfTestStatus and setServerUI touch the
   * database only in state 2.
   */
  private int serverState;
  /**
   * DBThinURL as last read by canConnectToDatabase; it counts as usable only when non-empty and
   * containing '@', and the text from '@' on is what getDBConnectionString, getDBSID and
   * getConnectedDBmessage parse.
   */
  private String urlDBConnect = "";
  private boolean propertiesLoaded;
  private String strLookupClients = "";
  private String strLookupUIClients = "";
  transient Context context;
  transient Timer snmpAgentTimer;
  private boolean snmpModuleEnabled;
  private boolean enterpriseModuleEnabled;

  int portNumber;
  /**
   * Makes setPortNumber read NSReportServerRMIPort only once; later property reloads do not change
   * portNumber.
   */
  boolean portNumberAlreadySet;

  /**
   * Daemon timer and task recreated on each start through startTimerDBLoggingInfo and cancelled by
   * stop.
   */
  private transient Timer timerRptServer;
  private transient TaskUpdateDatabaseLoggingInfo timerUpdateDatabaseLoggingInfo;
  /**
   * Created only under online licensing; stop shuts it down under the same condition.
   */
  private transient ScheduledExecutorService licenseCheckExecutorService;

  /**
   * Object handed to remote callers; getCallbackObjectReportServerElements copies the current
   * serverState into it on every call.
   */
  private transient ICallbackObjectReportServerElements callbackObjectReportServerElements =
      new CallbackObjectReportServerElements();

  /**
   * Values the four log keys had before startDiagnostics; null or empty ones are not written back
   * by stopPropertiesChanges.
   */
  private String initialLogDriverConfiguration;
  private String initialLogEngineConfiguration;
  private String initialLogLevelsConfiguration;
  private String initialLogFileConfiguration;

  private transient DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyyMMdd-hhmmss");
  private transient Logger logger = LogManager.getLogger();
  /**
   * Module names from GLOBALMODULES matching this customer's code; read before
   * checkEnterpriseLicense and checkSnmpLicense because under file licensing those decide from it.
   */
  private List<String> globalModules;

  /**
   * Set once listener.ssl.port is found; it only chooses the HTTPS or HTTP wording of the startup
   * message.
   */
  private boolean isReportServerStartedWithHTTPS;

  /**
   * Creates and starts the report server.
   *
   * @throws Exception If the server could not be started
   */
  public MainReportServer(String[] args, Context context)
      throws Exception {
    try {
      // Loaded first because every error message below, including the ReportsPath one, comes from
      // it.
      res = ResourceBundle.getBundle("FrameReportServer_Res");
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      // Published before start(), whose static startListen binds thisObj.
      thisObj = this;
      this.context = context;
      propertiesLoaded = false;
      serverState = 0;
      // Sets switches, folders and the error log; it must precede loadProperties, which builds the
      // file path from the config folder.
      readArgsAndInitLog(args);
      propertiesLoaded = false;
      loadProperties();
      // A null context means initLoggerContext was not called or found no log4j2.xml, and startup
      // is aborted.
      if (loggerContext == null) {
        throw new RuntimeException("log4j2.xml file is missing from Config folder! Exiting...");
      }
      // The result is ignored here: the call records urlDBConnect and creates the pool that the
      // global-setting, module and license reads below use, and on failure it has already shown an
      // error dialog.
      isDBConnectionEstablished(false);
      loadINETProperties();
      // Stays true when /FL was given; otherwise the boolean ONLINELICENSE setting decides, and
      // only the value true keeps online licensing.
      fileLicenseMechanism =
          fileLicenseMechanism || !Boolean.parseBoolean(getGlobalSettingsValue("ONLINELICENSE").toString());

      globalModules = readGlobalModule();
      logger.warn("Detected global modules: {}", globalModules.isEmpty() ? "" : String.join(", ", globalModules));

      // Evaluated before the splash screen because StartScreen receives enterpriseModuleEnabled.
      checkEnterpriseLicense();

      if (startedWithGUI) {
        splashScreen = new StartScreen(enterpriseModuleEnabled);
        splashScreen.setVisible(true);
        splashScreen.setCursor(new Cursor(Cursor.WAIT_CURSOR));
      } else {
        splashScreen = null;
      }
      // The SNMP agent timer is scheduled only when the SNMP module is licensed.
      boolean existsSnmpLicense = checkSnmpLicense();
      if (existsSnmpLicense) {
        startTimers();
      }

      // Looked up through getStringPropertyValue, so the key's case does not matter; without it
      // startup stops, after an error dialog when a splash screen is shown.
      reportsPath = getStringPropertyValue("ReportsPath");
      if (reportsPath == null) {
        String hlp = "ReportsPath " + res.getString("msgSettingNot") + "!";
        if (splashScreen != null) {
          JOptionPane.showMessageDialog(splashScreen, hlp, res.getString("titleError"),
              JOptionPane.ERROR_MESSAGE);
        }
        throw new RuntimeException(hlp);
      }
      URLEncoder.encode("file:" + reportsPath, "UTF-8");

      // check for first time delay
      if (firstTimeDelay) {
        // The Delay property is in seconds: Delay=30 sleeps 30 * 1000 = 30000 ms; 0, negative or
        // non-numeric values skip the wait, and clearing firstTimeDelay means only the first
        // construction waits.
        try {
          String sdelay = properties.getProperty("Delay", "0");
          int delay = Integer.parseInt(sdelay == null ? "0" : sdelay);
          if (delay > 0) {
            logger.debug("start Delay for {} seconds", delay);
            Thread.sleep(1000L * delay);
            logger.debug("stop Delay");
          }
        } catch (NumberFormatException nfe) {
          // do nothing
        }
        firstTimeDelay = false;
      }
      // Must come before start(), because start calls setServerState, which uses the UI proxy that
      // initFrame installs.
      initFrame();
      // start server
      if (!start()) {
        // With a GUI the window stays open in state 0 after a failed start so the server can be
        // started again from it; without one the constructor throws.
        setServerState(0);
        if (!startedWithGUI) {
          throw new RuntimeException();
        }
      }
      // Under online licensing the license is then rechecked on a schedule.
      if (!fileLicenseMechanism) {
        startLicenseCheckExecutorService();
      }
      // Run after start, once the current i-net configuration that holds FontPath is in place.
      checkFontsForExportReport();
    } catch (InterruptedException ie) {
      // An interruption, such as during the Delay sleep, ends here: the flag is restored and the
      // constructor returns without finishing startup.
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Tests the connection through canConnectToDatabase; on failure the message goes to the UI proxy
   * when there is one and always to a DlgError dialog. forRefreshOnly is passed through to the
   * helper's test connection.
   */
  protected boolean isDBConnectionEstablished(boolean forRefreshOnly) {
    if (!canConnectToDatabase(forRefreshOnly)) {
      String msg = res.getString("msgCannotConnect") + " Oracle "
          + res.getString("msgDatabase") + SP + urlDBConnect + '!';
      if (reportServerUI != null) {
        reportServerUI.addMessage(msg);
      }
      new DlgError((Frame) null, msg);
      return false;
    }
    return true;
  }

  /**
   * EncryptionUtils returns a DTO for DBPassword or null; with a DTO the in-memory value becomes
   * its description and the "DBPassword=" line of ReportServer.properties is rewritten, and with
   * null both stay as they are.
   */
  private void encryptProperties() {
    Map<String, DTOCode> changedPropertiesMap = new HashMap<>();
    DTOCode encryptionDTO = EncryptionUtils.getEncryptionDTO("DBPassword",
        properties.getProperty("DBPassword"));
    if (encryptionDTO != null) {
      changedPropertiesMap.put("DBPassword=", encryptionDTO);
      properties.put("DBPassword", encryptionDTO.getDescription());
    }
    if (!changedPropertiesMap.isEmpty()) {
      EncryptionUtils.encryptPropertiesInFile(changedPropertiesMap, this.getPropertyFileName());
    }
  }

  @Override
  public ICallbackObjectReportServerElements getCallbackObjectReportServerElements() {
    // Refreshed on every call so the caller sees the state at that moment.
    callbackObjectReportServerElements.setReportServerState(serverState);
    return callbackObjectReportServerElements;
  }

  /**
   * Reads the global modules.
   *
   * @return List of global modules.
   */
  public List<String> readGlobalModule() {
    // Each MODULE_NAME is decrypted and split on '|': the first token must equal
    // DATABASESETTINGS.CODE ignoring case, and the second is the module name. For example a
    // decrypted "A1|SNMP" with CODE "a1" adds "SNMP", while "B2|SNMP" is only logged. Any error is
    // logged and the modules collected so far are returned, which is an empty list when no
    // connection can be had.
    List<String> list = new ArrayList<>();

    try (Connection conn = getDatabaseConnection(false, null);
        PreparedStatement stmt = conn.prepareStatement(" SELECT MODULE_NAME, (SELECT CODE FROM DATABASESETTINGS) "
            + " FROM GLOBALMODULES ");
        ResultSet rs = stmt.executeQuery()) {

      while (rs.next()) {
        String encodedModule = rs.getString(1);
        String decodedModule = EncryptionUtils.getDecryptedPropertyValue("GlobalModule", encodedModule);
        String[] tokens = decodedModule.split("\\|");
        if (rs.getString(2).equalsIgnoreCase(tokens[0])) {
          list.add(tokens[1]);
        } else {
          logger.warn("{} module was found in database, but for another customer. Will not be used!", tokens[1]);
        }
      }
    } catch (Exception ex) {
      ExceptionHandler.handleWithLogOnly(ex, "Error reading values from GlobalModules table!");
    }
    return list;
  }

  /**
   * Checks whether the SNMP module is licensed.
   *
   * @return True or False.
   */
  public boolean checkSnmpLicense() {

    // Under file licensing the answer comes from globalModules; otherwise the newest license is
    // decoded from the database and checked for the SNMP module, where a null message from
    // LicenseUtils means licensed. Any other outcome stops the SNMP timers and logs why.
    boolean exists = false;
    try {
      String licContent = null;

      try {

        ABSFolders.getInstance().setReportServerInstance(true);

        // This branch returns early and skips the final assignment, so it can set
        // snmpModuleEnabled to true but never back to false.
        if (fileLicenseMechanism) {
          if (globalModules.stream().anyMatch(x -> ABSModules.SNMP.name().equalsIgnoreCase(x))) {
            snmpModuleEnabled = true;
          }
          return snmpModuleEnabled;
        }

        LicenseInfo licenseInfo = getLatestLicense();

        licContent =
            LicenseUtils.decodeLicense(licenseInfo.getLicenseFilename(), null, null,
                ExceptionHandler.getErrorLog());
      } catch (Exception ex) {
        ExceptionHandler.handleWithLogOnly(ex, "SNMP: " + ex.getMessage());
        licContent = null;
      }

      String msg = null;
      try {
        // Missing license content is reported with the license file name, or with the license
        // folder when no file name is known.
        if (licContent == null) {
          msg =
              "Invalid license file! "
                  + (LicenseUtils.getLicenseFileName() == null ? folders.getLicenseFolder()
                      : LicenseUtils.getLicenseFileName());
        } else {
          msg =
              LicenseUtils.checkLicenseForModule(licContent, LicenseUtils.getLicenseFileName(),
                  ABSModules.SNMP);
        }

        if (msg != null) {
          stopTimers();
          ExceptionHandler
              .addToLog("SNMP: " + msg + "\n" + "SNMP Agent will be stopped!");
        } else {
          exists = true;
        }

      } catch (Exception ex) {
        ExceptionHandler.handleWithLogOnly(ex, "SNMP: " + ex.getMessage());
        stopTimers();
      }
    } catch (Exception ex) {
      ExceptionHandler.handleWithLogOnly(ex, "SNMP: " + ex.getMessage());
    }

    snmpModuleEnabled = exists;
    return exists;
  }

  private void checkEnterpriseLicense() {
    // Reset first, so any failure below leaves the enterprise module disabled.
    enterpriseModuleEnabled = false;
    String licContent = null;
    try {
      try {

        ABSFolders.getInstance().setReportServerInstance(true);

        // Same file-licensing shortcut as checkSnmpLicense, looking for ENTERPRISE ignoring case.
        if (fileLicenseMechanism) {
          if (globalModules.stream().anyMatch(x -> ABSModules.ENTERPRISE.name().equalsIgnoreCase(x))) {
            enterpriseModuleEnabled = true;
          }
          return;
        }

        LicenseInfo licenseInfo = getLatestLicense();

        licContent =
            LicenseUtils.decodeLicense(licenseInfo.getLicenseFilename(), null, null,
                ExceptionHandler.getErrorLog());
      } catch (Exception ex) {
        ExceptionHandler.handleWithLogOnly(ex,
            ABSModules.ENTERPRISE.toString() + ": " + ex.getMessage());
        licContent = null;
      }
      String msg = null;
      try {
        if (licContent == null) {
          msg =
              "Invalid license file! "
                  + (LicenseUtils.getLicenseFileName() == null ? folders.getLicenseFolder()
                      : LicenseUtils.getLicenseFileName());
        } else {
          msg =
              LicenseUtils.checkLicenseForModule(licContent, LicenseUtils.getLicenseFileName(),
                  ABSModules.ENTERPRISE);
        }
        // A null message from the license check means the module is licensed; unreadable license
        // content yields the "Invalid license file!" message and so false.
        enterpriseModuleEnabled = msg == null;

      } catch (Exception ex) {
        ExceptionHandler.handleWithLogOnly(ex,
            ABSModules.ENTERPRISE.toString() + ": " + ex.getMessage());
      }
    } catch (Exception ex) {
      ExceptionHandler.handleWithLogOnly(ex,
          ABSModules.ENTERPRISE.toString() + ": " + ex.getMessage());
    }
  }

  public void startTimers() {
    // The timer is kept so stopTimers can cancel it when the SNMP license check later fails.
    snmpAgentTimer = ABSSnmpUtils.createAndScheduleSNMPTimer(AbsSnmpAgentType.REPORTSERVER, new Object[] {this});
  }

  private void startTimerDBLoggingInfo() {
    // Daemon timer, so it does not keep the JVM alive; the task runs updateDBLoggingSettings every
    // 300000 ms = 5 minutes, the first time after 5 minutes.
    timerRptServer = new Timer("ReportServerDBLoggingInfo", true);
    timerUpdateDatabaseLoggingInfo = new TaskUpdateDatabaseLoggingInfo();
    // execute it every 5 minutes after a 5 minutes delay
    timerRptServer.scheduleAtFixedRate(timerUpdateDatabaseLoggingInfo, 300000L, 300000L);
  }

  private void stopTimers() {
    // Nothing is stopped when the agent was never scheduled; otherwise the agent is stopped before
    // its timer is cancelled.
    if (snmpAgentTimer != null) {
      ABSSnmpUtils.stopSNMPAgent(AbsSnmpAgentType.REPORTSERVER);
      snmpAgentTimer.cancel();
    }
  }

  @Override
  public int getSelfTestStatus() {
    // Result codes: -1 when the state is not 2 or no connection is obtained, 1 when the test query
    // succeeds, 2 when it throws. The connection is returned to the pool in every case.
    int status = -1;
    Connection conn = null;
    try {
      if (serverState == 2) {
        conn = getDatabaseConnection(false, null);
      }
      if (conn != null) {
        try {
          testDatabaseConnection(conn);
          status = 1;
        } catch (Exception ex) {
          status = 2;
        }
      }
    } finally {
      if (conn != null) {
        closeDatabaseConnection(conn);
      }
    }
    return status;
  }

  /**
   * Performs a simple test on an database connection.
   */
  private void testDatabaseConnection(Connection conn) throws Exception {
    // A failure of the query propagates to getSelfTestStatus as a failed test; only errors while
    // closing are swallowed and logged.
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      stmt = conn.prepareStatement(" SELECT CODE FROM DATABASESETTINGS ");
      rs = stmt.executeQuery();
      if (rs.next()) {
        rs.getString(1);
      }
    } finally {
      try {
        if (rs != null) {
          rs.close();
        }
        if (stmt != null) {
          stmt.close();
        }
      } catch (Exception ex) {
        ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
      }
    }
  }

  /**
   * Reads the working folders from installation folder.
   */
  private static void initWorkingFolders(String installFolder) throws Exception {
    // Defaults are initialised first and then overridden from the install folder when -Install
    // gave one.
    folders.initFolderSettings();
    if (installFolder != null) {
      folders.initFolderSettings(installFolder);
    }
  }

  /**
   * Returns a filename for the report server properties.
   *
   * @return the filename as <code>String</code>
   */
  public String getPropertyFileName() {
    // The file name is appended directly to the config folder string, as in the two methods below.
    return folders.getConfigFolder() + PROPERTY_FILENAME;
  }

  public String getINETPropertyFilename() {
    return folders.getConfigFolder() + INET_PROPERTY_FILENAME;
  }

  public String getINETDataSourcesFilename() {
    return folders.getConfigFolder() + INET_DATA_SOURCES_FILENAME;
  }

  /**
   * Returns the resource file name.
   *
   * @return the resources file name
   */
  public static String getResourceFileName() {
    return resourceFileName;
  }

  /**
   * Gets the resource file name for a given language.
   *
   * @param localeLanguage the language code
   * @return a string representing the resource filename for the given language
   */
  public static String getResourceFileName(String localeLanguage) {
    // Null until startINETEngine reads LanguageResource from crystalclear.properties; for example
    // "Msg" and "de" give "Msg_de.properties".
    if (resourceFileName == null || resourceFileName.length() == 0) {
      return null;
    }
    return resourceFileName + "_" + localeLanguage + ".properties";
  }

  /**
   * Gets the resource fileBundle name for a given language.
   *
   * @param localeLanguage the language code
   * @return a string representing the resource fileBundle for the given language
   */
  public static String getResourceBundleName(String localeLanguage) {
    // Same as getResourceFileName(String) without the extension: "Msg" and "de" give "Msg_de".
    if (resourceFileName == null || resourceFileName.length() == 0) {
      return null;
    }
    return resourceFileName + "_" + localeLanguage;
  }

  /**
   * Returns a instance of MainReportServer.
   *
   * @return the instance
   */
  public static MainReportServer getInstance() {
    return thisObj;
  }

  /**
   * Returns true if the binary is a test version.
   *
   * @return true if the version is a test one
   */
  public static boolean isTestVersion() {
    return false;
  }

  /**
   * Stops the server and unregister to the RMI.
   */
  public void stop() throws Exception {
    // Order: engine shutdown, unbinding of both names from the registry or the Context, a forced
    // property reload for the next start, UI state 0 with a cleared title, the DB-logging timer
    // and task, the license executor and finally the monitoring threads.
    Engine.shutdown();
    if (context == null) {
      Naming.unbind(strLookupClients);
      Naming.unbind(strLookupUIClients);
    } else {
      context.unbind("ReportServer");
      context.unbind("ReportServerManager");
    }
    // Cleared so that the next start() rereads ReportServer.properties instead of keeping the
    // loaded values.
    propertiesLoaded = false;
    if (reportServerUI != null) {
      setServerState(0);
      reportServerUI.setTitle(null, -1, null, null);
    }
    if (timerRptServer != null) {
      timerRptServer.cancel();
    }

    if (timerUpdateDatabaseLoggingInfo != null) {
      timerUpdateDatabaseLoggingInfo.cancel();
    }

    if (!fileLicenseMechanism) {
      stopLicenseCheckExecutorService();
    }

    stopThreads();
  }

  /**
   * Method used for starting the Report Server.
   */
  public boolean start() throws Exception {
    // Points the i-net configuration at crystalclear.properties before the engine is created.
    System.setProperty("crystalclear.configfile", getINETPropertyFilename());

    //read again the properties
    loadProperties();
    encryptProperties();
    // server can now listen to requests
    startListen();
    // The object is bound before the port and database checks, so it is reachable and reports
    // state 3 even when start then returns false or throws.
    setServerState(3);
    // check port number
    checkReportListenerPort();
    // check the database connection
    if (!isDBConnectionEstablished(false)) {
      return false;
    }

    // Rereads the listener port and registers the ABS configuration if it does not exist yet.
    loadINETProperties();
    // An empty key is rejected before the engine starts; after the start the key must be unchanged
    // and reported valid, otherwise start throws.
    String licenseKey = ConfigurationManager.getInstance().getCurrent().get(ConfigKey.LICENSEKEY);
    if (licenseKey.isEmpty()) {
      throw new RuntimeException(
          "Property licenseKey from crystalclear.properties is empty!");
    }

    loadINETDataSource();
    // start the Report Server
    startINETEngine();
    if (licenseKey.equals(ConfigurationManager.getInstance().getCurrent().get(ConfigKey.LICENSEKEY)) &&
        LicenseKeyInfo.getCurrent().getLicenseInfo().isValid()) {
      logger.warn("INET trial license: {}", LicenseKeyInfo.getCurrent().getLicenseInfo().isTrial());
    } else {
      throw new RuntimeException("Property licenseKey from crystalclear.properties is invalid!");
    }
    // after the start of report server validate inet plugins
    validateINETPlugins();
    // Only reached after every check passed, so the monitoring threads never start for a failed
    // start.
    startThreads();

    return true;
  }

  public void validateINETPlugins() {
    // First stage: each required plugin must be in the available list; those that are not are
    // collected and reported in one exception.
    Set<String> availablePlugins = Arrays
            .stream(ServerPluginManager.getInstance().getAvailablePlugins())
            .collect(Collectors.toSet());
    List<String> missingAvailablePlugins = REQUIRED_PLUGINS.stream()
            .filter(plugin -> !availablePlugins.contains(plugin)).toList();

    if (!missingAvailablePlugins.isEmpty()) {
      throw new RuntimeException("Missing required INET plugins: " + String.join(", ",
              missingAvailablePlugins));
    }

    // Second stage: available plugins must also have loaded. For each one that did not, its load
    // error is logged, with the stack trace when it is a Throwable and its text otherwise, before
    // one exception names them all; e.g. an available but unloaded "facturx" gives "Failed to load
    // required INET plugins: facturx".
    Set<String> loadedPlugins = Arrays
            .stream(ServerPluginManager.getInstance().getLoadedPlugins()).collect(Collectors.toSet());

    List<String> missingLoadedPlugins = REQUIRED_PLUGINS.stream()
            .filter(plugin -> !loadedPlugins.contains(plugin)).toList();

    if (!missingLoadedPlugins.isEmpty()) {

      for (String missingPlugin : missingLoadedPlugins) {
        Object loadError = ServerPluginManager.getInstance().getPluginLoadError(missingPlugin);
        if (loadError instanceof Throwable throwable) {
          logger.error("INET Plugin {} failed to load due to exception: ", missingPlugin, throwable);
        } else {
          logger.error("INET Plugin {} failed to load. Problems regarding: {}", missingPlugin,
                  loadError.toString());
        }
      }

      throw new RuntimeException("Failed to load required INET plugins: " + String.join(", ",
              missingLoadedPlugins));
    }

    logger.info("All required plugins are available and successfully loaded: {}", String.join(", ",
            REQUIRED_PLUGINS));
  }


  /**
   * Method in witch clients connections are created.
   */
  private static void startListen() {
    // Both names are bound on the same port; startListenToClients creates the registry that
    // startListenToUIClient reuses. Their boolean results are ignored here.
    thisObj.startListenToClients(rmiServerPort);
    thisObj.startListenToUIClient(rmiServerPort);
  }


  private void startINETEngine() throws Exception {
    new Engine(null);
    // The engine factory gets the UI proxy, which is why initFrame must have run;
    // ABSPropertiesChecker is registered by class name as the property checker of the current
    // configuration.
    ABSEngineFactory engineFactory = new ABSEngineFactory();
    engineFactory.setReportServerUI(reportServerUI);
    Cache.setEngineFactory(engineFactory);
    ConfigurationManager.getInstance().getCurrent()
        .put("PropertyChecker", ABSPropertiesChecker.class.getName());

    Properties propsInet = new Properties();

    try (FileInputStream fis = new FileInputStream(getINETPropertyFilename())) {
      propsInet.load(fis);
      // resourceFileName is null when LanguageResource is missing, and then both resource-name
      // getters return null.
      resourceFileName = propsInet.getProperty("LanguageResource");

      setDefaultInetProperties(propsInet);

      // State 2 is set before the log and UI messages, so getSelfTestStatus and setServerUI
      // already treat the database as usable.
      setServerState(2);
      writeInfoInLogFile();

      // Loads the logging flags now; the timer started below refreshes them every five minutes.
      updateDBLoggingSettings();
      setDefaultLocale();
      setPortNumber();
      // The title shows NSReportServerHost upper-cased, or LOCALHOST, with the RMI port, SID and
      // DB user.
      reportServerUI.setTitle(
              properties.getProperty("NSReportServerHost", "localhost").toUpperCase(), portNumber,
              getDBSID(), getDBUser());
      startTimerDBLoggingInfo();
    }
  }

  private void loadINETDataSource() throws Exception {
    // Imports datasources.xml only when either the pdsora7.dll or the pdsodbc.dll configuration is
    // missing. The import is tried with mode 1 and, on any exception, with mode 2; a failure of
    // that retry is logged and rethrown so start() fails.
    try {
      // check whether the data sources are already configured
      boolean existsPdsOra7DLL = DataSourceConfigurationManager.exists("pdsora7.dll");
      boolean existsPdsODBCDLL = DataSourceConfigurationManager.exists("pdsodbc.dll");

      File dataSourcesFile = new File(getINETDataSourcesFilename());
      if (!existsPdsOra7DLL || !existsPdsODBCDLL) {
        try {
          DataSourceConfigurationManager.importDataSourceConfigurations(1, dataSourcesFile);
        } catch (Exception e) {
          DataSourceConfigurationManager.importDataSourceConfigurations(2, dataSourcesFile);
        }
      }
    } catch (Exception ex) {
      ExceptionHandler.handleWithLogOnly(ex, "Exception at importing data source configurations.");
      throw ex;
    }
  }


  protected void loadINETProperties() throws IOException {
    // Besides setting reportListenerPort and the HTTPS flag, it creates the ABS configuration from
    // the file and makes it current only when none exists yet; later calls leave that
    // configuration as it is.
    Properties propsInetForRDCOnly = new Properties();
    try (FileInputStream fis = new FileInputStream(getINETPropertyFilename())) {
      propsInetForRDCOnly.load(fis);

      // retrieve report listener port
      retrieveReportListenerPort(propsInetForRDCOnly);

      setDefaultInetProperties(propsInetForRDCOnly);

      Configuration config = ConfigurationManager.getInstance()
              .get(4, "ABS");
      if (config == null) {
        config = ConfigurationManager.getInstance()
                .create(4, "ABS");
        config.putAll(propsInetForRDCOnly);
        ConfigurationManager.getInstance().setCurrent(config);
      }
    }
  }

  private void retrieveReportListenerPort(Properties iNetProperties) {

    // The SSL port wins: listener.ssl.port=8443 with listener.port=9000 gives 8443 and HTTPS; only
    // listener.port=9000 gives 9000 over HTTP; when neither property is set it throws.
    reportListenerPort =
            validatePortDefinition(iNetProperties.getProperty("listener.ssl.port"),
                    "listener.ssl.port");

    if (reportListenerPort != -1) {
      isReportServerStartedWithHTTPS = true;
      return;
    }

    reportListenerPort =
        validatePortDefinition(iNetProperties.getProperty("listener.port"),
            "listener.port");

    if (reportListenerPort == -1) {
      throw new RuntimeException("Neither HTTP port, nor HTTPS port configured for iNET Engine!");
    }
  }

  private int validatePortDefinition(String port, String propertyName) {
    // Returns -1 for an absent property. A non-numeric value is shown in a dialog when a splash
    // screen exists, and the NumberFormatException is rethrown to the caller.
    if (port != null) {
      try {
        return Integer.parseInt(port);
      } catch(NumberFormatException nfe) {
        if (splashScreen != null) {
          JOptionPane.showMessageDialog(splashScreen, "Property " + propertyName + " has wrong value "
                  + port + " !", res.getString("titleError"), JOptionPane.ERROR_MESSAGE);
        }
        throw nfe;
      }
    }
    return -1;
  }

  private void checkReportListenerPort() throws Exception {
    try {
      // Binding and closing a ServerSocket probes whether the listener port is free; a
      // BindException means something already holds it, so the state drops to 0 and start fails.
      // Other IOExceptions propagate unchanged.
      ServerSocket s = new ServerSocket(reportListenerPort);
      s.close();
    } catch (BindException exc) {
      setServerState(0);
      throw new Exception(res.getString("msgAlreadyStarted") + '!', exc);
    }
  }

  private void setDefaultLocale() {

    // Reads locale from the first DATABASESETTINGS row; read errors are logged and leave the
    // default locale unchanged.
    String localeStr = null;
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      conn = getDatabaseConnection(false, null);
      if (conn != null) {
        stmt = conn.prepareStatement(" SELECT locale FROM DATABASESETTINGS ");
        rs = stmt.executeQuery();
        if (rs.next()) {
          localeStr = rs.getString(1);
        }
      }
    } catch (Exception ex) {
      ExceptionHandler.handleWithLogOnly(ex, "Error reading locale from DatabaseSettings table!");
    } finally {
      try {
        if (rs != null) {
          rs.close();
        }
        if (stmt != null) {
          stmt.close();
        }
      } catch (Exception ex) {
        ExceptionHandler.handleWithLogOnly(ex, " ");
      }
      if (conn != null) {
        closeDatabaseConnection(conn);
      }
    }
    if (localeStr != null) {
      boolean validLocale = false;
      // Only a locale equal to one of Locale.getAvailableLocales becomes the JVM default; any
      // other value is logged as invalid, and a null column does nothing.
      Locale locale = ABSStringUtils.getLocaleFromString(localeStr);
      Locale[] availableLocale = Locale.getAvailableLocales();
      for (int i = 0; i < availableLocale.length; i++) {
        if (availableLocale[i].equals(locale)) {
          validLocale = true;
          Locale.setDefault(locale);
          break;
        }
      }
      if (!validLocale) {
        ExceptionHandler.addToLog("Invalid Locale found " + localeStr + " in databasesettings table");
      }
    }
  }

  private void setPortNumber() {
    // Computed once: a non-numeric NSReportServerRMIPort is reported and 2004 is kept.
    if (portNumberAlreadySet) {
      return;
    }
    portNumber = MainReportServer.DEFAULT_REPORT_SERVER_PORT;
    try {
      portNumber = Integer.parseInt(
          properties.getProperty("NSReportServerRMIPort", String.valueOf(MainReportServer.DEFAULT_REPORT_SERVER_PORT)));
    } catch (NumberFormatException ex) {
      ExceptionHandler.handle(ex);
    }
    portNumberAlreadySet = true;
  }

  /**
   * NSReportServerHost from ReportServer.properties, or localhost when it is missing.
   */
  public String getHostNameFromPropertiesFile() {
    return properties.getProperty("NSReportServerHost", "localhost");
  }

  /**
   * Returns true if the Report Server was started with UI.
   */
  public static boolean isStartedWithGUI() {
    return startedWithGUI;
  }

  /**
   * Returns the port number.
   */
  public int getPortNumber() {
    // Computes the port on first use, so it also works before startINETEngine.
    setPortNumber();
    return portNumber;
  }

  /**
   * Writes in log file the basic information.
   */
  public void writeInfoInLogFile() throws Exception {
    // The resource pattern gets the protocol (HTTPS when listener.ssl.port was used) and the
    // listener port as its two arguments.
    String started = MessageFormat.format(
        res.getString("msgServerStartedWithProtocol"),
        isReportServerStartedWithHTTPS ? "HTTPS" : "HTTP", String.valueOf(reportListenerPort));
    reportServerUI.addMessage(started);
    ExceptionHandler.addToLog("");
    ExceptionHandler.addToLog(ABSDateUtils.getDateTime() + SP + started);
    logger.debug(started);

    try {
      String connectedToString = getConnectedDBmessage();
      reportServerUI.addMessage(connectedToString);
      ExceptionHandler.addToLog(ABSDateUtils.getDateTime() + SP + connectedToString);
      reportServerUI.addMessage(res.getString("msgReportsPath") + '=' + reportsPath);
      Runtime rt = Runtime.getRuntime();
      //----------------------- Show Classpath----------------------------
      String classPath = System.getProperty("java.class.path");
      List<String> alClassPath = new ArrayList<String>();
      // Splits java.class.path on ';' only: "a.jar;b.jar;c.jar" gives a.jar and b.jar in the loop
      // and c.jar as the remainder added below, each logged on its own line under the Classpath
      // label.
      int index = classPath.indexOf(';');
      String item = null;
      while (index > -1) {
        item = classPath.substring(0, index);
        alClassPath.add(item);
        classPath = classPath.substring(index + 1);
        index = classPath.indexOf(';');
      }
      // The remainder is added only when at least one ';' was found; a path without ';' is logged
      // whole by the isEmpty branch further down.
      if (!alClassPath.isEmpty()) {
        alClassPath.add(classPath);
      }
      //-------------------------------------------------------------------
      if (Version.getInstance().getVersionManualArgument() == null) {
        ExceptionHandler
            .addToLog(
                ABSStringUtils.rightPad(res.getString("msgServerVers"), 30, ' ')
                    + Version.getInstance()
                    .getVersionFromJarFile(VersionEnum.REPORTSERVER.getLibraryName(),
                        VersionEnum.REPORTSERVER.getManifestEntry()));
      }

      // The resources module version is left out in debug working mode.
      if (!ExceptionHandler.isDebugWorkingMode()) {
        ExceptionHandler
            .addToLog(ABSStringUtils.rightPad(res.getString("msgResourceVersion"), 30, ' ')
                + getVersionResourcesModule());
      }

      ExceptionHandler
          .addToLog(
              ABSStringUtils.rightPad("INET jars version", 30, ' ')
                  + Engine.getVersion());

      ExceptionHandler
          .addToLog(ABSStringUtils.rightPad(res.getString("msgOSVers"), 30, ' ')
              + System.getProperty("os.name") + SP + System.getProperty("os.version"));
      ExceptionHandler
          .addToLog(ABSStringUtils.rightPad(res.getString("msgJavaVers"), 30, ' ')
              + System.getProperty("java.vendor") + SP + System.getProperty("java.version"));
      ExceptionHandler
          .addToLog(ABSStringUtils.rightPad(res.getString("msgAvailMem"), 30, ' ')
              + rt.freeMemory());
      // Free memory is logged in bytes, the maximum also in whole megabytes, e.g. 1073741824 bytes
      // = 1024MB.
      ExceptionHandler
          .addToLog(ABSStringUtils.rightPad(res.getString("msgMaxMem"), 30, ' ')
              + rt.maxMemory() + " = " + rt.maxMemory() / (1024 * 1024) + "MB");
      ExceptionHandler
          .addToLog(ABSStringUtils.rightPad(res.getString("msgUserDir"), 30, ' ')
              + System.getProperty("user.dir"));

      if (alClassPath.isEmpty()) {
        ExceptionHandler
            .addToLog(ABSStringUtils.rightPad("Classpath", 30, ' ')
                + System.getProperty("java.class.path"));
      } else {
        Iterator<String> it = alClassPath.iterator();
        boolean first = true;
        while (it.hasNext()) {
          ExceptionHandler.addToLog(
              (first ? ABSStringUtils.rightPad("Classpath", 30, ' ') : ABSStringUtils
                  .rightPad(" ", 30, ' '))
              + it.next());
          first = false;
        }
      }

      ExceptionHandler
          .addToLog(res.getString("msgPropSettings") + ':');

      // Labels are padded to 30 characters, like the lines above.
      ExceptionHandler.addToLog(ABSStringUtils.getPropertiesToString(properties, 30));

      ExceptionHandler
          .addToLog(res.getString("msgEndProp"));
      ExceptionHandler.addToLog(
          res.getString("msgStartProp") + ':' + parameters);

    } catch (Exception e) {
      // Failures while writing are handled by ExceptionHandler and do not stop the start.
      ExceptionHandler.handle(e);
    }
  }

  /**
   * Find if I have the resources module in classpath.
   *
   * @return the version of the resources module
   */
  public String getVersionResourcesModule() throws Exception {
    String versionResources = null;
    // Presence of obvatia.resources.Dummy on the classpath is the test; any failure returns null,
    // which the log line then shows.
    try {
      Class.forName("obvatia.resources.Dummy");
      versionResources = Version.getInstance().getVersionPackage("obvatia.resources", true);
    } catch (Exception e) {
      return null;
    }
    return versionResources;
  }

  /**
   * Returns the ReportsPath parameter read from properties file.
   */
  public String getReportsPath() {
    return reportsPath;
  }

  /**
   * Loads server properties from properties file.
   */
  public void loadProperties() {
    // Loads once until propertiesLoaded is cleared by stop() or the constructor. Each load creates
    // a new PropertiesChecked, so keys removed from the file disappear.
    if (propertiesLoaded) {
      return;
    }
    try (FileInputStream fis = new FileInputStream(getPropertyFileName())) {
      properties = new PropertiesChecked(null);
      properties.load(fis);

      // A non-numeric port throws NumberFormatException, which is not caught here and ends
      // startup.
      rmiServerPort = validatePortDefinition(properties.getProperty("NSReportServerRMIPort",
              String.valueOf(DEFAULT_REPORT_SERVER_PORT)), "NSReportServerRMIPort");

      // The password is decrypted before propertiesLoaded is set, so a decryption failure leaves
      // the flag false.
      decryptDBPassword();
      propertiesLoaded = true;
    } catch (IOException e) {
      // On a read failure the previous properties object stays in place; on the first call that is
      // null.
      logger.error("", e);
      String s = res.getString("msgCannotLoad") + SP + e.getMessage() + '!';
      if (reportServerUI != null) {
        reportServerUI.addMessage(s);
      }
      ExceptionHandler.addToLog(s);
    }
  }

  /*
     Replaces the DBPassword property with its decrypted value.
  */
  private void decryptDBPassword() {
    // A default value is supplied for a missing key; a decryption failure is logged and turned
    // into a RuntimeException.
    try {
      properties.setProperty("DBPassword", EncryptionUtils.getDecryptedPropertyValue("DBPassword",
          properties.getProperty("DBPassword", "tiger", true)));
    } catch (ServerArchipelException e) {
      ExceptionHandler
          .addToLog(
              res.getString("msgErrorInit")
                  + ": " + e.getMessage()
          );
      throw new RuntimeException(e.getMessage());
    }
  }

  /**
   * Gets the string value of a report server property.
   */
  public String getStringPropertyValue(String key) {
    // Exact key first, then the first key equal ignoring case, so "reportspath" finds ReportsPath;
    // null when neither exists.
    String value = properties.getProperty(key);
    if (value != null) {
      return value;
    }

    Enumeration<String> enumProps = (Enumeration<String>) properties.propertyNames();
    while (enumProps.hasMoreElements()) {
      String keyFound = enumProps.nextElement();
      if (keyFound.equalsIgnoreCase(key)) {
        return properties.getProperty(keyFound);
      }
    }
    return null;
  }

  /**
   * Gets an numerical value from a report server property.
   */
  public int getPropertyValue(String key) {
    // 0 when the key is absent, -1 when the value is not an integer (any exception), e.g. "12"
    // gives 12 and "abc" gives -1.
    try {
      String value = properties.getProperty(key);
      if (value != null) {
        return Integer.parseInt(value);
      }
      Enumeration<String> enumProps = (Enumeration<String>) properties.propertyNames();
      while (enumProps.hasMoreElements()) {
        String keyFound = enumProps.nextElement();
        if (keyFound.equalsIgnoreCase(key)) {
          return Integer.parseInt(properties.getProperty(keyFound));
        }
      }
      return 0;
    } catch (Exception e) {
      return -1;
    }
  }

  private static void showHelpUsage() {
    // Loads the bundle itself because readArgsAndInitLog is static and may call this before a
    // constructor has.
    if (res == null) {
      res = ResourceBundle.getBundle("FrameReportServer_Res");
    }
    String usage = res.getString("msgHelp0")
        + ':' + " obvatia.reportserver.Main"
        + " -i or -Install, -I d:/reportserver/lib -install " + res.getString("msgHelp3")
        + "\n-h or -Help -" + res.getString("msgHelp4");

    // After the dialog the usage text is thrown, so -Help, or -Install without a folder, aborts
    // startup.
    JOptionPane.showMessageDialog(null, usage);
    throw new RuntimeException(usage);
  }

  public static String getReportServerVersion() {
    // Cached after the first call, including an empty string when no version was found, so the
    // lookups run only once.
    if (reportServerVersion != null) {
      return reportServerVersion;
    }

    String version = null;
    try {
      version = Version.getInstance().getVersionPackage("obvatia.reportserver", true);
    } catch (Exception e) {
      // never mind
    }

    // A manual -ABSVERSION: argument overrides the package version.
    if (Version.getInstance().getVersionManualArgument() != null) {
      version = Version.getInstance().getVersionManualArgument().getFullAbsVersion();
    }

    // Last fallback: the obvatia/reportserver/ entry of src/META-INF/Manifest.mf, relative to the
    // working directory.
    if (version == null) {
      try (FileInputStream fis =
          new FileInputStream("src" + File.separatorChar + "META-INF" + File.separatorChar
              + "Manifest.mf")) {

        Manifest mf = new Manifest();
        mf.read(fis);
        Attributes at = mf.getEntries().get("obvatia/reportserver/");
        version = at.getValue(Attributes.Name.SPECIFICATION_VERSION);

      } catch (IOException e) {
        // never mind
      }
    }

    if (version == null) {
      ExceptionHandler.addToLog("version is null");
    }

    reportServerVersion = (version == null ? "" : version);
    return reportServerVersion;
  }

  private static void setDefaultInetProperties(Properties p) {
    // Certificate and key paths are prefixed with the parent of the install folder for an
    // installed server, otherwise with the install folder; e.g. "cert.pem" becomes that folder
    // followed by cert.pem.
    String configFolder = folders.isInstalled() ?
            folders.getParentInstallDir() : folders.getInstallDir();
    // Also sets ReportFormatFunctions as the formula expander and disables system permissions.
    p.setProperty("formulaExpanderClass", "obvatia.reportserver.ReportFormatFunctions");
    p.setProperty("systempermission.enabled", "false");
    p.setProperty("listener.ssl.certificate", configFolder + p.getProperty("listener.ssl.certificate"));
    p.setProperty("listener.ssl.privatekey", configFolder + p.getProperty("listener.ssl.privatekey"));
  }

  /**
   * Constructs a MainReportServer instance.
   *
   * @param args command-line parameters:
   *              -install or -I the folder of installation
   *              -help or -h display help message
   *              -debug or -d write more information in the log file
   *              -nogui or -n the Report Server is not started with user interface
   * @param context the naming context used for binding, or null to use the RMI registry
   */
  public static void mainFunction(String[] args, Context context) throws Exception {
    // The constructor does all the work; the instance is reachable afterwards through getInstance.
    new MainReportServer(args, context);
  }

  /**
   * Returns if the server was started in debug mode.
   *
   * @return <code>true</code> if started in debug mode
   */
  public static boolean isDebugMode() {
    return debugMode;
  }

  /**
   * Initializes the main frame.
   */
  private void initFrame() throws RemoteException {
    // The splash screen is hidden before the main frame appears.
    if (splashScreen != null) {
      splashScreen.setVisible(false);
    }
    FrameReportServer frameServer = null;
    if (startedWithGUI) {
      frameServer = new FrameReportServer(thisObj, getReportServerVersion());
    }
    // Without a GUI, null is passed and setServerUI still wraps it in a proxy, so reportServerUI
    // is set either way.
    setServerUI(frameServer);

  }

  /**
   * Listens if somebody is connected to our server because a proxy must be fired.
   *
   * @param port server port number
   * @return if the operation succeded
   */
  private boolean startListenToClients(int port) {
    // The registry is created only when no Context is given; rebind replaces an earlier binding of
    // the same name, so a start after stop() binds again. Failures show a dialog and return false.
    rmiServerPort = port;
    if (context == null) {
      startRegistry(port);
    }
    strLookupClients = "rmi://localhost:" + port + "/ReportServer";
    boolean ok = false;
    try {
      if (context == null) {
        Naming.rebind(strLookupClients, thisObj);
      } else {
        context.rebind("ReportServer", thisObj);
      }
      ok = true;
    } catch (ConnectException ce) {
      ExceptionHandler.handleWithDialog(ce, res.getString("msgRMIfailed") + " RMIRegistry.");
    } catch (ServerException se) {
      ExceptionHandler
          .handleWithDialog(
              se,
              res.getString("msgClassNotFound1")
                  + " CLASSPATH." + res.getString("msgClassNotFound2")
                  + " CLASSPATH " + res.getString("msgClassNotFound3") + " RMIregistry.");

    } catch (Exception e) {
      ExceptionHandler.handleWithDialog(e, res.getString("msgFailStart"));
    }
    return ok;
  }

  /**
   * Listens to UI client.
   *
   * @param port server port number
   * @return if the operation succeeded
   */
  private boolean startListenToUIClient(int port) {
    // Same binding for the management interface, under ReportServerManager.
    rmiServerPort = port;
    // the RMI registry was already started by startListenToClients
    strLookupUIClients = "rmi://localhost:" + port + "/ReportServerManager";
    boolean ok = false;
    try {
      if (context == null) {
        Naming.rebind(strLookupUIClients, thisObj);
      } else {
        context.rebind("ReportServerManager", thisObj);
      }
      ok = true;
    } catch (ConnectException ce) {
      ExceptionHandler.handleWithDialog(ce, res.getString("msgRMIfailed") + " RMIRegistry.");
    } catch (ServerException se) {
      ExceptionHandler
          .handleWithDialog(
              se,
              res.getString("msgClassNotFound1")
                  + " CLASSPATH." + res.getString("msgClassNotFound2")
                  + " CLASSPATH " + res.getString("msgClassNotFound3") + " RMIregistry.");

    } catch (Exception e) {
      ExceptionHandler.handleWithDialog(e, res.getString("msgFailStart"));
    }
    return ok;
  }

  /**
   * Nothing is done when RMI finds that no remote references remain.
   */
  @Override
  public void unreferenced() {
  }

  /**
   * Starts RMI registry.
   *
   * @param port server port number
   */
  public static void startRegistry(int port) {
    try {
      // A RemoteException here is handled and not rethrown, so startup goes on to the binding.
      LocateRegistry.createRegistry(port);
    } catch (RemoteException re) {
      ExceptionHandler.handle(re);
    }
  }

  /**
   * Sets the server state.
   *
   * @param serverState the server state
   */
  private void setServerState(int serverState) {
    // showState is called on the proxy without a null check.
    this.serverState = serverState;
    reportServerUI.showState(serverState);
  }

  /**
   * Returns the server state
   *
   * @return the server state
   */
  @Override
  public int getServerState() throws RemoteException {
    return serverState;
  }

  /**
   * Sets the server user interface.
   *
   * @param serverUI The user interface of the server.
   */
  @Override
  public void setServerUI(IReportServerUI serverUI) throws RemoteException {
    // firstTime is true only when a proxy already exists and has no GUI console, i.e. a UI
    // attaching to a running headless server; the initial call from initFrame, with no proxy yet,
    // returns right after wrapping.
    boolean firstTime = reportServerUI != null && !reportServerUI.hasGUIconsole();
    reportServerUI = new ProxyReportServerUI(serverUI);
    if (!firstTime) {
      return;
    }

    // The announced host is the local host name, or NSReportServerHost when it cannot be resolved;
    // the DB line is added only in state 2.
    String hostName = null;
    try {
      hostName = InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException uhe) {
      hostName = properties.getProperty("NSReportServerHost", "localhost");
    }
    String s = res.getString("msgGUIconnected") + SP + hostName + ':'
        + properties.getProperty("NSReportServerRMIPort", String.valueOf(DEFAULT_REPORT_SERVER_PORT));
    reportServerUI.addMessage(s);
    if (getServerState() == 2) {
      reportServerUI.addMessage(getConnectedDBmessage());
    }
    ExceptionHandler.addToLog(ABSDateUtils.getDateTime() + SP + s);
  }

  /**
   * Starts the server.
   */
  @Override
  public void startServer() throws RemoteException {
    try {
      // Exceptions are handled on the server side and not sent to the remote caller.
      start();
    } catch (Exception e) {
      ExceptionHandler.handle(e);
    }
  }

  /**
   * Stops the server.
   */
  @Override
  public boolean stopServer() throws RemoteException {
    try {
      // Returns false only when stop() throws.
      stop();
    } catch (Exception e) {
      ExceptionHandler.handle(e);
      return false;
    }
    return true;
  }

  /**
   * Adds message to log file.
   *
   * @param msg message
   */
  @Override
  public void addToLog(String msg) throws RemoteException {
    // An empty message is written as an empty line; any other gets a date-time prefix and is
    // echoed to the debug logger in debug mode.
    String msgToLog = "";
    if ("".equals(msg)) {
      msgToLog = "";
    } else {
      msgToLog = ABSDateUtils.getDateTime() + SP + msg;
    }
    if (debugMode) {
      logger.debug("{}", msgToLog);
    }
    ExceptionHandler.addToLog(msgToLog);
  }

  /**
   * Checks whether a connection to the database can be opened.
   */
  private boolean canConnectToDatabase(boolean forRefreshOnly) {
    // Loads DBDriver reflectively; a missing class shows a dialog naming ojdbc.jar and returns
    // false.
    Driver dbDriver = null;
    String driverClassName = properties.getProperty("DBDriver");
    urlDBConnect = properties.getProperty("DBThinURL");
    try {
      dbDriver = (Driver) Class.forName(driverClassName).getDeclaredConstructor()
          .newInstance();
    } catch (Exception e) {
      ExceptionHandler.handleWithDialog(e, "Cannot load Oracle Database Driver " + driverClassName
          + "!Please include in classpath ojdbc.jar!");
      return false;
    }
    try {
      // The driver is registered with DriverManager on every call; a URL without '@' fails before
      // any pool is created.
      DriverManager.registerDriver(dbDriver);
      if (isURLDBConnectInvalid()) {
        return false;
      }
      // Creating the pool may exit the JVM on error; the test connection is only opened and closed
      // to prove connectivity.
      setUpConnectionPool(true);
      Connection conn = helper.openTestConnection(forRefreshOnly);
      closeDatabaseConnection(conn);
      return true;
    } catch (Exception e) {
      ExceptionHandler.handleWithLogOnly(e, "Can not connect to database " + urlDBConnect);
      return false;
    }
  }

  /**
   * Returns string information on current database: SID (for Oracle)
   *
   * @return a <code>String</code> with database info
   */
  public String getConnectedDBmessage() {
    // Uses the text after '@' plus the DB user: "jdbc:oracle:thin:@dbhost:1521:ORCL" with user U1
    // ends in "dbhost:1521:ORCL:U1".
    if (isURLDBConnectInvalid()) {
      return "";
    }
    return res.getString("msgServerConnected") + " Oracle " + res.getString("msgDatabase") + SP
        + urlDBConnect.substring(urlDBConnect.indexOf('@') + 1) + ':' + getDBUser();
  }

  /**
   * @return a <code>String</code> with database info
   */
  private String getDBConnectionString() {
    // Keeps the '@': the URL above gives "@dbhost:1521:ORCL"; empty when the URL is invalid, which
    // setUpConnectionPool treats as no database configured.
    if (isURLDBConnectInvalid()) {
      return "";
    }
    return urlDBConnect.substring(urlDBConnect.indexOf('@'));
  }

  private boolean isURLDBConnectInvalid() {
    return (urlDBConnect == null || urlDBConnect.isEmpty() || urlDBConnect.indexOf('@') < 0);
  }

  /**
   * @return a <code>String</code> for Oracle Database SID
   */
  @Override
  public String getDBSID() {
    if (isURLDBConnectInvalid()) {
      return "";
    }
    // "@dbhost:1521:ORCL" splits on ':' into "@dbhost", "1521" and "ORCL", and the third part is
    // the SID; fewer than three parts give "".
    if (getDBConnectionString().split(":").length >= 3) {
      return Arrays.asList(getDBConnectionString().split(":")).get(2);
    }
    return "";
  }

  @Override
  public String getDBUser() {
    return properties.getProperty("DBUser");
  }

  /**
   * Function used for testing if the RMI connection is broke or not.
   */
  @Override
  public void testPing() throws RemoteException {
  }

  @Override
  public String exportReport(Properties requestProp, String workstationCode, String pdfExportPath)
      throws Exception {
    // PDF export through ExportReport with this server's message bundle.
    return ExportReport.exportReport("pdf", requestProp, workstationCode, pdfExportPath, res);
  }

  /**
   * Exports a report.
   *
   * @param requestProp       the properties containing printing information
   * @param workstationCode   the workstation code
   * @param pdfExportPath     the path for pdf document
   * @param docuWare          true if DocuWare export is required
   * @return the pdf filename
   * @throws Exception if an error occured during export
   */
  public String exportReport(Properties requestProp, String workstationCode, String pdfExportPath,
      boolean docuWare) throws Exception {
    return ExportReport.exportReport("pdf", requestProp, workstationCode, pdfExportPath, res,
        docuWare);
  }

  /**
   * Exports a report and returns the number of pages.
   *
   * @param requestProp       the properties containing printing information
   * @param workstationCode   the workstation code
   * @param pdfExportPath     the path for pdf document
   * @param docuWare          true if DocuWare export is required
   * @return the  list containing the pdf filename and the document's number of pages
   * @throws Exception if an error occured during export
   */
  public ArrayList exportReportOnServerAndReturnPageCount(Properties requestProp,
      String workstationCode, String pdfExportPath, boolean docuWare)
      throws Exception {
    // Delegates to the overload below with export type 1.
    return exportReportOnServerAndReturnPageCount(requestProp, workstationCode, pdfExportPath, 1);
  }

  @Override
  public ArrayList exportReportOnServerAndReturnPageCount(Properties requestProp,
      String workstationCode,
      String pdfExportPath, int exportType) throws Exception {
    // The list holds the exported file name and then the page count, read back from the
    // PdfPagesExported request property after the export; a null or empty name gives an empty
    // list.
    ArrayList<Object> list = new ArrayList<Object>();
    String s =
        ExportReport.exportReport("pdf", requestProp, workstationCode, pdfExportPath, res,
            exportType);
    if (s == null || "".equals(s)) {
      return list;
    }
    list.add(s);
    list.add(Integer.valueOf(requestProp.getProperty("PdfPagesExported")));
    return list;
  }

  @Override
  public String exportReportToPostscript3(Properties requestProp, String workstationCode,
      String exportPath) throws RemoteException {
    // Export failures are logged with the target path and return null instead of throwing.
    try {
      return ExportReport.exportReport("ps3", requestProp, workstationCode, exportPath, res);
    } catch (Exception e) {
      ExceptionHandler.addToLog("Failed to export report to " + exportPath);
    }
    return null;
  }

  /**
   * Returns binary data of an .pdf file to be sent on a socket connection.
   *
   * @param filePath the path of the file
   * @return pdf binary data, one char per byte (ISO-8859-1)
   */
  @Override
  public String getReportData(String filePath) throws RemoteException {
    // ISO-8859-1 maps every byte to exactly one char, so the client can recover the bytes
    // unchanged; on a read error the data read so far is returned.
    StringBuilder s = new StringBuilder("");
    File f = new File(filePath);
    try (FileInputStream io = new FileInputStream(f)) {
      byte[] buffer = new byte[10240];
      int len = 0;
      while ((len = io.read(buffer)) != -1) {
        s.append(new String(buffer, 0, len, StandardCharsets.ISO_8859_1));
        for (int i = 0; i < buffer.length; i++) {
          buffer[i] = 0;
        }
      }
    } catch (IOException e) {
      ExceptionHandler.addToLog("Failed to send export file " + filePath);
    }
    return s.toString();
  }

  /**
   * Deletes the given file
   *
   * @param filePath the path of the file
   */
  @Override
  public void deleteFile(String filePath) throws RemoteException {
    // A failed delete is only logged; the caller is not told.
    try {
      File f = new File(filePath);
      if (!f.delete()) {
        ExceptionHandler.addToLog("Failed to delete export file " + filePath);
      }
    } catch (Exception e) {
      ExceptionHandler.addToLog("Failed to delete export file " + filePath);
    }
  }

  /**
   * Closes the given connection.
   *
   * @param conn database connection
   */
  public void closeDatabaseConnection(Connection conn) {
    // The pool key is the connection's hashCode as a string, matching the entry
    // getDatabaseConnection added; it is removed before the helper takes the connection back.
    try {
      TransactionReportServer trans = new TransactionReportServer("" + conn.hashCode(), "-");

      ConnectionPoolUtils.removeFromTransPool(trans.getConnectionHashCode());
      helper.closeConn(conn, false);
    } catch (Exception e) {
      ExceptionHandler.handleWithLogOnly(e, e.getMessage());
    }
  }

  /**
   * Gets a new connection.
   *
   * @return the new connection.
   */
  public Connection getDatabaseConnection() {

    // Passes exitIfError=true, so a missing connection string or a pool creation failure ends the
    // JVM.
    return getDatabaseConnection(true, null);

  }

  /**
   * Gets a new connection.
   *
   * @param exitIfError exit on error
   * @param report      report to export
   * @return the new connection.
   */
  public Connection getDatabaseConnection(boolean exitIfError, String report) {
    // The label properties go to helper.openCon and carry read-committed isolation, the
    // reportserver scope and the calling report, or "n/a".
    setUpConnectionPool(exitIfError);
    Connection conn = null;
    Properties label = new Properties();
    label.setProperty("TRANSACTION_ISOLATION", Integer.toString(Connection.TRANSACTION_READ_COMMITTED));
    label.setProperty("scope", "reportserver");
    label.setProperty("caller", report != null ? report : "n/a");
    // locked records whether the permit was taken, so an interrupted acquire does not release a
    // permit it never held.
    boolean locked = false;
    try {
      lock.acquire();
      locked = true;
      conn = helper.openCon(label);
      TransactionReportServer trans = new TransactionReportServer("" + conn.hashCode(), report);
      ConnectionPoolUtils.addInTransPool(trans.getConnectionHashCode(), trans);

    } catch (SQLException ex) {
      // SQL errors return null after logging and listing the opened reports, so callers must
      // handle a null connection; an interrupt also returns null with the flag restored.
      ExceptionHandler.handleWithLogOnly(ex, ex.getMessage() + SP);
      logOpenedReports();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } finally {
      if (locked) {
        lock.release();
      }
    }
    return conn;
  }

  public boolean hasSpecificFormat(String reportName) {

    // Null or blank names have no format. " Invoice.RPT " becomes "invoice", and then invoiceWidth
    // or invoiceHeight, found as in getPropertyValue, must be a positive integer; -1 for a
    // non-numeric value counts as absent.
    if (reportName == null || reportName.trim().isEmpty()) {
      return false;
    }

    String rpt = reportName.trim().toLowerCase();
    if (rpt.endsWith(".rpt")) {
      rpt = rpt.substring(0, rpt.length() - 4);
    }
    int w = getPropertyValue(rpt + "Width");
    if (w > 0) {
      return true;
    }
    int h = getPropertyValue(rpt + "Height");
    return h > 0;
  }

  /**
   * Get SQL for a given report from a report request.
   *
   * @param requestProp report request
   */

  public String getSQL(Properties requestProp) {
    // The no-argument getDatabaseConnection exits the JVM when the pool cannot be set up; a null
    // here means opening the connection failed.
    Connection conn = getDatabaseConnection();
    if (conn == null) {
      throw new NullPointerException("Cannot connect database !");
    }
    try {
      Engine engine = new Engine("java");

      String report =
          Utils.getReportPath(RptServerUtils.extractRptName(requestProp.getProperty("report")));
      if (report == null) {
        throw new NullPointerException("Report not found !");
      }
      engine.setReportFile(report);
      engine.setConnection(conn);

      ABSPropertiesChecker.setEnginePropertiesFromRequest(engine, requestProp);
      // Only the first statement's default SQL is returned, or null when there is none; errors
      // become a NullPointerException carrying the message, and the connection is closed in every
      // case.
      String[] allSQLStatements = engine.getDefaultSqlOfAllStatements(false);
      String sqlStatement = null;
      if (allSQLStatements != null && allSQLStatements.length > 0) {
        sqlStatement = allSQLStatements[0];
      }

      return sqlStatement;
    } catch (Exception re) {
      ExceptionHandler.handle(re);
      throw new NullPointerException("Cannot retrieve SQL: " + re.getMessage());
    } finally {
      closeDatabaseConnection(conn);
    }
  }

  /**
   * Returns an instance able to add, remove or notify a listener.
   *
   * @return The instance.
   */
  @Override
  public ICallbackManagerRS getCallbackManager() throws RemoteException {
    return CallbackManager.getInstance();
  }

  public void updateDBLoggingSettings() {
    // The settings are stored in the DatabaseLoggingInfoForReportServer singleton, which
    // retrieveDatabaseLoggingSettings also updates itself.
    DatabaseSettingsLoggingInfo dsli = retrieveDatabaseLoggingSettings();
    IDatabaseLoggingInfo dli = DatabaseLoggingInfoForReportServer.getInstance();
    dli.setDatabaseSettingsLoggingInfo(dsli);
  }

  public DatabaseSettingsLoggingInfo retrieveDatabaseLoggingSettings() {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    // Defaults stay when there is no connection, no row or an error; each flag is true only for
    // 'Y' ignoring case, read in column order through idx.
    DatabaseSettingsLoggingInfo dsli = new DatabaseSettingsLoggingInfo();
    try {
      conn = getDatabaseConnection(false, null);
      if (conn == null) {
        return dsli;
      } else {
        stmt =
            conn.prepareStatement(" SELECT "
                + "LOGDBSESSIONAPPSERV, "
                + "LOGDBSESSIONREPSERV, "
                + "LOGSTACKTRACEAPPSERV, "
                + "LOGSTACKTRACEREPSERV "
                + " FROM DATABASESETTINGS ");
      }
      rs = stmt.executeQuery();
      if (rs.next()) {
        int idx = 1;
        dsli.setLogDBSessionAppServer("Y".equalsIgnoreCase(rs.getString(idx++)));
        dsli.setLogDBSessionRepServer("Y".equalsIgnoreCase(rs.getString(idx++)));
        dsli.setLogStackTraceAppServer("Y".equalsIgnoreCase(rs.getString(idx++)));
        dsli.setLogStackTraceRepServer("Y".equalsIgnoreCase(rs.getString(idx++)));
        return dsli;
      }
    } catch (Exception ex) {
      ExceptionHandler.handleWithLogOnly(ex,
          "Error reading Database(Logging)Settings!");
    } finally {
      try {
        if (rs != null) {
          rs.close();
        }
        if (stmt != null) {
          stmt.close();
        }
      } catch (Exception ex) {
        ExceptionHandler.handleWithLogOnly(ex, " ");
      }
      if (conn != null) {
        closeDatabaseConnection(conn);
      }
      // Runs on the early returns too, so the singleton always gets the returned object.
      DatabaseLoggingInfoForReportServer.getInstance().setDatabaseSettingsLoggingInfo(dsli);
    }
    return dsli;
  }

  @Override
  public ReportDetails getReportDetails(String nameOfReport) {
    // Null when the report is not found. The first five characters of the returned path are
    // dropped before it is read as a File, and size and modification time come from that file.
    String pathAndName = Utils.getReportPath(nameOfReport);
    ReportDetails reportDetails = null;
    if (pathAndName != null) {
      reportDetails = new ReportDetails();

      pathAndName = pathAndName.substring(5);
      File file = new File(pathAndName);
      reportDetails.setPath(file.getParent());
      reportDetails.setReportName(file.getName());
      reportDetails.setFileSize(file.length());
      reportDetails.setLastModified(file.lastModified());
    }
    return reportDetails;
  }

  /**
   * Double-checked creation: helper is tested before and inside the flagSync lock so only one pool
   * is built. Without a connection string the JVM exits when exitIfError is set, else helper stays
   * null; a SQLException while creating the pool is logged and exits under the same flag.
   */
  private void setUpConnectionPool(boolean exitIfError) {
    // Double-check idiom for single initialization
    if (helper != null) {
      return;
    }

    synchronized (flagSync) {
      if (helper != null) {
        return;
      }
      if (getDBConnectionString().isEmpty()) {
        if (exitIfError) {
          System.exit(1);
        }
        return;
      }
      try {
        helper = new OracleUCPHelper(ExceptionHandler.getErrorLog(),
            this.getClass().getSimpleName(), properties);
      } catch (SQLException ex) {
        ExceptionHandler.handleWithLogOnly(ex, ex.getMessage() + SP);
        if (exitIfError) {
          System.exit(1);
        }
      }
    }
  }

  @Override
  public int[] getConnectionPoolInformation() {
    // Two entries, the maximum pool size and the connections in use; both 0 until the pool exists.
    int[] conns = new int[2];
    if (helper != null) {
      conns[0] = helper.getMaxNumberOfConnectionsInPool();
      conns[1] = helper.getNumberOfUsedConnections();
    }
    return conns;
  }

  @Override
  public boolean isEnterpriseModeEnabled() {
    return enterpriseModuleEnabled;
  }

  /**
   * Gets the command line parameters.
   *
   * @param args <code>String[]</code> The arguments
   */
  public static void readArgsAndInitLog(String[] args) throws Exception {
    // Only the first call parses; it resets the switches, keeps the joined argument line for the
    // log and then scans each argument.
    if (argsRead) {
      return;
    }
    argsRead = true;
    String installFolder = null;
    debugMode = false;
    startedWithGUI = true;
    firstTimeDelay = true;
    noRevision = false;
    StringBuilder commandLineArguments = new StringBuilder("");
    for (int arg = 0; arg < args.length; arg++) {
      commandLineArguments.append(args[arg] + ' ');
    }
    parameters = commandLineArguments.toString();
    boolean shouldRetrieveInstallFolder = false;
    for (int arg = 0; arg < args.length; arg++) {
      // An argument after -Install is taken as the folder but still checked as a switch: "-I d:/rs
      // -n" sets installFolder to d:/rs and turns the GUI off.
      if (shouldRetrieveInstallFolder) {
        installFolder = args[arg];
        shouldRetrieveInstallFolder = false;
      }
      if ("-Install".equalsIgnoreCase(args[arg]) || "/Install".equalsIgnoreCase(args[arg])
          || "-I".equalsIgnoreCase(args[arg]) || "/I".equalsIgnoreCase(args[arg])) {
        // -Install as the last argument shows help, which throws.
        if (args.length > arg + 1) {
          shouldRetrieveInstallFolder = true;
        } else {
          showHelpUsage();
        }
      }
      if ("-Help".equalsIgnoreCase(args[arg]) || "/Help".equalsIgnoreCase(args[arg])
          || "-H".equalsIgnoreCase(args[arg]) || "/H".equalsIgnoreCase(args[arg])) {
        showHelpUsage();
      }
      if ("-DEBUG".equalsIgnoreCase(args[arg]) || "/DEBUG".equalsIgnoreCase(args[arg])
          || "-D".equalsIgnoreCase(args[arg]) || "/D".equalsIgnoreCase(args[arg])) {
        debugMode = true;
      }
      if ("-NoGui".equalsIgnoreCase(args[arg]) || "/NoGui".equalsIgnoreCase(args[arg])
          || "-n".equalsIgnoreCase(args[arg]) || "/n".equalsIgnoreCase(args[arg])) {
        startedWithGUI = false;
      }
      if ("-NOREVISION".equalsIgnoreCase(args[arg]) || "/NOREVISION".equalsIgnoreCase(args[arg])) {
        noRevision = true;
      }
      /* fileLicenseMechanism field setting-up */
      if ("-FL".equalsIgnoreCase(args[arg]) || "/FL".equals(args[arg])) {
        fileLicenseMechanism = true;
      }

      // The text after the first ':' names the file that VersionEclipseLaunchRetrieval reads the
      // manual version from.
      if (args[arg].toLowerCase().contains("-ABSVERSION:".toLowerCase())
          || args[arg].toLowerCase().equalsIgnoreCase("/-ABSVERSION:".toLowerCase())) {
        Version.getInstance().setManualVersionArgument(new VersionEclipseLaunchRetrieval()
            .getVersionFromFile(args[arg]
                .substring(args[arg].indexOf(':') + 1, args[arg].length())));
      }
    }
    // Folders and the error log file can only be set after parsing; debug mode sets
    // ExceptionHandler working mode 0, otherwise 1.
    initWorkingFolders(installFolder);
    ExceptionHandler.setLogFileName(folders.getLogFolder(), "ReportServerErrorLog");
    ExceptionHandler.setWorkingMode(
        debugMode ? 0 : 1);
  }

  public static void initLoggerContext() {
    // Stored for the constructor's null check.
    loggerContext = initializeLoggers();
  }

  public static boolean isNoRevision() {
    return noRevision;
  }

  /**
   * Task that retrieves the information concerning logging session and stack trace for report
   * server
   */
  private class TaskUpdateDatabaseLoggingInfo extends TimerTask {

    /**
     * Every exception is caught because one escaping a TimerTask cancels its java.util.Timer,
     * which would end the periodic refresh.
     */
    @Override
    public void run() {
      try {
        updateDBLoggingSettings();
      } catch (Exception ex) {
        ExceptionHandler.handleWithLogOnly(ex, null);
      }
    }
  }

  public LicenseInfo getLatestLicense() {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    // Returns an empty LicenseInfo when there is no connection, no row or an error.
    LicenseInfo licenseInfo = new LicenseInfo();

    try {
      conn = getDatabaseConnection(false, null);
      if (conn != null) {

        // Newest license whose activation time is not in the future: rows are ordered by
        // ACTIVATIONTIMESTAMP descending and only the first is read.
        String sql = "select LI.LICENSEINFO_ID, LI.COMPRESSEDLICENSE, LI.LICENSEFILENAME\n"
            + "  from LICENSEINFO LI\n"
            + "  join LICENSEINFOEVENT LIE\n"
            + "    on LIE.LICENSEINFO_ID = LI.LICENSEINFO_ID\n"
            + " where LIE.ACTIVATIONTIMESTAMP <= sysdate\n"
            + " order by LIE.ACTIVATIONTIMESTAMP desc";

        stmt = conn.prepareStatement(sql);
        rs = stmt.executeQuery();
        if (rs.next()) {
          int index = 1;
          licenseInfo.setID(rs.getLong(index++));
          Clob clob = rs.getClob(index++);
          // The whole CLOB is read as one string, with its length cast to int.
          licenseInfo.setCompressedLicense(clob.getSubString(1L, (int) clob.length()));
          licenseInfo.setLicenseFilename(rs.getString(index++));
        }
      }
    } catch (Exception ex) {
      ExceptionHandler.handleWithLogOnly(ex, "Error reading latest license!");
    } finally {
      try {
        if (rs != null) {
          rs.close();
        }
        if (stmt != null) {
          stmt.close();
        }
      } catch (Exception ex) {
        ExceptionHandler.handleWithLogOnly(ex, "");
      }
      if (conn != null) {
        closeDatabaseConnection(conn);
      }

    }
    return licenseInfo;

  }

  public Object getGlobalSettingsValue(String globalSettingsName) {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Object globalSettingsValue = null;
    try {
      conn = getDatabaseConnection(false, null);
      if (conn == null) {
        return globalSettingsValue;
      }
      int index = 1;

      stmt = conn.prepareStatement(
          "select GS.TYPEOFVALUE from GLOBALSETTING GS where GS.NAME = ?");
      // index stays 1 and serves as both the parameter and the column position in every statement
      // here.
      stmt.setString(index, globalSettingsName);
      rs = stmt.executeQuery();

      if (!rs.next()) {
        return null;
      }

      String typeOfValue = rs.getString(index);
      String sqlStatement = "";

      if ("S".equals(typeOfValue)) {
        sqlStatement = "select GS.STRINGVALUE from GLOBALSETTING GS where GS.NAME = ?";
      } else if ("I".equals(typeOfValue) || "F".equals(typeOfValue)) {
        sqlStatement = "select GS.NUMBERVALUE from GLOBALSETTING GS where GS.NAME = ?";
      } else if ("B".equals(typeOfValue)) {
        sqlStatement = "select GS.BOOLEANVALUE from GLOBALSETTING GS where GS.NAME = ?";
      }
      // The first result set and statement are closed before the variables are reused; the finally
      // block closes the second pair.
      closeDatabaseResources(rs, stmt);

      if (sqlStatement.isEmpty()) {
        return null;
      }
      stmt = conn.prepareStatement(sqlStatement);
      stmt.setString(index, globalSettingsName);
      rs = stmt.executeQuery();
      if (rs.next()) {
        if ("S".equals(typeOfValue)) {
          globalSettingsValue = rs.getString(index);
        } else if ("I".equals(typeOfValue)) {
          globalSettingsValue = rs.getInt(index);
        } else if ("F".equals(typeOfValue)) {
          globalSettingsValue = rs.getDouble(index);
        } else if ("B".equals(typeOfValue)) {
          globalSettingsValue = "Y".equals(rs.getString(index));
        }
      }
    } catch (Exception ex) {
      ExceptionHandler.handleWithLogOnly(ex,
          ex.getMessage());
    } finally {
      closeDatabaseResources(rs, stmt);

      if (conn != null) {
        closeDatabaseConnection(conn);
      }
    }
    return globalSettingsValue;
  }

  /**
   * Closes the result set, then the statement, skipping nulls and logging instead of throwing.
   */
  private void closeDatabaseResources(ResultSet rs, Statement stmt) {
    try {
      if (rs != null) {
        rs.close();
      }
      if (stmt != null) {
        stmt.close();
      }
    } catch (Exception ex) {
      ExceptionHandler.handleWithLogOnly(ex, " ");
    }
  }

  public boolean isSnmpModuleEnabled() {
    return snmpModuleEnabled;
  }

  private void startLicenseCheckExecutorService() {
    // A single thread, so two checks never overlap.
    licenseCheckExecutorService = Executors.newSingleThreadScheduledExecutor();
    // LICENSECHECKINTERVAL is in seconds and serves as both the first delay and the period: 300
    // runs the first check after 300 s and then every 300 s.
    long licenseCheckInterval = Long
        .parseLong(getGlobalSettingsValue("LICENSECHECKINTERVAL").toString());
    licenseCheckExecutorService.scheduleAtFixedRate(new ReportServerLicenseCheckTimer(),
        licenseCheckInterval, licenseCheckInterval, TimeUnit.SECONDS);
  }

  private void stopLicenseCheckExecutorService() {
    // Counterpart of startLicenseCheckExecutorService, called from stop() only under online
    // licensing.
    ABSSystemUtils.shutdownAndAwaitTerminationExecutorService(licenseCheckExecutorService, 1000L);
  }

  private void logOpenedReports() {
    ExceptionHandler.addToLog("\nOpened reports:");
    ExceptionHandler.addToLog("==============");
    // Called after a failed connection open; only the header is written when no reports are open.
    HashMap<Integer, ArrayList<String>> openedReports =
        PrintingEngineManager.getInstance().getOpenedReports();
    if (openedReports == null || openedReports.isEmpty()) {
      return;
    }
    openedReports.forEach((k, v) -> {
      v.forEach(i -> {
        ExceptionHandler.addToLog("- " + i);
      });
    });
  }

  @Override
  public void startDiagnostics(String id, String user, long duration, boolean createHeapDump) {
    // Diagnostics get the host and RMI port from the properties; i-net logging is then raised and,
    // if requested, a heap dump named heapdump-<id>-begin.hprof goes to the log folder. Host-name
    // and file errors are only logged.
    try {
      ReportServerDiagnostics.getInstance().start(id, user, duration,
          getHostNameFromPropertiesFile(), getPortNumber(), createHeapDump);

      startPropertiesChanges();
      if (createHeapDump) {
        String fileNameHeapDumpBegin = folders.getLogFolder() + "heapdump-" + id + "-begin.hprof";
        DatabaseLoggingInfoForReportServer.getInstance().createHeapDump(fileNameHeapDumpBegin, false);
      }

      if (debugMode) {
        logger.debug("AFTER start Properties changes");
        displayReportServerConfiguration();
      }
    } catch (UnknownHostException uhe) {
      ExceptionHandler.addToLog("Could not determine the host name for report server!");
    } catch (IOException ioe) {
      ExceptionHandler.addToLog("Could not open file containing the configuration for I-NET engine!");
    }
  }

  private void startPropertiesChanges() throws IOException {
    Configuration config = null;
    Properties propertiesForDiagnostics = null;

    // Uses the ABS configuration, or creates one filled from crystalclear.properties when it does
    // not exist.
    if ((config = ConfigurationManager.getInstance().get(4, "ABS")) == null) {

      config = ConfigurationManager.getInstance().create(4, "ABS");
      try (FileInputStream inetPropertyFilename = new FileInputStream(getINETPropertyFilename())) {
        propertiesForDiagnostics = new Properties();
        propertiesForDiagnostics.load(inetPropertyFilename);
      }
    } else {
      propertiesForDiagnostics = config.getProperties();
    }

    // Each value is saved before it is overwritten, so stopPropertiesChanges can restore it.
    initialLogDriverConfiguration = (String) propertiesForDiagnostics.get(LOG_DRIVER);
    propertiesForDiagnostics.put(LOG_DRIVER, "true");

    initialLogEngineConfiguration = (String) propertiesForDiagnostics.get(LOG_ENGINE);
    propertiesForDiagnostics.put(LOG_ENGINE, "true");

    initialLogLevelsConfiguration = (String) propertiesForDiagnostics.get(LOG_LEVELS);
    // Sets every listed log category to level 4.
    propertiesForDiagnostics.put(LOG_LEVELS,
            "{\"Remotegui\":4,\"Designer\":4,\"Config\":4,\"Scheduler\":4,\"Reporting\":4,\"Statistics\":4,\"Cache\":4}");

    initialLogFileConfiguration = (String) propertiesForDiagnostics.get(LOG_FILE);
    // The log file is set only when none was configured, to cc.log in the log folder.
    if (initialLogFileConfiguration == null || initialLogFileConfiguration.isEmpty()) {
      propertiesForDiagnostics.put(LOG_FILE, getLogFolder() + "cc.log");
    }

    // The changed properties are written into the configuration, which is then made current.
    config.putAll(propertiesForDiagnostics);
    ConfigurationManager.getInstance().setCurrent(config);
  }

  @Override
  public void stopDiagnostics(String id, boolean createHeapDump) {
    try {
      // Logging is restored before the end heap dump, and ReportServerDiagnostics is stopped last,
      // even when restoring failed.
      stopPropertiesChanges();
      if (createHeapDump) {
        String fileNameHeapDumpEnd = folders.getLogFolder() + "heapdump-" + id + "-end.hprof";
        DatabaseLoggingInfoForReportServer.getInstance().createHeapDump(fileNameHeapDumpEnd, false);
      }
    } catch (IOException ioe) {
      ExceptionHandler.addToLog("Could not open file containing the configuration for I-NET engine!");
    }

    if (debugMode) {
      ExceptionHandler.addToLog("AFTER stop Properties changes");
      displayReportServerConfiguration();
    }

    ReportServerDiagnostics.getInstance().stop();
  }

  private void stopPropertiesChanges() throws IOException {
    Configuration config = null;
    Properties propertiesForDiagnostics = null;
    if ((config = ConfigurationManager.getInstance().get(4, "ABS")) == null) {
      config = ConfigurationManager.getInstance().create(4, "ABS");
      try (FileInputStream inetPropertyFilename = new FileInputStream(getINETPropertyFilename())) {
        propertiesForDiagnostics = new Properties();
        propertiesForDiagnostics.load(inetPropertyFilename);
      }
    } else {
      propertiesForDiagnostics = config.getProperties();
    }

    // Only values that were non-empty before diagnostics are written back; keys that were absent
    // keep their diagnostic values.
    if (initialLogDriverConfiguration != null && !initialLogDriverConfiguration.isEmpty()) {
      propertiesForDiagnostics.put(LOG_DRIVER, initialLogDriverConfiguration);
    }

    if (initialLogEngineConfiguration != null && !initialLogEngineConfiguration.isEmpty()) {
      propertiesForDiagnostics.put(LOG_ENGINE, initialLogEngineConfiguration);
    }

    if (initialLogLevelsConfiguration != null && !initialLogLevelsConfiguration.isEmpty()) {
      propertiesForDiagnostics.put(LOG_LEVELS, initialLogLevelsConfiguration);
    }

    if (initialLogFileConfiguration != null && !initialLogFileConfiguration.isEmpty()) {
      propertiesForDiagnostics.put(LOG_FILE, initialLogFileConfiguration);
    }

    config.putAll(propertiesForDiagnostics);
    ConfigurationManager.getInstance().setCurrent(config);
  }

  public void displayReportServerConfiguration() {
    // Logs every key=value of the ABS configuration, which has to exist.
    Configuration configuration =
        ConfigurationManager.getInstance().get(4, "ABS");

    Properties propertiesConfiguration = configuration.getProperties();
    Set<Object> keySet = propertiesConfiguration.keySet();
    keySet.forEach(key -> {
      ExceptionHandler.addToLog(key + "=" + propertiesConfiguration.get(key));
    });
  }

  @Override
  public String getLogFolder() {
    return ABSFolders.getInstance().getLogFolder();
  }

  /**
   * Sends on the socket connection the desired file of the log folder.
   *
   * @param fileName The file
   * @return The proxy
   */
  @Override
  public RemoteInputStream getFile(String fileName) throws Exception {

    // Names outside the log folder are refused.
    if (!isInLogFolder(fileName)) {
      throw new IOException("Not in the log folder: " + fileName);
    }
    RemoteInputStreamServer istream = null;
    RemoteInputStream result = null;
    try {
      istream = new GZIPRemoteInputStream(new BufferedInputStream(new FileInputStream(fileName)));

      // After a successful export the remote side owns the stream, so istream is nulled to keep
      // the finally block from closing it; if export throws, finally closes it.
      result = istream.export();
      istream = null;
      return result;
    } finally {
      if (istream != null) {
        istream.close();
      }
    }
  }

  /**
   * Removes the given file of the log folder.
   *
   * @param fileName The fileName
   * @return if the operation succeeded
   */
  @Override
  public boolean removeFile(String fileName) throws RemoteException {
    // Refuses names outside the log folder; a file that does not exist counts as removed, and only
    // a failed delete returns false.
    if (!isInLogFolder(fileName)) {
      return false;
    }
    Path file = Paths.get(fileName);
    if (file.toFile().exists()) {
      try {
        Files.delete(file);
      } catch (IOException ie) {
        return false;
      }
    }
    return true;
  }

  /** Remote file access stays in the log folder, where diagnostics write their archives and heap dumps. */
  private boolean isInLogFolder(String fileName) {
    return Paths.get(fileName).toAbsolutePath().normalize().startsWith(Paths.get(getLogFolder()).toAbsolutePath().normalize());
  }

  public ProxyReportServerUI getReportServerUI() {
    return reportServerUI;
  }

  public void setReportServerUI(ProxyReportServerUI reportServerUI) {
    this.reportServerUI = reportServerUI;
  }

  public void displayConnectionPoolMaxSize() {
    try {
      // Errors are logged at debug level only.
      helper.displayConnectionPoolInfo();
    } catch (SQLException e) {
      logger.debug("Error on displayConnectionPoolMaxSize() {}", e.getMessage());
    }
  }

  /**
   * Copies the export fonts from the installation folder into FontPath when they are missing there.
   */
  public void checkFontsForExportReport() {
    // Does nothing without FontPath in the current configuration. Both fonts must exist in the
    // install folder's fonts directory, and each one missing from FontPath is copied there with
    // its attributes; any IOException is logged at debug level and the operating system fonts are
    // used instead.
    Configuration config = ConfigurationManager.getInstance().getCurrent();
    String fontsPath = (String) config.getProperties().get(FONT_PATH_PROPERTY_NAME);
    if (ABSStringUtils.isEmpty(fontsPath)) {
      return;
    }

    try {
      ABSFileUtils.checkFolderExists(fontsPath);
      if (!ABSFileUtils.fileExist(ABSFolders.getInstance().getInstallDir() + "fonts" + File.separator, FONT_ARIAL)){
        throw new IOException("    Path " + ABSFolders.getInstance().getInstallDir() + "fonts" + File.separator + FONT_ARIAL + " does not exist");
      }
      if (!ABSFileUtils.fileExist(ABSFolders.getInstance().getInstallDir() + "fonts" + File.separator, FONT_3_OF_9)) {
        throw new IOException("   Path " + ABSFolders.getInstance().getInstallDir() + "fonts" + File.separator + FONT_3_OF_9 + " does not exist");
      }
      if (!ABSFileUtils.fileExist(fontsPath, FONT_ARIAL)){
        Files.copy(Paths.get(ABSFolders.getInstance().getInstallDir() + "fonts" + File.separator + FONT_ARIAL), Paths.get(fontsPath + File.separator + FONT_ARIAL), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
      }
      if (!ABSFileUtils.fileExist(fontsPath, FONT_3_OF_9)){
        Files.copy(Paths.get(ABSFolders.getInstance().getInstallDir() + "fonts" + File.separator + FONT_3_OF_9), Paths.get(fontsPath + File.separator + FONT_3_OF_9), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
      }

    } catch (IOException ioe) {
      logger.debug("***Error when loading fonts: {}. \nFonts used for export will be loaded by operation system fonts", ioe.getMessage());
    }
  }


  public static LoggerContext initializeLoggers() {
    // The system properties are set before the log4j2.xml from the config folder is loaded.
    System.setProperty("log4j2.AppLogFilename", "ReportServerRollingFile.log");
    System.setProperty("log4j2.LogDir", ABSFolders.getInstance().getLog4j2LogFolder());
    return LoggerConfiguration.initLogger(
        ABSFolders.getInstance().getLog4j2ConfigFolder() + "log4j2.xml");
  }

  /**
   * Starts the monitoring threads.
   */
  private static void startThreads() {
    // Started in the same order that stopThreads stops them.
    memoryReportServerInspector.startMonitoring();
    propertiesChangeReportServerInspector.startMonitoring();
    transactionsInUseInspector.startMonitoring();
  }

  private static void stopThreads() {
    memoryReportServerInspector.stopMonitoring();
    propertiesChangeReportServerInspector.stopMonitoring();
    transactionsInUseInspector.stopMonitoring();
  }

  public IAbsConnectionHelper getHelper() {
    // The pool helper, or null when no pool has been created.
    return helper;
  }
}
