/*
 * Runs real TCPClient sessions against Dispatch. On connection the client sends Initialize, and
 * when Initialize's answer arrives, the front listener marks the client initialized and sends the
 * one request under test. The session ends in onPositiveResult or onNegativeResult, recorded in
 * _result, while the listener for the request's protocol stores its answer in _answer. Each test
 * then checks those values, the result code in StaticVariables' client and whether the client
 * terminated.
 */
package org.talnotia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prilevel.androidtools.network.SocketClientInterfaces;

import org.junit.Test;
import org.talnotia.JobTest;
import org.talnotia.protocol.QueryProtocol;

/**
 * Sessions of the app's socket client with the dispatch stand-in: Initialize, then one request as the last one.
 */
public class TCPClientTest extends JobTest {
    /**
     * Both fields are written from the client's callbacks and polled by the test through until, so
     * they are volatile to make the writes visible.
     */
    private volatile String _result;
    private volatile Object _answer;

    /**
     * Both fields are reset first, so one test can run several sessions; the method returns only
     * once a final result has arrived.
     */
    private TCPClient session(String request, String answered) {
        _result = null;
        _answer = null;
        TCPClient.SocketClientInterfaces interfaces = new TCPClient.SocketClientInterfaces();
        TCPClient client = new TCPClient(_app, interfaces, false);
        interfaces.setSocketClientActions(new SocketClientInterfaces.SocketClientActions() {
            @Override
            public void onConnected() {
                client.send(QueryProtocol.getInitializeQuery(_app, true), true, true);
            }

            @Override
            public void onPositiveResult() {
                _result = "positive";
            }

            @Override
            public void onNegativeResult(int code) {
                _result = "negative";
            }
        });
        interfaces.addOnAnsweredFront("InitializeProtocol", new SocketClientInterfaces.OnSocketClientAnswered<Object>() {
            @Override
            public void showResultsInBackground(SocketClientInterfaces.Answer<Object> answer) {
                // The client is marked initialized before the request goes out, and the request is
                // sent from Initialize's background answer, so it always follows Initialize.
                client.setInitialized();
                client.send(request, false);
            }

            @Override
            public void showResults(SocketClientInterfaces.Answer<Object> answer) {}
        });
        interfaces.addOnAnswered(answered, new SocketClientInterfaces.OnSocketClientAnswered<Object>() {
            @Override
            public void showResultsInBackground(SocketClientInterfaces.Answer<Object> answer) {}

            @Override
            public void showResults(SocketClientInterfaces.Answer<Object> answer) {
                _answer = answer.getResult();
            }
        });
        client.startListener();
        until(() -> _result != null);
        return client;
    }

    @Test
    public void lastAnswerReachesItsListenerAndEndsPositive() {
        TCPClient client = session(QueryProtocol.getConfigStatusQuery("show_map_drivers"), "ConfigStatusProtocol");

        assertEquals("positive", _result);
        assertEquals(Boolean.TRUE, _answer);
        assertFalse(client.isTerminated());
    }

    @Test
    public void nonFatalStatusEndsNegative() {
        TCPClient client = session(QueryProtocol.getLoginQuery("+37069999999", "wrong"), "LoginProtocol");

        assertEquals("negative", _result);
        // A non-fatal status leaves its code, here 2, in the shared client while the connection
        // stays open.
        assertEquals(2, StaticVariables.getClient().getResult());
        assertFalse(client.isTerminated());
    }

    @Test
    public void fatalStatusTerminates() {
        TCPClient client = session(QueryProtocol.getSubscribeQuery(true), "SubscribeProtocol");
        assertEquals("negative", _result);
        assertEquals(11, StaticVariables.getClient().getResult());
        assertTrue(client.isTerminated());

        // Lowering the app version to 100 makes the following session end with code 6 and a
        // terminated client as well.
        StaticVariables.getClient().setAppVersion(100);
        client = session(QueryProtocol.getPingQuery(), "PingProtocol");
        assertEquals("negative", _result);
        assertEquals(6, StaticVariables.getClient().getResult());
        assertTrue(client.isTerminated());
    }
}
