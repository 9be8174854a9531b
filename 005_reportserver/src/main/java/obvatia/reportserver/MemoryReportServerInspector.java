/*
 * Logs heap figures at debug level on a schedule. startMonitoring creates a single-thread
 * scheduler named MemoryInspector that calls refresh 5 seconds after start and every 30 seconds
 * after that. stopMonitoring shuts down the executor that startMonitoring created, passing 1000 to
 * ABSSystemUtils.
 */
package obvatia.reportserver;

import obvatia.util.ABSSystemUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MemoryReportServerInspector {

	private final Logger logger = LogManager.getLogger();
	private ScheduledExecutorService sampleMemoryExecutorService;

	public void startMonitoring() {
		sampleMemoryExecutorService = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r);
			t.setName("MemoryInspector");
			return t;
		});
		sampleMemoryExecutorService.scheduleAtFixedRate(() -> {
			refresh();
		}, 5l,30l, TimeUnit.SECONDS);
	}

	public void stopMonitoring() {
		ABSSystemUtils.shutdownAndAwaitTerminationExecutorService(sampleMemoryExecutorService,1000);
	}

	public void refresh() {
		// Counts the heap still obtainable: the unused part of the current heap plus the room left
		// to grow to the maximum. For example, free 100 MB, max 1024 MB and total 512 MB give 612
		// MB.
		long freeMemory = (Runtime.getRuntime().freeMemory() + Runtime.getRuntime().maxMemory()
				- Runtime.getRuntime().totalMemory()) / 1024 / 1024;
		logger.debug(" Free memory: {} MB",  freeMemory);
		logger.debug(" total memory: {} MB", Runtime.getRuntime().totalMemory() / 1024 / 1024);
		logger.debug(" max memory: {} MB", Runtime.getRuntime().maxMemory() / 1024 / 1024);
		logger.debug(" \n");
	}
	
}
