// Stand-in for the push-notification provider: OAuth token endpoint and message-send endpoint on 127.0.0.1.
package stubs.push;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Issues access tokens for JWT assertions signed with the service account's key, and takes
 * messages sent with such a token. Writes a throwaway service account when its file is missing.
 */
public class PushProviderStandIn {
    private final JSONObject account;
    private final PublicKey publicKey;
    private final List<String> unknownDeviceTokens;
    private final Set<String> issued = ConcurrentHashMap.newKeySet();
    private final AtomicInteger sent = new AtomicInteger();

    PushProviderStandIn(JSONObject account, List<String> unknownDeviceTokens) throws Exception {
        this.account = account;
        this.unknownDeviceTokens = unknownDeviceTokens;
        String pem = account.getString("private_key").replaceAll("-----[A-Z ]+-----|\\s", "");
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) rsa.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        publicKey = rsa.generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()));
    }

    /** Arguments: port serviceAccountFile [unknownDeviceToken ...] */
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path file = Path.of(args[1]);
        if (!Files.exists(file)) {
            writeServiceAccount(file, "http://127.0.0.1:" + port + "/token");
            System.out.println("Wrote a throwaway service account to " + file);
        }
        JSONObject account = new JSONObject(Files.readString(file));
        PushProviderStandIn provider = new PushProviderStandIn(account, List.of(args).subList(2, args.length));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/token", provider::token);
        server.createContext("/v1/", provider::send);
        server.start();
        System.out.println("Push provider stand-in: token_uri " + account.getString("token_uri")
                + ", firebaseURL http://127.0.0.1:" + port + "/v1/projects/" + account.getString("project_id") + "/messages:send");
    }

    static void writeServiceAccount(Path file, String tokenUri) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        PrivateKey key = generator.generateKeyPair().getPrivate();
        String pem = "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(key.getEncoded())
                + "\n-----END PRIVATE KEY-----\n";
        Files.writeString(file, new JSONObject().put("type", "service_account").put("project_id", "demo")
                .put("private_key_id", UUID.randomUUID().toString()).put("private_key", pem)
                .put("client_email", "sync@demo.example").put("client_id", "1").put("token_uri", tokenUri).toString(2));
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String[] jwt = form.getOrDefault("assertion", "").split("\\.");
        try {
            Base64.Decoder b64 = Base64.getUrlDecoder();
            Signature rs256 = Signature.getInstance("SHA256withRSA");
            rs256.initVerify(publicKey);
            rs256.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
            JSONObject header = new JSONObject(new String(b64.decode(jwt[0]), StandardCharsets.UTF_8));
            JSONObject claims = new JSONObject(new String(b64.decode(jwt[1]), StandardCharsets.UTF_8));
            if ("RS256".equals(header.optString("alg")) && rs256.verify(b64.decode(jwt[2]))
                    && account.getString("client_email").equals(claims.optString("iss"))) {
                String accessToken = "at-" + UUID.randomUUID();
                issued.add(accessToken);
                answer(exchange, 200, new JSONObject().put("access_token", accessToken).put("expires_in", 3600).put("token_type", "Bearer"));
                return;
            }
        } catch (Exception e) {
            System.out.println("token request refused: " + e);
        }
        answer(exchange, 400, new JSONObject().put("error", "invalid_grant"));
    }

    private void send(HttpExchange exchange) throws IOException {
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!issued.contains(auth.replaceFirst("^Bearer ", ""))) {
            answer(exchange, 401, new JSONObject().put("error", new JSONObject().put("code", 401).put("status", "UNAUTHENTICATED")));
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String deviceToken = new JSONObject(body).getJSONObject("message").getString("token");
        if (unknownDeviceTokens.contains(deviceToken)) {
            System.out.println("unknown device token " + deviceToken + ": 404");
            answer(exchange, 404, new JSONObject().put("error", new JSONObject().put("code", 404).put("status", "NOT_FOUND")));
            return;
        }
        int n = sent.incrementAndGet();
        System.out.println("message " + n + ": " + body);
        answer(exchange, 200, new JSONObject().put("name", "projects/" + account.getString("project_id") + "/messages/" + n));
    }

    private static void answer(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
