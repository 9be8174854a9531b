/*
 * Logs the transaction pool of ConnectionPoolUtils at debug level on a dedicated thread: first its
 * size, then each entry's toString, once a minute and first after one minute.
 */
package obvatia.reportserver;

import obvatia.dal.ConnectionPoolUtils;
import obvatia.util.ABSSystemUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logs the connections in use every minute.
 */
public class TransactionsInUseInspector {

  private final Logger logger = LogManager.getLogger();
  private ScheduledExecutorService executorService;

  /**
   * Each call creates a new executor and overwrites the field, so stopMonitoring reaches only the
   * latest one; call this once per stop.
   */
  public void startMonitoring() {
    executorService = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r);
      t.setName("TransactionsInUseInspector");
      // Daemon, so the inspector never keeps the JVM alive.
      t.setDaemon(true);
      return t;
    });
    executorService.scheduleAtFixedRate(this::refresh, 60L, 60L, TimeUnit.SECONDS);
  }

  public void stopMonitoring() {
    // Waits up to one second for a running refresh; before startMonitoring the field is null and
    // this does nothing.
    ABSSystemUtils.shutdownAndAwaitTerminationExecutorService(executorService, 1000);
  }

  public void refresh() {
    logger.debug("Connections in use: {}", ConnectionPoolUtils.getTransPool().size());
    ConnectionPoolUtils.getTransPool().values().forEach(t -> logger.debug("  {}", t));
  }
}
