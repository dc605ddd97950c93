/*
 * Checks that HttpHelper gzips a request body and reads a gzipped answer. A local HttpServer on
 * loopback decompresses what it receives, records the Content-Encoding header and the body, and
 * replies with gzipped JSON. The test then compares both the recorded request and the returned
 * answer.
 */
package com.prilevel.androidtools.network;

import static org.junit.Assert.assertEquals;

import com.prilevel.androidtools.interfaces.HttpRequest;
import com.sun.net.httpserver.HttpServer;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {

    /**
     * Kept in a field so tearDown can stop the server even when the test fails.
     */
    private HttpServer _server;

    @After
    public void tearDown() {
        // Undoes the main-thread scheduler override, so the test's trampoline does not reach other
        // tests in the same JVM.
        RxAndroidPlugins.reset();
        // Stops at once, without waiting for open exchanges.
        if (_server != null) _server.stop(0);
    }

    @Test
    public void gzipsRequestAndUnzipsAnswer() throws Exception {
        AtomicReference<String> received = new AtomicReference<>();
        // Port 0 lets the system choose a free port, which the URL below reads back.
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        _server.createContext("/", exchange -> {
            // Records the header and the body in one string, "gzip {...}", so a missing header
            // shows as "null" at the front.
            received.set(exchange.getRequestHeaders().getFirst("Content-Encoding") + " "
                    + new String(new GZIPInputStream(exchange.getRequestBody()).readAllBytes(), StandardCharsets.UTF_8));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(body)) {
                gzip.write("{\"status\":0}".getBytes(StandardCharsets.UTF_8));
            }
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            // Sends the exact compressed length, so the client reads a fixed-length body and not a
            // chunked one.
            exchange.sendResponseHeaders(200, body.size());
            exchange.getResponseBody().write(body.toByteArray());
            exchange.close();
        });
        _server.start();
        // get() blocks for the answer, which is observed on the main thread: run that in place.
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> Schedulers.trampoline());
        String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + _server.getAddress().getPort() + "/api";

        // The parser returns the body unchanged, so the result is the decompressed answer text
        // itself.
        String answer = new HttpHelper(RuntimeEnvironment.getApplication()).get(RuntimeEnvironment.getApplication(), new HttpRequest() {
            public String getUrl() { return url; }
            public METHOD getMethod() { return METHOD.POST; }
            public Headers getHeaders() { return Headers.of(); }
            public RequestBody getRequest() { return RequestBody.create(MediaType.parse("application/json"), "{\"key\":1}"); }
        }, new HttpAnswer<String>() {
            public String parser(String body) { return body; }
            public void onSubscribe(Disposable d) { }
            public void onSuccess(String result) { }
            public void onError(Throwable e) { }
        });

        assertEquals("gzip {\"key\":1}", received.get());
        assertEquals("{\"status\":0}", answer);
    }
}
