/*
 * Desktop client for a running report server. The constructor reads install-folder arguments, sets
 * up folders, the error log, look and feel and a splash screen, loads ReportServer.properties from
 * the config folder, shows the main frame and calls connect. connect reloads the properties, reads
 * Delay, builds the RMI lookup URL and starts a ThreadConnect. That thread retries obtaining the
 * server manager until it succeeds, runs out of attempts, passes the delay deadline or is
 * cancelled, and on all but cancellation reports the outcome through connectFinished. The fields
 * cancelled, props, delaySeconds, strLookup and serverManager are shared between the UI thread and
 * that connect thread.
 */
package obvatia.reportserver;

import obvatia.reportserver.callback.CallbackThread;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSFolders;
import obvatia.util.ExceptionHandler;
import obvatia.util.ReportServerPropertiesImpl;
import obvatia.util.StartScreen;

import java.awt.Cursor;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.swing.UIManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MainUI {

	private static String propertyFileName = "ReportServer.properties";
	/**
	 * Serves as the divisor for the number of attempts and as the pause between attempts: 2*10
	 * sleeps of 500 ms give 10 seconds.
	 */
	private static final int SECONDS_TO_WAIT = 10;
	/**
	 * Set by the constructor and returned by getInstance; it is null until a MainUI has been
	 * constructed.
	 */
	private static MainUI thisObj;
	private static FrameReportServer frameServer = null;
	private static Logger logger = LogManager.getLogger();
	private ResourceBundle res;
	private ABSFolders folders = new ABSFolders();
	private IReportServerMgr serverManager = null;
	private ProxyReportServerUI serverUI;
	
	/**
	 * Starts true. connect clears it just before starting the thread, and cancel sets it again. It
	 * is volatile because the connect thread polls it while the UI thread writes it.
	 */
	private volatile boolean cancelled 	= true;
	private String strLookup;
	private int delaySeconds;
	/**
	 * Loaded in the constructor, cleared and reloaded by every connect, and read by
	 * connectFinished.
	 */
	Properties props = null;
	
	/**
	 * Starts the server UI application
	 * @param args arguments
	 */
	public MainUI(String[] args) {
		thisObj = this;
		String installFolder = null;
		StartScreen splashScreen = null;
		FileInputStream fis = null;
		try {
			// Initializing variables
			ReportServerPropertiesImpl.getInstance();
			
			if (args != null) {
			
				for (int i=0; i < args.length; i++) {
					
					// -Install, /Install, -I and /I, in any case, take the next argument as the
					// install folder, and ++i skips that value; if several are given, the last
					// wins. Without a value, showHelpUsage throws, and the catch below reports it.
					if ("-Install".equalsIgnoreCase(args[i]) ||
						"/Install".equalsIgnoreCase(args[i]) ||
						"-I".equalsIgnoreCase(args[i]) ||
						"/I".equalsIgnoreCase(args[i])) {
						if (args.length > (i + 1)) {
							installFolder = args[++i];
						} else {
							// Help usage
							showHelpUsage();
						}
					}
				}
			}
			
			// Folders
			initWorkingFolders(installFolder);
			// Runs after initWorkingFolders because it needs the log folder that
			// initWorkingFolders resolves.
			ExceptionHandler.setLogFileName(folders.getLogFolder(),"ReportServerGUIErrorLog");

			// Looks and feel
			initUI();
			
			// Splash screen
			splashScreen = new StartScreen();
			splashScreen.setVisible(true);
			splashScreen.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			
			// Parent forms
			ExceptionHandler.setParentFrame(splashScreen);
	        
	        // Reading Properties
	        fis = new FileInputStream(getPropertyFileName());
	        props = new Properties();
			props.load(fis);
	        
	        // Creating main form
			frameServer = new FrameReportServer(this,MainReportServer.getReportServerVersion());
			serverUI = new ProxyReportServerUI(frameServer);
			frameServer.setVisible(true);
			ExceptionHandler.setParentFrame(frameServer);

			splashScreen.setVisible(false);
			// connect returns as soon as its thread starts, so the constructor does not wait for
			// the server.
			connect();
		}
		catch(Exception ex) {
			ExceptionHandler.handle(ex);
		}
		finally {
			try {
				if (fis != null) fis.close();
			} catch (IOException e) {
				logger.error("", e);
			}
		}
	}
	
	/**
	 * Called by ThreadConnect at the end of its run, on that thread. When connected and
	 * getServerState returns 2, it sets the window title from host, port and database details.
	 */
	public void connectFinished(boolean connected) {
		if(connected) {
			serverUI.showState(6);
			try {
				if(serverManager != null && serverManager.getServerState() == 2) {
					String host = props.getProperty("NSReportServerHost","localhost").trim();
					// The host value is trimmed, so a blank NSReportServerHost becomes empty and
					// is replaced by the local host name.
					if (host == null || host.length() == 0)
						host = InetAddress.getLocalHost().getHostName();
					int portNumber = MainReportServer.DEFAULT_REPORT_SERVER_PORT;
					// A non-numeric port such as abc is reported, and the default port stays in
					// use for the title.
					try {
						portNumber = Integer.parseInt(props.getProperty("NSReportServerRMIPort", String.valueOf(MainReportServer.DEFAULT_REPORT_SERVER_PORT)));
					}
					catch(NumberFormatException ex) {
						ExceptionHandler.handle(ex);
					}
					serverUI.setTitle(host, portNumber, serverManager.getDBSID(), serverManager.getDBUser() );
				}
			} catch (Exception ex) {
				ExceptionHandler.handle(ex);
			}
		}
		else {
			serverUI.addMessage("Report Server does not respond. Check for errors.");
			serverUI.showState(5);
		}
	}
	
	class ThreadConnect extends Thread {
		
		int maxAttempts = 1;
		boolean connected = false;

		public ThreadConnect() {
			super();
			if(delaySeconds == 0) {
				maxAttempts = 1;
			}
			else {
				// Example: delaySeconds 25 gives 25/10+1 = 3 attempts; any delay from 1 to 9 still
				// gives 1 attempt.
				maxAttempts = ( delaySeconds / SECONDS_TO_WAIT ) + 1;
			}
			System.out.println("attempts to connect to server "+maxAttempts+" delaySeconds="+delaySeconds);
		}
		
		public void run() {
			
			Calendar cal = ABSCalendar.getInstance();
			// Deadline for retries: now plus delaySeconds.
			cal.add(Calendar.SECOND, delaySeconds);
			Date timeEnd = cal.getTime();
			System.out.println("");
			
			for(int attempt=0 ; !connected && attempt<maxAttempts; ) {
				connected = false;
				Date timeNow = new Date();
				// The first attempt always runs. Later attempts run only while the deadline has
				// not passed; otherwise the loop ends.
				if(!timeNow.after(timeEnd) || attempt==0) {
					attempt++;
						
					try {
						// getReportServerManager looks the server up only while serverManager is
						// null; once it succeeds, the frame is asked to show the server state.
						getReportServerManager();
						frameServer.showServerState();
						connected = true;
					} catch (NamingException | RemoteException | MalformedURLException | NotBoundException e) {
						logger.error("", e);
					}
					catch (Exception ex) {
						logger.error("", ex);
						ExceptionHandler.handle(ex);
					}
					

					// No pause follows the last attempt.
					if(!connected && attempt < maxAttempts) {
						try {
							serverUI.addMessage("Report Server does not(yet) respond, Automatic Retry");
							// 20 sleeps of 500 ms, with cancelled checked before and after each
							// one, so cancel takes effect within half a second. Returning here
							// skips connectFinished.
							for(int s=0; s<(2*SECONDS_TO_WAIT); s++) {
								if(cancelled) {
									serverUI.addMessage("Retry cancelled");
									serverUI.showState(5);
									return;
								}
								Thread.sleep(500);
								if(cancelled) {
									serverUI.addMessage("Retry cancelled");
									serverUI.showState(5);
									return;
								}
							}
						}
						catch (InterruptedException ie) {
							logger.error(ie);
							// Restores the interrupt flag that Thread.sleep cleared.
							Thread.currentThread().interrupt();
						}
						catch(RuntimeException re) {
							logger.error(re);
						}
					}
					
				}
				else
					break;
			}
			connectFinished(connected);
		}
	}
	
	/**
	 * Re-reads the file on each call, so edits made since startup take effect. A missing file or a
	 * non-numeric Delay reports the error, sets cancelled and state 5, and starts no thread.
	 */
	public void connect() {
		try (FileInputStream fis = new FileInputStream(getPropertyFileName())) {
			props.clear(); // reload properties: maybe they were changed by the User
			props.load( fis );
			delaySeconds = Integer.parseInt(props.getProperty( "Delay", "0"));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cancelled = true;
			serverUI.showState(5);
			return;
		}

		// Computed before the thread starts, because initializeReportServerManager reads
		// strLookup.
		strLookup = getLookupReportServer(props);
		
		cancelled = false;
		serverUI.showState(4);
		ThreadConnect thread = new ThreadConnect();
		thread.start();
	}
	
	public void cancel() {
		cancelled = true;
	}

	/**
	 * Without the java.naming.factory.initial system property, the manager comes from an RMI
	 * registry lookup of strLookup; otherwise it comes from a JNDI lookup of ReportServer. Either
	 * way, the frame then receives it, and a CallbackThread keyed by the current time in
	 * milliseconds is started.
	 */
	private void initializeReportServerManager()
			throws NotBoundException, MalformedURLException, RemoteException, NamingException {
		// creating RMI connection
		if(System.getProperty("java.naming.factory.initial") == null) {
			System.out.println("attempt to connect to "+strLookup);
	        serverManager = (IReportServerMgr) Naming.lookup( strLookup );
		}
		else {
			System.out.println("attempt to find ReportServer via JNDI");
			// JNDI approach to RMI
			javax.naming.Context ctx = new InitialContext(null);
	        serverManager = (IReportServerMgr) ctx.lookup("ReportServer");
		}
        System.out.println("serverManager="+serverManager);
        
        // setting server manager at main form
        frameServer.setServerManager(serverManager);
        
        // setting callback reference
       	String callBackObjectReportServerIdentifier = ""+System.currentTimeMillis();
		CallbackThread callbackThreadReportServer = new CallbackThread(callBackObjectReportServerIdentifier,
				frameServer);
		callbackThreadReportServer.start(); // RMI callback Start thread for server.
	}
	
	/**
	 * Because getReportServerManager looks up only when serverManager is null, setting a non-null
	 * manager here makes later calls skip the lookup.
	 */
	public void setReportServerManager(IReportServerMgr aReportServerManager) {
		this.serverManager = aReportServerManager;
        frameServer.setServerManager(serverManager);
	}
	
	public IReportServerMgr getReportServerManager() 
			throws RemoteException, NamingException, NotBoundException, MalformedURLException {
		if(this.serverManager == null) {
			initializeReportServerManager();
		}
		return serverManager;
	}

	private void initUI() throws Exception {
		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	}
	
	private void initWorkingFolders(String installFolder) throws Exception{
		// Default settings are applied first, and an install folder given on the command line then
		// overrides them.
		folders.initFolderSettings();
		if(installFolder != null)
			folders.initFolderSettings(installFolder);
	}
	
	private String getPropertyFileName() {
		return folders.getConfigFolder() + propertyFileName;
	}

	private void showHelpUsage() {
		
		// The resource bundle is loaded lazily on first use.
		if(res == null) {
			res = ResourceBundle.getBundle( "FrameReportServer_Res" );
		}
		String usage = res.getString("msgHelp0")+": java obvatia.reportserver.Main <"+res.getString("msgHelp1")+">\n"+
				"-i or -Install."+res.getString("msgHelp2")+" -I /k:/abss/reportserver/lib -install "+res.getString("msgHelp3")+"\n"+
				"-h or -Help -"+res.getString("msgHelp4");
		
		System.out.println(usage);
		
		// Aborts startup; the constructor's catch reports this exception.
		throw new RuntimeException("FORCED QUIT OF APPLICATION");
	}
		
	public static MainUI getInstance() {
		return thisObj;
	}
	
	/**
	 * Gets the look up url for the report server object
	 * @param props Properties structure
	 * @return url for the report server object
	 */
	public String getLookupReportServer(Properties props) {
		String host=props.getProperty("NSReportServerHost") == null ? "localhost" : props.getProperty("NSReportServerHost");

		String strLookup = "rmi://"+host+":"+props.getProperty("NSReportServerRMIPort", String.valueOf(MainReportServer.DEFAULT_REPORT_SERVER_PORT))+"/ReportServerManager";
        
		return strLookup;		
	}

	/**
	 * Reads the properties file and returns the value for the NSReportServerHost property
	 * together with the port number NSReportServerRMIPort
	 * @return Hostname:port
	 * @throws Exception
	 */
	public String getReportServerName() throws Exception{
		String  host = null;
		// Reads the file into a local Properties instance, independent of the props field, so it
		// always reflects the current file. It throws if the file cannot be read; for example, a
		// file without a host and with port 2000 yields localhost:2000.
		try (FileInputStream fis = new FileInputStream( getPropertyFileName() )) {
			Properties props = new Properties();
			props.load( fis );
			host=props.getProperty("NSReportServerHost") == null ? "localhost" : props.getProperty("NSReportServerHost");
			host=host+":"+props.getProperty("NSReportServerRMIPort", String.valueOf(MainReportServer.DEFAULT_REPORT_SERVER_PORT));
		}
		
		return host;		
	}

	
	public static void main(String[] args) {
		// Sets the same sort option as Main before any UI code runs.
		System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
		new MainUI(args);
	}

}
