/*
 * Runs one config-status request over a new TCPClient built on the caller's shared callback set.
 * start shows progress and opens the listener, and on connect an initialize query is sent. The
 * answer to that query triggers _onInitialize, which marks the client initialized and sends the
 * config-status query for _name. A positive or negative result hides progress and detaches this
 * receiver's actions and initialize handler from the shared set.
 */
package org.talnotia.android.receiver;

import com.prilevel.androidtools.network.SocketClientInterfaces;
import com.prilevel.androidtools.network.SocketClientInterfaces.Answer;
import com.prilevel.androidtools.network.SocketClientInterfaces.OnSocketClientAnswered;

import org.talnotia.android.TCPClient;
import org.talnotia.android.activity.ControllerActivity;
import org.talnotia.protocol.InitializeProtocol;
import org.talnotia.protocol.QueryProtocol;

public class ConfigStatusReceiver {
private ControllerActivity _controllerActivity;
private String _name;

private TCPClient _server;
private TCPClient.SocketClientInterfaces _interfaces;

public ConfigStatusReceiver(ControllerActivity controllerActivity, String name,
		TCPClient.SocketClientInterfaces interfaces) {
	_controllerActivity = controllerActivity;
	_name = name;
	_interfaces = interfaces;
	_interfaces.setSocketClientActions(new CustomSocketServerActions());
	_interfaces.addOnAnsweredFront(InitializeProtocol.class.getSimpleName(), _onInitialize);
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
 * Field initializers run before the constructor body, so this handler already exists when the
 * constructor registers it.
 */
private OnSocketClientAnswered _onInitialize = new OnSocketClientAnswered() {
	@Override
	public void showResultsInBackground(Answer answer) {
		// A null _server means close() already ran, so a late answer sends nothing.
		if (_server != null) {
			_server.setInitialized();
			_server.send(QueryProtocol.getConfigStatusQuery(_name), false);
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
	 * This inner close shadows the receiver's close(), so it does not stop the listener itself.
	 */
	private void close() {
		_controllerActivity.stopProgress();
		_interfaces.setSocketClientActions(null);
		_interfaces.clearOnAnswered(InitializeProtocol.class.getSimpleName());
	}
}
}
