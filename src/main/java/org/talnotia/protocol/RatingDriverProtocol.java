/*
 * Handles the answer to a driver rating request; it adds no processing of its own beyond the base
 * handling.
 */
package org.talnotia.protocol;

import android.content.Context;

import com.google.gson.JsonObject;

import org.talnotia.android.TCPClient;

public class RatingDriverProtocol extends MainProtocol
{
	RatingDriverProtocol()
	{
	}

	@Override
	public synchronized int formatAnswer(Context context, JsonObject json, TCPClient.SocketClientInterfaces listener)
	{
		// Both branches return the _answer value left by the base handler, which is 0 when that
		// handler set no result code.
		super.formatAnswer(context, json, listener);
		if (_answer != 0)
		{
			return _answer;
		}
		return 0;
	}
}
