/*
 * Logs out against the server. Constructing it at once unsubscribes from the client topic and
 * calls revokeFirebaseToken, before any server contact. start opens a TCPClient on callbacks this
 * receiver owns, and on connect it sends an initialize query with an extra true flag. The answer
 * to that query triggers the logout query. Either server result hides progress and notifies the
 * onLogout handler supplied by the caller.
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

public class LogoutReceiver {
private ControllerActivity _controllerActivity;
private TCPClient _server;
private TCPClient.SocketClientInterfaces _interfaces;

public LogoutReceiver(ControllerActivity controllerActivity,
		OnSocketClientAnswered onLogout) {
	_controllerActivity = controllerActivity;
	_interfaces = new TCPClient.SocketClientInterfaces();
	_interfaces.setSocketClientActions(new CustomSocketServerActions());
	_interfaces.addOnAnsweredFront(InitializeProtocol.class.getSimpleName(), _onInitialize);
	// Registered under the plain key onLogout, the same string the inner close() notifies.
	_interfaces.addOnAnswered("onLogout", onLogout);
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

/**
 * Declared as a field initializer, so it is set before the constructor registers it.
 */
private OnSocketClientAnswered _onInitialize = new OnSocketClientAnswered() {
	@Override
	public void showResultsInBackground(Answer answer) {
		if (_server != null) {
			_server.setInitialized();
			_server.send(QueryProtocol.getLogoutQuery(), false);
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
			_server.send(QueryProtocol.getInitializeQuery(_controllerActivity, true), true, true);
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
	 * Because it notifies on both outcomes, the caller hears back even on a negative result.
	 */
	private void close() {
		_controllerActivity.stopProgress();
		_interfaces.notifyOnAnswered("onLogout");
	}
}
}
