/*
 * Handles the answer to an unregister request by marking the user as logged out locally and then
 * notifying the listener.
 */
package org.talnotia.protocol;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;

import org.talnotia.android.TCPClient;

public class UnregisterProtocol extends MainProtocol
{
	UnregisterProtocol()
	{
	}

	@Override
	public synchronized int formatAnswer(Context context, JsonObject json, TCPClient.SocketClientInterfaces listener)
	{
		super.formatAnswer(context, json, listener);
		if (_answer != 0)
		{
			return _answer;
		}
		// Writes to the private "loginPrefs" file; apply() updates the in-memory value at once and
		// saves it to disk in the background.
		SharedPreferences.Editor editor = _context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).edit();
		editor.putBoolean("loggedIn", false);
		editor.apply();
		// The notification carries only this class's simple name, with no payload.
		_interfaces.notifyOnAnswered(UnregisterProtocol.class.getSimpleName());
		return 0;
	}
}
