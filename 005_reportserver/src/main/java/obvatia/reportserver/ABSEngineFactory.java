package obvatia.reportserver;

import obvatia.dal.ConnectionPoolUtils;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.util.ABSStringUtils;

import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.cache.EngineFactoryImpl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Class ABSEngineFactory.
 * This class is new engine factory for main and sub reports. It sets properties and connections for engine and subreports
 */
public class ABSEngineFactory extends EngineFactoryImpl {

	
	/** The logger. */
	private static final Logger logger = LogManager.getLogger();
	
	private ProxyReportServerUI reportServerUI;
	
	public ProxyReportServerUI getReportServerUI() {
		return reportServerUI;
	}

	public void setReportServerUI(ProxyReportServerUI reportServerUI) {
		this.reportServerUI = reportServerUI;
	}

	/**
	 * Creates open report engine and database connection from the connection pool for it.
	 *
	 * @param requestProp the request prop with all request parameters.
	 * @return the engine
	 * @throws ReportException the report exception
	 */
	@Override
	public Engine createEngine(Properties requestProp) throws ReportException {
		
		Connection[] connSubs = null;
		Connection conn = null;
		Engine engine = null;
		
		// The whole setup runs while holding a lock on the class, so engines are created one at a
		// time across all threads.
		synchronized (ABSEngineFactory.class) {
			
			ABSEngineListener engineListener = new ABSEngineListener();
			List<ABSEngineListener> engineListenersForSubReports = new ArrayList<ABSEngineListener>();
			try {			

				String report = RptServerUtils.extractRptName(requestProp.getProperty("report"));
				report = Utils.getReportPath(report);
				// A missing report surfaces as a RuntimeException, which sends it through the
				// cleanup path below and is then rethrown to the caller.
				if (report == null) {
					throw new NullPointerException("Report not found !");
				}
				
				// The resolved path overwrites the raw request value before super.createEngine
				// reads requestProp.
				requestProp.put("report", report);
	
				engine = super.createEngine(requestProp);
								
				conn = MainReportServer.getInstance().getDatabaseConnection(true, report);
				if (conn == null) {
					throw new NullPointerException("Cannot connect database !");
				}
				
				String openByUser = " User: " + requestProp.getProperty("dbsysusername") + "  at: " + ABSStringUtils.getCurrentDateTimeToString();
				PrintingEngineManager.getInstance().addToOpenedReports(engine.hashCode(), report + openByUser );

				//add engine finish listener
				engine.addFinishListener(engineListener);
				
				//set connection to the engine 
			    engine.setConnection(conn);
			    // After this call the engine owns the connection and closes it when it finishes.
			    // The error path below closes it explicitly, because a failed engine is never run.
			    engine.setConnectionCloseOnFinishing(true);
			    
			    //load all properties cached at this time 
			    MainReportServer.getInstance().loadProperties();
			    
			    //pass all properties from request to this new and opened engine
			    ABSPropertiesChecker.setEnginePropertiesFromRequest(engine, requestProp);
			    
			    //Update all subreports if have one or more
				int subReportCount = engine.getSubReportCount();			
				
				if( subReportCount > 0) {							
					// Slots stay null until each subreport gets its connection, and the cleanup
					// paths skip null entries. This means a failure partway through closes only
					// the connections that were actually opened.
					connSubs = new Connection[subReportCount];
					for (int i = 0; i < subReportCount; i++) {		
						Engine subEngine = engine.getSubReport(i);
						Connection subReportConn = MainReportServer.getInstance().getDatabaseConnection(true, 
								subEngine.getReportTitle() != null ? subEngine.getReportTitle() : subEngine.getReportFile().getPath());
						
						if (subReportConn == null) {
							throw new NullPointerException(i + " Cannot connect database! \n Check DB connection parameters and/or DBMaxNumberofSessions setting.");
						}
						connSubs[i] = subReportConn;
						PrintingEngineManager.getInstance().addToOpenedReports(engine.hashCode(), subEngine.getReportTitle() + " -- subreport");				
						ABSEngineListener engineListenerForSubreport = new ABSEngineListener();
						// The listener for each subreport sits at that subreport's index, so
						// cleanupABSEngineListenerObjects can pair them by position.
						engineListenersForSubReports.add(i, engineListenerForSubreport);
						subEngine.addFinishListener(engineListenerForSubreport);
						//set connection to the engine 
						subEngine.setConnection(subReportConn);
						subEngine.setConnectionCloseOnFinishing(true);
						
						//enable bind variables usage
						ABSPropertiesChecker.enableBindVariablesUsage(subEngine);
						
						//update connection info
						ABSPropertiesChecker.updateConnectionInfo(subEngine, requestProp);
								
					}
				} 			
				
			} catch(RuntimeException | ReportException ex) {
				try {
					//clear all subreport connections
					if (connSubs != null && connSubs.length > 0) {
						for (int i = 0; i < connSubs.length; i++) {
							if (connSubs[i] != null) {
								MainReportServer.getInstance().closeDatabaseConnection(connSubs[i]);
							}
						}
					}
					// Listener and opened-report cleanup runs only when the main connection was
					// obtained. A failure before that point leaves the engine's listener
					// registration untouched.
					if (conn != null) {
						// Clean up code to prevent mem leaks...
						if (engine != null) {
							cleanupABSEngineListenerObjects(engine, engineListener, engineListenersForSubReports);
							PrintingEngineManager.getInstance().removeFromOpenedReports(engine.hashCode());
						}
	
						MainReportServer.getInstance().closeDatabaseConnection(conn);
					}
				} catch(Exception e) {
					logger.error("", e);
				}
				//re-throw the same exception after clean up, to pass the status to the upper level
				throw ex; 
			} finally {
				// This runs on success as well as on failure: connections are taken out of the
				// transaction pool here. The listeners and the opened-report entry of an engine
				// that is returned stay until it finishes; the catch above removes them on failure.
				if (connSubs != null) {
					for (Connection con : connSubs) {
						if (con != null) {
							ConnectionPoolUtils.removeFromTransPool(con.hashCode()+"");
						}
					}
				}
				if (conn != null) {
					ConnectionPoolUtils.removeFromTransPool(conn.hashCode()+"");
				}
			}
		}
		return engine;
	}


	/**
	 * Removes the finish listeners from the engine and from its subreports
	 *
	 * @param engine the engine
	 * @param engineListener the first engine listener
	 * @param engineListenersForSubReports the engine listeners for sub reports
	 * @throws ReportException the report exception
	 */
	private static void cleanupABSEngineListenerObjects(Engine engine, ABSEngineListener engineListener,
			List<ABSEngineListener> engineListenersForSubReports) throws ReportException {
		int subReportCount = engine.getSubReportCount();
				
		//remove finish listeners for subreports that got one
		if( subReportCount > 0) {					
			// The size bound stops the loop at the subreports that received a listener before a
			// failure, so get(i) never runs past the list.
			for (int i = 0; i < subReportCount && i < engineListenersForSubReports.size(); i++) {		
				Engine subEngine = engine.getSubReport(i);
				subEngine.removeFinishListener(engineListenersForSubReports.get(i));
			}
		} 
		
		//remove finish listener for engine
		engine.removeFinishListener(engineListener);
	}
}
