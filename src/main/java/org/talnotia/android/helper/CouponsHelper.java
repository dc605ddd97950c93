/*
 * Runs one query over a new TCPClient connection and hands the answer to a caller's listener.
 * execute stores the query, registers the caller's listener, shows progress and starts a new
 * client. On connect, CustomSocketServerActions sends the initialize query. When that answer
 * arrives, _onInitialize marks the client initialized and sends the stored query. _server and
 * _query are shared by these callbacks, so a later execute call points them at the new client and
 * query. Progress stops on either a positive or a negative result.
 */
package org.talnotia.android.helper;

import com.prilevel.androidtools.network.SocketClientInterfaces;

import org.talnotia.android.TCPClient;
import org.talnotia.android.activity.ControllerActivity;
import org.talnotia.protocol.InitializeProtocol;
import org.talnotia.protocol.QueryProtocol;

public class CouponsHelper {
    private ControllerActivity _controllerActivity;
    private TCPClient _server;
    private TCPClient.SocketClientInterfaces _interfaces;
    private String _query;

    public CouponsHelper(ControllerActivity activity) {
        _controllerActivity = activity;
        _interfaces = new TCPClient.SocketClientInterfaces();
        _interfaces.setSocketClientActions(new CustomSocketServerActions());
        // _onInitialize is already set here, because field initializers run before the constructor
        // body even though the field is declared below it.
        _interfaces.addOnAnsweredFront(InitializeProtocol.class.getSimpleName(), _onInitialize);
    }
    private SocketClientInterfaces.OnSocketClientAnswered _onInitialize = new SocketClientInterfaces.OnSocketClientAnswered() {
        @Override
        public void showResultsInBackground (SocketClientInterfaces.Answer answer) {
            if (_server != null) {
                _server.setInitialized();
                // The stored query goes out only after the initialize answer, so _query must be
                // set before the client connects, which execute does before creating the client.
                _server.send(_query, false);
            }
        }

        @Override
        public void showResults (SocketClientInterfaces.Answer answer) {}
    };
    public <T> void execute(String query, boolean isInForeground, SocketClientInterfaces.OnSocketClientAnswered listener, Class<T> cls) {
        _query = query;
        // The listener is keyed by the simple name of cls, and replaces one an earlier call left.
        _interfaces.clearOnAnswered(cls.getSimpleName());
        _interfaces.addOnAnswered(cls.getSimpleName(), listener);

        _controllerActivity.startProgress();
        _server = new TCPClient(_controllerActivity, _interfaces, isInForeground);
        _server.startListener();
    }
    // -----BEGIN: CALLBACKS-------------------------------------------------------------------------
    private class CustomSocketServerActions implements SocketClientInterfaces.SocketClientActions {
        // once connected, send the initialize query first
        @Override
        public void onConnected () {
            if (_server != null) {
                _server.send(QueryProtocol.getInitializeQuery(_controllerActivity), true, true);
            }
        }
        @Override
        public void onPositiveResult () {
            _controllerActivity.stopProgress();
        }
        @Override
        public void onNegativeResult (int code) {
            _controllerActivity.stopProgress();
        }
    }
}
