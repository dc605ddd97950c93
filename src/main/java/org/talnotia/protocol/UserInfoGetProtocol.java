/*
 * Handles the answer to a user-info request by storing the parsed info on the client before
 * notifying the listener.
 */
package org.talnotia.protocol;

import android.content.Context;

import com.google.gson.JsonObject;

import org.talnotia.android.TCPClient;

public class UserInfoGetProtocol extends MainProtocol
{
	UserInfoGetProtocol()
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
		// The info is stored before the listener is notified, so the listener reads the updated
		// client data.
		_client.setUserInfo(getUserInfo());
		_interfaces.notifyOnAnswered(UserInfoGetProtocol.class.getSimpleName());
		return 0;
	}
}
