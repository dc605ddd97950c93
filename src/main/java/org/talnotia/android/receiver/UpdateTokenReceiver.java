/*
 * Sends a token to the server without any UI: it needs only a Context, shows no progress and owns
 * its callbacks. start opens a TCPClient, and the connect callback sends an initialize query. The
 * answer to that query triggers the update-token query with _token. Both result callbacks are
 * empty, so nothing signals completion, and this class stops the listener only in close().
 */
package org.talnotia.android.receiver;

import android.content.Context;

import com.prilevel.androidtools.network.SocketClientInterfaces;
import com.prilevel.androidtools.network.SocketClientInterfaces.Answer;
import com.prilevel.androidtools.network.SocketClientInterfaces.OnSocketClientAnswered;

import org.talnotia.android.TCPClient;
import org.talnotia.protocol.InitializeProtocol;
import org.talnotia.protocol.QueryProtocol;

public class UpdateTokenReceiver {
private Context _context;

private String _token;
private TCPClient _server;
private TCPClient.SocketClientInterfaces _interfaces;

public UpdateTokenReceiver(Context context, String token) {
	_context = context;
	_token = token;

	_interfaces = new TCPClient.SocketClientInterfaces();
	_interfaces.setSocketClientActions(new CustomSocketServerActions());
	_interfaces.addOnAnsweredFront(InitializeProtocol.class.getSimpleName(), _onInitialize);
}

public void start() {
	_server = new TCPClient(_context, _interfaces, false);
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
		// Guarded because close() nulls _server, so a late initialize answer then sends nothing.
		if (_server != null) {
			_server.setInitialized();
			_server.send(QueryProtocol.getUpdateTokenQuery(_token), false);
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
			_server.send(QueryProtocol.getInitializeQuery(_context), true, true);
		}
	}

	@Override
	public void onPositiveResult() {
	}

	@Override
	public void onNegativeResult(int errorCode) {
	}
}
}
