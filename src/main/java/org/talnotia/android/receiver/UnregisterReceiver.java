/*
 * Sends an unregister query to the server after first dropping push messaging locally. The
 * constructor unsubscribes from the client topic and calls revokeFirebaseToken unconditionally,
 * then registers the caller's onUnregister handler under the UnregisterProtocol name. start shows
 * progress and opens a TCPClient. The connect callback sends an initialize query, and its answer
 * sends the unregister query. Either result just hides progress.
 */
package org.talnotia.android.receiver;

import com.prilevel.androidtools.network.SocketClientInterfaces;
import com.prilevel.androidtools.network.SocketClientInterfaces.Answer;
import com.prilevel.androidtools.network.SocketClientInterfaces.OnSocketClientAnswered;
import com.google.firebase.messaging.FirebaseMessaging;

import org.talnotia.android.Functions;
import org.talnotia.android.TCPClient;
import org.talnotia.android.activity.ControllerActivity;
import org.talnotia.protocol.InitializeProtocol;
import org.talnotia.protocol.QueryProtocol;
import org.talnotia.protocol.UnregisterProtocol;

public class UnregisterReceiver {
private ControllerActivity _controllerActivity;
private TCPClient _server;

private TCPClient.SocketClientInterfaces _interfaces;

public UnregisterReceiver(ControllerActivity controllerActivity,
		OnSocketClientAnswered onUnregister) {
	_controllerActivity = controllerActivity;
	_interfaces = new TCPClient.SocketClientInterfaces();
	_interfaces.setSocketClientActions(new CustomSocketServerActions());
	_interfaces.addOnAnsweredFront(InitializeProtocol.class.getSimpleName(), _onInitialize);
	_interfaces.addOnAnswered(UnregisterProtocol.class.getSimpleName(), onUnregister);
	// This runs at construction, even if start() is never called or the server later returns a
	// negative result.
	FirebaseMessaging.getInstance().unsubscribeFromTopic("client");
	Functions.getInstance().revokeFirebaseToken();
}

public void start() {
	_controllerActivity.startProgress();
	_server = new TCPClient(_controllerActivity, _interfaces, false);
	_server.startListener();
}

public void close() {
	if (_server != null) {
		_server.stopListener();
	}
	_server = null;
}

private OnSocketClientAnswered _onInitialize = new OnSocketClientAnswered() {
	@Override
	public void showResultsInBackground(Answer answer) {
		// _server is null once close() has run, so nothing is sent then.
		if (_server != null) {
			_server.setInitialized();
			_server.send(QueryProtocol.getUnregisterQuery(), false);
		}
	}

	@Override
	public void showResults(Answer answer) {
	}
};

private class CustomSocketServerActions implements SocketClientInterfaces.SocketClientActions {
	@Override
	public void onConnected() {
		if (_server != null) {
			_server.send(QueryProtocol.getInitializeQuery(_controllerActivity), true, true);
		}
	}

	@Override
	public void onPositiveResult() {
		close();
	}

	@Override
	public void onNegativeResult(int errorCode) {
		close();
	}

	/**
	 * This shadows the receiver's close(), so a server result does not stop the listener.
	 */
	private void close() {
		_controllerActivity.stopProgress();
	}
}
}
