package obvatia.mobile.firebase.servlet;

import obvatia.bl.session.UserSession;
import obvatia.mobile.firebase.controller.FirebaseController;
import obvatia.mobile.firebase.controller.HelperService;
import obvatia.mobile.firebase.model.ServletInitParams;
import obvatia.util.ExceptionHandler;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Loaded when the web app starts: takes the settings from its init parameters and runs the
 * push-notification sync every runtimeInterval milliseconds, each run with a new session.
 */
public class MainServlet extends HttpServlet {
  private static final long serialVersionUID = 1L;
  private static final Logger logger = LogManager.getLogger();
  /**
   * Volatile so that a session set or cleared on one thread is seen on the others.
   */
  private static volatile UserSession userSession;
  private transient ScheduledExecutorService scheduler;

  @Override
  public void init() throws ServletException {
    // Filled before FirebaseController is first loaded, which reads firebaseURL once.
    ServletInitParams params = ServletInitParams.getInstance();
    params.setNsServer(getInitParameter("nsServer"));
    params.setNsPort(getInitParameter("nsPort"));
    params.setStationNumber(getInitParameter("stationNumber"));
    params.setDbLogging(Boolean.parseBoolean(getInitParameter("dbLogging")));
    params.setInitialContextFactory(getInitParameter("initialContextFactory"));
    params.setUrlProvider(getInitParameter("urlProvider"));
    params.setNoRevision(getInitParameter("noRevision"));
    params.setDebugMode(getInitParameter("debugMode"));
    params.setUserName(getInitParameter("userName"));
    params.setPassword(getInitParameter("password"));
    // A number of milliseconds as text, parsed below.
    params.setRuntimeInterval(getInitParameter("runtimeInterval"));
    params.setFirebaseURL(getInitParameter("firebaseURL"));

    // Read in each run: a missing file fails that run only, and the first run after it appears sends.
    Path serviceAccountFile = Path.of(getInitParameter("serviceAccountFile"));
    // Long.parseLong throws on a missing or non-numeric value. The interval must also be positive,
    // or scheduleWithFixedDelay throws.
    long interval = Long.parseLong(params.getRuntimeInterval());
    // One thread, so runs never overlap. The delay counts from the end of one run to the start of
    // the next.
    scheduler = Executors.newSingleThreadScheduledExecutor();
    scheduler.scheduleWithFixedDelay(() -> {
      try {
        // Each run logs in with a new random session UUID.
        new FirebaseController(UUID.randomUUID().toString(), Files.readString(serviceAccountFile)).run();
      } catch (IOException e) {
        ExceptionHandler.handleWithLogOnly(e, "Firebase Web Service Synchronization: Cannot read the service-account file " + serviceAccountFile);
      }
    }, 0, interval, TimeUnit.MILLISECONDS);
    logger.info("Firebase Web Service Synchronization: runs every {} ms", interval);
  }

  @Override
  public void destroy() {
    // Interrupts a sync that is still running and drops the ones not yet started.
    scheduler.shutdownNow();
  }

  /**
   * Logs in to the application server with a new session of the given UUID.
   */
  public static UserSession getUserSession(String sessionUUID) throws Exception {
    return HelperService.loginAndGetSession(sessionUUID);
  }

  public static void setUserSession(UserSession session) {
    userSession = session;
  }

  public static void destroyUserSession() {
    userSession = null;
  }
}
