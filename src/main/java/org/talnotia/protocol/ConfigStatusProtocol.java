/*
 * Handles a config-status answer. When the base handling succeeds, it reads a config name and a
 * boolean, replaces that config row with "1" or "0", reloads Configs from the database, and
 * notifies listeners with the status.
 */
package org.talnotia.protocol;

import android.content.Context;

import com.prilevel.androidtools.tools.JsonFunctions;
import com.google.gson.JsonObject;

import org.talnotia.Configs;
import org.talnotia.android.TCPClient;
import org.talnotia.db.MainDBAdapter;

public class ConfigStatusProtocol extends MainProtocol {

    ConfigStatusProtocol() {

    }

    @Override
    public synchronized int formatAnswer(Context context, JsonObject jsonObject, TCPClient.SocketClientInterfaces interfaces) {
        super.formatAnswer(context, jsonObject, interfaces);
        // A non-zero code from the base handling is passed back unchanged, and nothing is written.
        if (_answer != 0)
            return _answer;

        String name = JsonFunctions.getString(_jsonObject, "name");
        boolean status = JsonFunctions.getBoolean(_jsonObject, "status");

        writeToDB(name, status);

        _interfaces.notifyOnAnswered(ConfigStatusProtocol.class.getSimpleName(), status);

        return 0;
    }

    private void writeToDB(String name, boolean status) {
        MainDBAdapter db = MainDBAdapter.getInstance(_context);
        // Deleting before creating leaves one row per name. Configs is reloaded afterwards so the
        // in-memory values match the table.
        db.deleteRecordConfig(name);
        db.createRecordConfig(name, status ? "1" : "0");
        Configs.getInstance().load(db);
    }
}
