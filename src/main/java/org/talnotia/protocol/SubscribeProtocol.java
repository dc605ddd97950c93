/*
 * Handles the answer to a subscribe request, passing the server's resulting subscription state on
 * to the listener.
 */
package org.talnotia.protocol;

import android.content.Context;

import com.prilevel.androidtools.tools.JsonFunctions;
import com.google.gson.JsonObject;

import org.talnotia.android.TCPClient;

public class SubscribeProtocol extends MainProtocol
{
	SubscribeProtocol()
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
		// The listener gets this class's simple name as the key along with the "subscribed" flag
		// read from the answer.
		_interfaces.notifyOnAnswered(SubscribeProtocol.class.getSimpleName(),
				JsonFunctions.getBoolean(_jsonObject, "subscribed"));
		return 0;
	}
}
