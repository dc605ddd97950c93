package stubs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.robolectric.Shadows;

import stubs.dispatch.Dispatch;
import stubs.dispatch.DispatchApi;
import stubs.gateway.PaymentGateway;
import stubs.gms.GoogleApis;

/**
 * Stand-in for the network between the app and its outside services: one HTTPS server on 127.0.0.1:443 that serves
 * every stand-in host name (stubs/hosts points them here), routing by Host header and path prefix, with the
 * certificate of stubs/stubs.p12; the same certificate is the app's signing certificate (installAppSignature).
 * The JVM needs -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/stubs.p12
 * -Djavax.net.ssl.trustStorePassword=changeit.
 */
public final class StubServers {
    public static final String KEY_STORE = "stubs/stubs.p12";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final List<Object[]> ROUTES = new CopyOnWriteArrayList<>();
    private static boolean _started;

    private StubServers() {
    }

    /**
     * Requests to host whose path starts with pathPrefix go to handler; the longest prefix wins.
     */
    public static void route(String host, String pathPrefix, HttpHandler handler) {
        ROUTES.add(new Object[]{host, pathPrefix, handler});
    }

    /**
     * Starts the dispatch server's socket and the HTTPS server with every stand-in's routes, once per JVM.
     */
    public static synchronized void startAll() {
        if (_started || System.getProperty("stubs.started") != null) {
            return;
        }
        try {
            SSLContext ssl = SSLContext.getInstance("TLS");
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore(), PASSWORD);
            ssl.init(keys.getKeyManagers(), null, null);
            Dispatch.start(ssl);
            route("api.dispatch.example", "/", new DispatchApi());
            PaymentGateway.start();
            GoogleApis.start();
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", StubServers::serve);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "stub https");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        } catch (Exception e) {
            throw new IllegalStateException("stand-in servers do not start", e);
        }
        _started = true;
        System.setProperty("stubs.started", "true");
    }

    /**
     * Makes the stand-ins' certificate the app's signing certificate, as the app's socket client trusts only that.
     */
    public static void installAppSignature(Context context) throws Exception {
        PackageInfo info = Shadows.shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.signatures = new Signature[]{new Signature(keyStore().getCertificate("dispatch").getEncoded())};
    }

    public static KeyStore keyStore() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            store.load(in, PASSWORD);
        }
        return store;
    }

    /**
     * The request body as text, unzipped when the client sent it gzipped.
     */
    public static String body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    public static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
        String path = exchange.getRequestURI().getPath();
        Object[] best = null;
        for (Object[] route : ROUTES) {
            if (route[0].equals(host) && path.startsWith((String) route[1])
                    && (best == null || ((String) route[1]).length() > ((String) best[1]).length())) {
                best = route;
            }
        }
        try {
            if (best != null) {
                ((HttpHandler) best[2]).handle(exchange);
            } else {
                reply(exchange, 404, "{}");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(exchange, 500, "{}");
        }
    }
}
