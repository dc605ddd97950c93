/*
 * Runs DistanceTask against a local HTTP server that answers either with one route or with no
 * routes, and checks what the task passes to its callback. run starts the task on the parallel
 * executor. It then alternates short sleeps with draining the Robolectric main looper until the
 * callback sets _called, so that work posted to the main looper gets to run.
 */
package org.talnotia.android.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.talnotia.android.holder.DirectionHolder;

@RunWith(RobolectricTestRunner.class)
public class DistanceTaskTest {

    private static final String ROUTE = "{\"status\":\"OK\",\"routes\":[{\"legs\":[{\"distance\":{\"value\":12345},"
            + "\"duration\":{\"value\":900},\"steps\":[{\"polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC\"}}]}]}]}";

    private HttpServer _server;
    private boolean _called;
    /**
     * Starts at -1, so a test can tell a distance that was never reported from a reported distance
     * of 0.
     */
    private int _distance = -1;
    private DirectionHolder _direction;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; run reads the actual port back from getAddress.
        _server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        _server.createContext("/route", exchange -> answer(exchange, ROUTE));
        _server.createContext("/none", exchange -> answer(exchange, "{\"status\":\"ZERO_RESULTS\",\"routes\":[]}"));
        _server.start();
    }

    @After
    public void tearDown() {
        _server.stop(0);
    }

    @Test
    public void reportsTheRouteDistanceInMetres() throws Exception {
        run("/route");
        assertEquals(12345, _distance);
        assertEquals(900, _direction.getDuration());
        assertEquals(2, _direction.size());
    }

    @Test
    public void callsBackWithoutRouteWhenThereIsNone() throws Exception {
        run("/none");
        assertTrue(_called);
        // With ZERO_RESULTS the callback is still expected to run, passing a distance of 0 and a
        // null route.
        assertEquals(0, _distance);
        assertNull(_direction);
    }

    private void run(String path) throws Exception {
        String url = "http://localhost:" + _server.getAddress().getPort() + path;
        AsyncTaskExecutionHelper.executeParallel(new DistanceTask(url, (distance, direction) -> {
            _called = true;
            _distance = distance;
            _direction = direction;
        }), new String[0]);
        // Polls at most 400 times with a sleep of at least 50 ms each, about 20 s, then returns
        // even without a callback, so the asserts fail rather than the test hanging.
        for (int i = 0; i < 400 && !_called; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Answers with status 200 and the body's exact UTF-8 byte length as the content length; close
     * ends the exchange.
     */
    private static void answer(com.sun.net.httpserver.HttpExchange exchange, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
