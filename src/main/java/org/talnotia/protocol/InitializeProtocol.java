/*
 * Handles the initialize answer. When the base handling succeeds, it records whether the server
 * asks for a data refresh and stores the user info on the client. If a refresh is needed, it
 * rewrites the cached cities (with their provinces and car types), cancel reasons, attributes and
 * config, saves the change time, reloads Configs and the car type list, and clears the flag.
 * Listeners are notified only when the method reaches its end.
 */
package org.talnotia.protocol;

import android.content.Context;

import com.prilevel.androidtools.tools.JsonFunctions;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.talnotia.Configs;
import org.talnotia.android.Functions;
import org.talnotia.android.StaticVariables;
import org.talnotia.android.TCPClient;
import org.talnotia.db.MainDBAdapter;

public class InitializeProtocol extends MainProtocol {

    InitializeProtocol() {

    }

    @Override
    public synchronized int formatAnswer(Context c, JsonObject protocolAnswer, TCPClient.SocketClientInterfaces interfaces) {
        super.formatAnswer(c, protocolAnswer, interfaces);
        // A non-zero base code returns at once, without writing anything or notifying listeners.
        if (_answer != 0)
            return _answer;

        MainDBAdapter db = MainDBAdapter.getInstance(_context);
        // The flag is stored on the client first because the branch below reads it back from
        // there.
        _client.setNeedData(JsonFunctions.getBoolean(_jsonObject, "needData"));
        _client.setUserInfo(getUserInfo());


        if (_client.isNeedData()) {
            // Cities are written before cancel reasons. Either step failing returns 1 without
            // notifying: tables already rewritten stay rewritten, and needData stays true because
            // it is cleared only at the end.
            if (!writeToDBCity(db))
                return 1;
            if (!writeToDBCancelReason(db))
                return 1;

            // The change time is saved only after cities and cancel reasons have both been
            // written.
            Functions.getInstance().saveLastChangedDataTime(_context, JsonFunctions.getLong(_jsonObject, "lastChangedDataTime"));
            // Attribute and config results are not checked; an empty array in the answer keeps the
            // old rows of that table.
            writeToDBAttributes(db);
            writeToDBConfig(db);
            // Configs are reloaded only after the config rows are written, and the car type list
            // is rebuilt only after the car type rows exist.
            Configs.getInstance().load(db);
            StaticVariables.getCarTypes().setList(_context);
            // Cleared last, so any early return above leaves the refresh pending.
            _client.setNeedData(false);
        }

        // notify values after data is written
        _interfaces.notifyOnAnswered(InitializeProtocol.class.getSimpleName());

        // Here this is 0, because a non-zero base code already returned above.
        return _answer;
    }

    /**
     * Returns false when the answer has no cities and leaves the old cities untouched. Otherwise
     * it clears the whole city table once, then inserts each city and rewrites its provinces and
     * car types. For example, with city 1 (2 provinces, 3 car types) and city 2 (no provinces),
     * city 1 is fully written, the row for city 2 is inserted, the province check fails, and false
     * comes back; later cities are not written.
     */
    private boolean writeToDBCity(MainDBAdapter dbHandler) {
        JsonArray cityArray = JsonFunctions.getJsonArray(_jsonObject, "city");
        if (cityArray.size() > 0) {
            dbHandler.deleteRecords("city");
            for (int i = 0; i < cityArray.size(); i++) {
                JsonObject json = JsonFunctions.getJsonObject(cityArray, i);
                int cityId = JsonFunctions.getInt(json, "id");
                dbHandler.createRecordCity(
                        cityId,
                        JsonFunctions.getString(json, "title"),
                        JsonFunctions.getString(json, "phone"),
                        JsonFunctions.getDouble(json, "lat"),
                        JsonFunctions.getDouble(json, "lng"),
                        JsonFunctions.getBoolean(json, "active")
                );
                if (!writeToDBCityProvince(dbHandler, cityId, JsonFunctions.getJsonArray(json, "provincies")))
                    return false;
                if (!writeToDBCarTypes(dbHandler, cityId, JsonFunctions.getJsonArray(json, "carTypes")))
                    return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Deletes only this city's provinces before inserting the new ones. An empty array returns
     * false before anything is deleted, which fails the whole initialize.
     */
    private boolean writeToDBCityProvince(MainDBAdapter dbHandler, int cityId, JsonArray provinceArray) {
        if (provinceArray.size() > 0) {
            dbHandler.deleteRecordProvincies(cityId);
            for (int i = 0; i < provinceArray.size(); i++) {
                JsonObject json = JsonFunctions.getJsonObject(provinceArray, i);
                dbHandler.createRecordCityProvince(
                        JsonFunctions.getInt(json, "id"),
                        cityId,
                        JsonFunctions.getString(json, "title")
                );
            }
            return true;
        }

        return false;
    }

    /**
     * Replaces the car types of this city only. The prices sit in a nested "prices" object, and
     * "appId" serves as the car type id. An empty array returns false without deleting anything.
     */
    private boolean writeToDBCarTypes(MainDBAdapter dbHandler, int cityId, JsonArray carTypeArray) {
        if (carTypeArray.size() > 0) {
            dbHandler.deleteRecordCarTypes(cityId);
            for (int i = 0; i < carTypeArray.size(); i++) {
                JsonObject json = JsonFunctions.getJsonObject(carTypeArray, i);
                JsonObject prices = JsonFunctions.getJsonObject(json, "prices");
                dbHandler.createRecordCarType(
                        JsonFunctions.getInt(json, "appId"),
                        cityId,
                        JsonFunctions.getString(json, "titleLT"),
                        JsonFunctions.getString(json, "titleEN"),
                        JsonFunctions.getString(json, "titleRU"),
                        JsonFunctions.getDouble(prices, "boardingPrice"),
                        JsonFunctions.getDouble(prices, "price"),
                        JsonFunctions.getDouble(prices, "groupPrice"),
                        JsonFunctions.getDouble(prices, "minTripPrice"),
                        JsonFunctions.getBoolean(json, "active"),
                        JsonFunctions.getBoolean(json, "nonTaxi")
                );
            }
            return true;
        }

        return false;
    }

    /**
     * An empty config array leaves the existing config rows in place. Otherwise the whole table is
     * cleared and the new rows are inserted.
     */
    private void writeToDBConfig(MainDBAdapter dbHandler) {
        JsonArray configArray = JsonFunctions.getJsonArray(_jsonObject, "config");
        if (configArray.size() > 0) {
            dbHandler.deleteRecords("config");
            for (int i = 0; i < configArray.size(); i++) {
                JsonObject json = JsonFunctions.getJsonObject(configArray, i);
                dbHandler.createRecordConfig(
                        JsonFunctions.getString(json, "name"),
                        JsonFunctions.getString(json, "value")
                );
            }
        }
    }

    /**
     * Replaces the whole cancel reason table. An empty array returns false, which makes initialize
     * return 1.
     */
    private boolean writeToDBCancelReason(MainDBAdapter dbHandler) {
        JsonArray cancelArray = JsonFunctions.getJsonArray(_jsonObject, "cancelReason");
        if (cancelArray.size() > 0) {
            dbHandler.deleteRecords("cancel_reason");
            for (int i = 0; i < cancelArray.size(); i++) {
                JsonObject json = JsonFunctions.getJsonObject(cancelArray, i);
                dbHandler.createRecordCancelReason(
                        JsonFunctions.getInt(json, "id"),
                        JsonFunctions.getString(json, "type"),
                        JsonFunctions.getString(json, "titleLT"),
                        JsonFunctions.getString(json, "titleEN"),
                        JsonFunctions.getString(json, "titleRU")
                );
            }

            return true;
        }

        return false;
    }

    /**
     * Same clear-then-insert pattern for attributes; an empty array keeps the old rows.
     */
    private boolean writeToDBAttributes(MainDBAdapter dbHandler) {
        JsonArray attributeArray = JsonFunctions.getJsonArray(_jsonObject, "attributes");
        if (attributeArray.size() > 0) {
            dbHandler.deleteRecords("attributes");
            for (int i = 0; i < attributeArray.size(); i++) {
                JsonObject json = JsonFunctions.getJsonObject(attributeArray, i);
                dbHandler.createRecordAttribute(
                        JsonFunctions.getInt(json, "type"),
                        JsonFunctions.getString(json, "titleLT"),
                        JsonFunctions.getString(json, "titleEN"),
                        JsonFunctions.getString(json, "titleRU")
                );
            }

            return true;
        }

        return false;
    }
}
