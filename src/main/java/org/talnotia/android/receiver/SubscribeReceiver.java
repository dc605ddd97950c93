/*
 * Sends the user's notification subscription choice to the server. The constructor registers the
 * caller's onSubscribe handler under the SubscribeProtocol name. When notifications are being
 * turned off, it also unsubscribes from the client topic and calls revokeFirebaseToken right away.
 * After start, the connect callback sends an initialize query, and its answer triggers the
 * subscribe query carrying _isSubscribed. Either result only hides progress.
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
import org.talnotia.protocol.SubscribeProtocol;

public class SubscribeReceiver {
private ControllerActivity _controllerActivity;
private TCPClient _server;
private boolean _isSubscribed;
private TCPClient.SocketClientInterfaces _interfaces;

public SubscribeReceiver(ControllerActivity controllerActivity, boolean isSubscribed,
		OnSocketClientAnswered onSubscribe) {
	_controllerActivity = controllerActivity;
	_isSubscribed = isSubscribed;

	_interfaces = new TCPClient.SocketClientInterfaces();
	_interfaces.setSocketClientActions(new CustomSocketServerActions());
	_interfaces.addOnAnsweredFront(InitializeProtocol.class.getSimpleName(), _onInitialize);
	_interfaces.addOnAnswered(SubscribeProtocol.class.getSimpleName(), onSubscribe);
	// Runs in the constructor when notifications are turned off, before the server replies.
	if (!_isSubscribed) {
		// Subscribing (true) does nothing locally here; only the query sent later carries that
		// value.
		FirebaseMessaging.getInstance().unsubscribeFromTopic("client");
		Functions.getInstance().revokeFirebaseToken();
	}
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

/**
 * A field initializer, so it is non-null by the time the constructor registers it.
 */
private OnSocketClientAnswered _onInitialize = new OnSocketClientAnswered() {
	@Override
	public void showResultsInBackground(Answer answer) {
		// Skipped once close() has cleared _server.
		if (_server != null) {
			_server.setInitialized();
			_server.send(QueryProtocol.getSubscribeQuery(_isSubscribed), false);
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
	 * This shadows the outer close(), so the listener and its callbacks stay in place until the
	 * receiver's own close() is called.
	 */
	private void close() {
		_controllerActivity.stopProgress();
	}
}
}
