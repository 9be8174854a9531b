/*
 * Periodically reloads the INET configuration and writes it to the debug log. startMonitoring
 * schedules refresh on a single thread named PropertiesChangeInspector 10 seconds after start and
 * every 120 seconds after that, and stopMonitoring shuts down that executor. refresh does nothing
 * while MainReportServer reports no database connection, or when ConfigurationManager returns no
 * configuration for 4 and ABS.
 */
package obvatia.reportserver;

import obvatia.util.ABSSystemUtils;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;

import java.io.IOException;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PropertiesChangeReportServerInspector {

	protected final Logger logger = LogManager.getLogger();
	private ScheduledExecutorService propertiesReloaderService;

	public void startMonitoring() {
		propertiesReloaderService = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r);
			t.setName("PropertiesChangeInspector");
			return t;
		});
		propertiesReloaderService.scheduleAtFixedRate(() -> {
			refresh();
		}, 10l,120l, TimeUnit.SECONDS);
	}
	
	public void stopMonitoring() {
		ABSSystemUtils.shutdownAndAwaitTerminationExecutorService(propertiesReloaderService, 1000);
	}

	public void refresh() {
		// Only an IOException is caught, and it is logged at debug level. By
		// ScheduledExecutorService rules, any other exception that escapes refresh ends the
		// periodic runs.
		try {
			// A false result skips the reload until the next scheduled run.
			if (! MainReportServer.getInstance().isDBConnectionEstablished(true)) {
				return;
			}
			MainReportServer.getInstance().loadINETProperties();
			
			Configuration configuration = ConfigurationManager.getInstance().get(4, "ABS");
			if (configuration == null) {
				return;
			}
			Properties propertiesConfiguration = configuration.getProperties();
			Set<Object> keySet = propertiesConfiguration.keySet();
			logger.debug("\n------displayReportServerConfiguration-------" );
			// Each configuration entry is logged as key=value.
			keySet.forEach((key) -> { logger.debug( "{}={}", key, propertiesConfiguration.get( key )); }); 
			
		} catch (IOException e) {
			logger.debug("Cannot re-load INETProperties: {}", e.getMessage());
		}
	}
}
