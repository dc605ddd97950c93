/*
 * Requests the most-popular-address list for the _isAddressFrom side over a TCPClient built on
 * callbacks the caller supplies. start shows progress and opens the listener. The answer to the
 * initialize query sent on connect reaches _onInitialize, which sends the address query. Either
 * result hides progress and unregisters this receiver's actions and initialize handler from the
 * shared set.
 */
package org.talnotia.android.receiver;

import com.prilevel.androidtools.network.SocketClientInterfaces;
import com.prilevel.androidtools.network.SocketClientInterfaces.Answer;
import com.prilevel.androidtools.network.SocketClientInterfaces.OnSocketClientAnswered;

import org.talnotia.android.TCPClient;
import org.talnotia.android.activity.ControllerActivity;
import org.talnotia.protocol.InitializeProtocol;
import org.talnotia.protocol.QueryProtocol;

public class MostPopularAddressReceiver {
private ControllerActivity _controllerActivity;
private boolean _isAddressFrom;

private TCPClient _server;
private TCPClient.SocketClientInterfaces _interfaces;

public MostPopularAddressReceiver(ControllerActivity controllerActivity,
                                  boolean isAddressFrom,
		TCPClient.SocketClientInterfaces interfaces) {
	_controllerActivity = controllerActivity;
	_isAddressFrom = isAddressFrom;
	_interfaces = interfaces;
	_interfaces.setSocketClientActions(new CustomSocketServerActions());
	_interfaces.addOnAnsweredFront(InitializeProtocol.class.getSimpleName(), _onInitialize);
}

public void start() {
	_controllerActivity.startProgress();
	// Unlike the other receivers here, this one creates its TCPClient with true as the third
	// argument.
	_server = new TCPClient(_controllerActivity, _interfaces, true);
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
		// _server is null after close(), so an initialize answer that arrives late sends no query.
		if (_server != null) {
			_server.setInitialized();
			_server.send(QueryProtocol.getMostPopularAddressGetQuery(_isAddressFrom), false);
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
	 * This shadows the outer close(), so the listener is not stopped here; the receiver is only
	 * detached from the shared callbacks.
	 */
	private void close() {
		_controllerActivity.stopProgress();
		_interfaces.setSocketClientActions(null);
		_interfaces.clearOnAnswered(InitializeProtocol.class.getSimpleName());
	}
}
}
