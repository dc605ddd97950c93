/*
 * Handles the answer to a registration request by telling the user a password was sent, with a
 * wait notice when the server reports one.
 */
package org.talnotia.protocol;

import android.content.Context;

import com.prilevel.androidtools.tools.JsonFunctions;
import com.google.gson.JsonObject;

import org.talnotia.ErrorMessages;
import org.talnotia.R;
import org.talnotia.android.Functions;
import org.talnotia.android.TCPClient;

public class RegisterProtocol extends MainProtocol
{
	RegisterProtocol()
	{
	}

	@Override
	public synchronized int formatAnswer(Context context, JsonObject json, TCPClient.SocketClientInterfaces listener)
	{
		// Nothing below runs unless the base handler left _answer at 0.
		super.formatAnswer(context, json, listener);
		if (_answer != 0)
		{
			return _answer;
		}
		String message = _context.getString(R.string.msg_password_sent);
		// The penalty text is appended only for a positive value. For example, nextAttempt 5
		// appends the penalty string with formatMinutes(5) to the sent-password message.
		int nextAttempt = JsonFunctions.getInt(_jsonObject, "nextAttempt");
		if (nextAttempt > 0)
		{
			String nextAttemptText = _context.getString(R.string.msg_register_penalty,
					Functions.getInstance().formatMinutes(nextAttempt));
			message += " " + nextAttemptText;
		}
		// This path shows the informational message through the error-message helper even though
		// registration succeeded.
		ErrorMessages.showErrorMessage(_context, message);
		return _answer;
	}
}
