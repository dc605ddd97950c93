/*
 * Handles the login answer. It logs the outcome through Answers, and on success subscribes to the
 * "client" messaging topic, stores the new session and user info on the shared client, applies the
 * user's subscription setting, and saves the user id, phone and session to the database.
 */
package org.talnotia.protocol;

import android.content.Context;

import com.prilevel.androidtools.Answers;
import com.prilevel.androidtools.tools.JsonFunctions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;

import org.talnotia.android.Functions;
import org.talnotia.android.TCPClient;
import org.talnotia.android.holder.SessionHolder;
import org.talnotia.android.holder.UserInfoHolder;
import org.talnotia.db.MainDBAdapter;

public class LoginProtocol extends MainProtocol {

    LoginProtocol() {

    }

    @Override
    public synchronized int formatAnswer(Context context, JsonObject jsonObject, TCPClient.SocketClientInterfaces interfaces) {
        super.formatAnswer(context, jsonObject, interfaces);
        // A failed login is logged as such, and the base code is returned unchanged.
        if (_answer != 0) {
            Answers.logLogin(context, false);
            return _answer;
        }

        Answers.logLogin(context, true);
        FirebaseMessaging.getInstance().subscribeToTopic("client");
        // Session and user info must be stored before the next two steps, because both read them
        // back from _client.
        _client.setSession(getSession());
        _client.setUserInfo(getUserInfo());
        Functions.getInstance().subscribe(_client.getUserInfo().isSubscribed());
        writeToDBUser(_client.getUserInfo(), _client.getSession());

        return 0;
    }

    private SessionHolder getSession() {
        JsonObject session = JsonFunctions.getJsonObject(_jsonObject, "session");

        // The token is the "session" string inside the answer's "session" object.
        return new SessionHolder(JsonFunctions.getString(session, "session"));
    }

    private void writeToDBUser(UserInfoHolder user, SessionHolder session) {
        // The phone number comes from the client state, not from the login answer.
        MainDBAdapter.getInstance(_context).createUser(user.getId(), _client.getPhone(), session.getSession());
    }
}
