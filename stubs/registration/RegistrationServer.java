/*
 * Stand-in for the portal's registration endpoint (mobile_update_ssaid.do), a server that can't be
 * had here. An HTTPS server on localhost: it takes the app's form POST, keeps each device's fields
 * by ssaid and answers with what it now holds for that device; a body with no ssaid, or one it
 * can't decode, gets 400.
 * Start: java stubs/registration/RegistrationServer.java [port] [keystore.p12] [password]
 */
package registration;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RegistrationServer {

    public static final String PATH = "/app/com/util/mobile_update_ssaid.do";
    public static final List<String> KEPT = List.of("fcm_token", "phone_no", "ip_address", "device_info");

    /** Each device's last known fields, by ssaid. */
    public final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    private final HttpsServer server;

    public RegistrationServer(int port, String keyStore, String password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(PATH, this::handle);
        server.start();
    }

    public String url() {
        return "https://localhost:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 400;
        String answer;
        try {
            Map<String, String> fields = new LinkedHashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            String ssaid = fields.get("ssaid");
            if (!"POST".equals(exchange.getRequestMethod()) || ssaid == null || ssaid.isEmpty()) {
                answer = "a form POST with an ssaid is needed";
            } else {
                Map<String, String> device = devices.computeIfAbsent(ssaid, k -> new ConcurrentHashMap<>());
                for (String key : KEPT) {
                    if (fields.containsKey(key)) {
                        device.put(key, fields.get(key));
                    }
                }
                status = 200;
                answer = "registered " + ssaid + " " + device;
            }
        } catch (IllegalArgumentException e) {
            answer = "undecodable body: " + e.getMessage();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        RegistrationServer server = new RegistrationServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443,
                args.length > 1 ? args[1] : "target/stub.p12", args.length > 2 ? args[2] : "changeit");
        System.out.println("registration stand-in at " + server.url());
    }
}
