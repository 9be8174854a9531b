package obvatia.mobile.firebase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.bl.session.UserSession;
import obvatia.dto.DTOFirebaseToken;
import obvatia.dto.FirebaseInfoDTO;
import obvatia.mobile.firebase.controller.FirebaseController;
import obvatia.mobile.firebase.model.ServletInitParams;
import obvatia.mobile.firebase.servlet.MainServlet;
import obvatia.proxy.IFirebaseAppServer;
import obvatia.proxy.IWebservicesMgrForMobileServices;
import obvatia.util.ExceptionHandler;

import com.sun.net.httpserver.HttpServer;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The push-notification sync against a fake application server (RMI) and a fake push provider (HTTP). */
class FirebaseSyncTest {
  static final List<String> messages = new CopyOnWriteArrayList<>();
  static final AppServer app = new AppServer();
  static HttpServer provider;
  static Registry registry;
  static int registryPort;
  static String json;

  static class AppServer implements IFirebaseAppServer, IWebservicesMgrForMobileServices {
    final Map<Long, String> pending = new ConcurrentSkipListMap<>();
    final List<String> calls = new CopyOnWriteArrayList<>();

    public UserSession loginFirebaseUser(FirebaseInfoDTO dto) {
      calls.add("login");
      return "pw".equals(dto.getPassword()) ? new UserSession(dto.getSessionUUID()) : null;
    }

    public void logoutFirebaseUser(String sessionUUID) {
      calls.add("logout");
    }

    public IWebservicesMgrForMobileServices getWebservicesMgrForMobileServices(UserSession session) {
      return this;
    }

    public List<DTOFirebaseToken> getTokensFromRouteControls() {
      return pending.entrySet().stream().map(e -> new DTOFirebaseToken(e.getKey(), e.getValue())).toList();
    }

    public void updateSentTimeStamp(long id) {
      pending.remove(id);
    }
  }

  @BeforeAll
  static void start() throws Exception {
    provider = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    provider.createContext("/token", ex -> answer(ex, 200, "{\"access_token\":\"t\",\"expires_in\":3600}"));
    provider.createContext("/send", ex -> {
      String body = new String(ex.getRequestBody().readAllBytes());
      boolean known = !body.contains("unknown-device");
      if (known) {
        messages.add(body);
      }
      answer(ex, known ? 200 : 404, "{}");
    });
    provider.start();
    String url = "http://127.0.0.1:" + provider.getAddress().getPort();
    var generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(1024);
    String pem = "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
        + "\n-----END PRIVATE KEY-----\n";
    json = new JSONObject().put("type", "service_account").put("client_id", "1").put("client_email", "s@test")
        .put("private_key_id", "k").put("private_key", pem).put("token_uri", url + "/token").toString();

    System.setProperty("java.rmi.server.hostname", "127.0.0.1");
    registry = LocateRegistry.createRegistry(0, null, port -> {
      ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
      registryPort = socket.getLocalPort();
      return socket;
    });
    registry.bind(IFirebaseAppServer.BINDING_NAME, UnicastRemoteObject.exportObject(app, 0, null,
        port -> new ServerSocket(port, 50, InetAddress.getLoopbackAddress())));
    ServletInitParams params = ServletInitParams.getInstance();
    params.setNsServer("127.0.0.1");
    params.setNsPort(String.valueOf(registryPort));
    params.setUserName("sync");
    params.setFirebaseURL(url + "/send");
  }

  static void answer(com.sun.net.httpserver.HttpExchange ex, int status, String body) throws java.io.IOException {
    ex.sendResponseHeaders(status, body.length());
    ex.getResponseBody().write(body.getBytes());
    ex.close();
  }

  @AfterAll
  static void stop() throws Exception {
    provider.stop(0);
    UnicastRemoteObject.unexportObject(app, true);
    UnicastRemoteObject.unexportObject(registry, true);
  }

  @BeforeEach
  void reset() {
    messages.clear();
    app.pending.clear();
    app.calls.clear();
    ServletInitParams.getInstance().setPassword("pw");
  }

  @Test
  void mainServletWaitsForTheServiceAccountFileThenDeliversPendingTokensAndLogsOut(@TempDir Path dir) throws Exception {
    app.pending.put(7L, "device-a");
    app.pending.put(8L, "device-b");
    ExceptionHandler.setLogFileName(dir + "/", "WebClientErrorLog");
    Path file = dir.resolve("service-account.json");
    Map<String, String> init = Map.of("nsServer", "127.0.0.1", "nsPort", String.valueOf(registryPort), "userName", "sync",
        "password", "pw", "runtimeInterval", "100", "firebaseURL", ServletInitParams.getInstance().getFirebaseURL(),
        "serviceAccountFile", file.toString());
    MainServlet servlet = new MainServlet();
    servlet.init(new ServletConfig() {
      public String getServletName() {
        return "MainServlet";
      }

      public ServletContext getServletContext() {
        return null;
      }

      public String getInitParameter(String name) {
        return init.get(name);
      }

      public Enumeration<String> getInitParameterNames() {
        return Collections.enumeration(init.keySet());
      }
    });
    try {
      // runs without the file fail, are logged and do not stop the sync
      Thread.sleep(300);
      assertTrue(Files.readString(dir.resolve("WebClientErrorLog.log")).contains("Cannot read the service-account file"));
      assertTrue(app.calls.isEmpty());
      Files.writeString(file, json);
      for (int i = 0; i < 500 && !app.calls.contains("logout"); i++) {
        Thread.sleep(20);
      }
    } finally {
      servlet.destroy();
    }
    assertEquals(2, messages.size());
    assertTrue(messages.get(0).contains("\"token\":\"device-a\"") && messages.get(1).contains("\"id\":\"8\""), messages.toString());
    assertTrue(app.pending.isEmpty());
    assertEquals(List.of("login", "logout"), app.calls);
  }

  private void runOnce() {
    new FirebaseController(UUID.randomUUID().toString(), json).run();
  }

  @Test
  void nonOkAnswerLeavesTokenPendingAndGoesOn() {
    app.pending.put(1L, "device-a");
    app.pending.put(2L, "unknown-device");
    app.pending.put(3L, "device-c");
    runOnce();
    assertEquals(Map.of(2L, "unknown-device"), app.pending);
    assertEquals(2, messages.size());
    assertEquals(List.of("login", "logout"), app.calls);
  }

  @Test
  void failedLoginEndsRunWithoutSending() {
    ServletInitParams.getInstance().setPassword("wrong");
    app.pending.put(1L, "device-a");
    runOnce();
    assertEquals(List.of("login"), app.calls);
    assertTrue(messages.isEmpty());
    assertEquals(1, app.pending.size());
  }

  @Test
  void emptyListSendsNothingAndLogsOut() {
    runOnce();
    assertTrue(messages.isEmpty());
    assertEquals(List.of("login", "logout"), app.calls);
  }
}
