/*
 * Parses one server reply into the status code and its "data" payload, and turns parts of that
 * payload into holder objects for the app. Each subclass calls formatAnswer here first, stops with
 * the status when it is not zero, and then uses the shared builders to read addresses, cities,
 * drivers, car types, user info and order history from the payload. The context, callbacks,
 * payload and status live in fields that formatAnswer rewrites on every call. formatAnswer must
 * therefore run before any builder, because the builders read _context and _jsonObject.
 */
package org.talnotia.protocol;

import android.content.Context;

import com.prilevel.androidtools.holder.DateTimeHolder;
import com.prilevel.androidtools.tools.JsonBuilders;
import com.prilevel.androidtools.tools.JsonFunctions;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.fenlalio.mobilepaymentssdk.holder.PaymentCardHolder;

import java.util.ArrayList;

import org.talnotia.android.Functions;
import org.talnotia.android.StaticVariables;
import org.talnotia.android.TCPClient;
import org.talnotia.android.holder.AddressFromMapHolder;
import org.talnotia.android.holder.CarTypeHolder;
import org.talnotia.android.holder.CityHolder;
import org.talnotia.android.holder.ClientHolder;
import org.talnotia.android.holder.DriverHolder;
import org.talnotia.android.holder.FavoriteAddressHolder;
import org.talnotia.android.holder.OrderHistoryHolder;
import org.talnotia.android.holder.UserInfoHolder;

public class MainProtocol
{
    /**
     * Passed into holder constructors and city lookups, so it must be set before any builder runs.
     */
    protected Context _context;
    protected TCPClient.SocketClientInterfaces _interfaces;
    /**
     * Holds only the "data" member of the reply, not the whole reply.
     */
    protected JsonObject _jsonObject;

    /**
     * Captured once, when the object is built. getUserInfo falls back to it, and
     * OrdersStatusProtocol reads its isNeedData flag.
     */
    protected ClientHolder _client;
    /**
     * Stays -1 until a reply is parsed. Subclasses treat 0 as success and any other value as the
     * result to return unchanged.
     */
    protected int _answer = -1;

    public MainProtocol()
    {
        _client = StaticVariables.getClient();
    }

    public MainProtocol setContext(Context context)
    {
        _context = context;

        return this;
    }

    public MainProtocol setInterfaces(TCPClient.SocketClientInterfaces interfaces)
    {
        _interfaces = interfaces;

        return this;
    }

    /**
     * Reads two keys from the same top-level object. For {"status":0,"data":{"orderId":"a"}},
     * _jsonObject becomes {"orderId":"a"} and _answer becomes 0.
     */
    public MainProtocol setJsonObject(JsonObject jsonObject)
    {
        _jsonObject = JsonFunctions.getJsonObject(jsonObject, "data");
        _answer = JsonFunctions.getInt(jsonObject, "status");

        return this;
    }

    /**
     * Synchronized because it overwrites the shared fields that the subclass then reads while
     * building its callback arguments. It returns the raw status.
     */
    public synchronized int formatAnswer(Context context, JsonObject jsonObject, TCPClient.SocketClientInterfaces interfaces)
    {
        setContext(context);
        setInterfaces(interfaces);
        setJsonObject(jsonObject);

        return _answer;
    }

    /**
     * onMap picks how the city is resolved from the flat "cityId" key; see getCity(int, boolean).
     */
    private FavoriteAddressHolder getFavoriteAddress(JsonObject jsonObject, boolean onMap)
    {
        FavoriteAddressHolder address = new FavoriteAddressHolder(_context);

        address.setServerId(JsonFunctions.getInt(jsonObject, "id"));
        address.setProvince(JsonFunctions.getString(jsonObject, "province"));
        address.setStreet(JsonFunctions.getString(jsonObject, "street"));
        address.setLat(JsonFunctions.getDouble(jsonObject, "lat"));
        address.setLng(JsonFunctions.getDouble(jsonObject, "lng"));
        address.setHouse(JsonFunctions.getString(jsonObject, "house"));
        address.setApartment(JsonFunctions.getString(jsonObject, "apartment"));
        address.setCity(getCity(JsonFunctions.getInt(jsonObject, "cityId"), onMap));

        return address;
    }

    /**
     * Looks for "userInfo" inside the payload. If the payload has no such object, it returns the
     * user info already stored on the client captured at construction. The "card" member is
     * deserialized through the Gson adapter into a payment card holder.
     */
    UserInfoHolder getUserInfo()
    {
        JsonObject user = JsonFunctions.getJsonObject(_jsonObject, "userInfo");
        if(user != null) {
            UserInfoHolder userInfo = new UserInfoHolder();
            userInfo.setId(JsonFunctions.getInt(user, "id"));
            userInfo.setName(JsonFunctions.getString(user, "name"));
            userInfo.setSurname(JsonFunctions.getString(user, "surname"));
            userInfo.setEmail(JsonFunctions.getString(user, "email"));
            userInfo.setRegistrationTime(JsonFunctions.getLong(user, "registrationTime"));
            userInfo.setLastLoginTime(JsonFunctions.getLong(user, "lastLoginTime"));
            userInfo.setOrdersCount(JsonFunctions.getInt(user, "ordersCount"));
            userInfo.setCredits(JsonFunctions.getDouble(user, "credits"));
            userInfo.setSubscribed(JsonFunctions.getBoolean(user, "subscribed"));
            userInfo.setCard(JsonBuilders.getInstance().getAdapter().fromJson(user.get("card"), PaymentCardHolder.class));

            return userInfo;
        }

        return _client.getUserInfo();
    }

    /**
     * Always resolves the id through the lookup path (onMap true). The JSON "title" is applied
     * only when the resulting holder's id is not positive, so a city the lookup does resolve keeps
     * its own title.
     */
    protected CityHolder getCity(JsonObject jsonObject)
    {
        CityHolder city = getCity(JsonFunctions.getInt(jsonObject, "id"), true);
        if(city.getId() <= 0) {
            city.setTitle(JsonFunctions.getString(jsonObject, "title"));
        }

        return city;
    }

    /**
     * true uses the shared Functions lookup, passing false as its third argument. false builds a
     * new CityHolder directly from the context and the id.
     */
    protected CityHolder getCity(int cityId, boolean onMap)
    {
        return onMap ? Functions.getInstance().getCity(_context, cityId, false) : new CityHolder(_context, cityId);
    }

    /**
     * The city comes from a nested "city" object, not a flat id. The result is null whenever the
     * holder reports itself invalid, so callers must accept null addresses.
     */
    protected AddressFromMapHolder getAddress(JsonObject jsonObject)
    {
        AddressFromMapHolder address = new AddressFromMapHolder(_context);

        address.setCity(getCity(JsonFunctions.getJsonObject(jsonObject, "city")));
        address.setProvince(JsonFunctions.getString(jsonObject, "province"));
        address.setStreet(JsonFunctions.getString(jsonObject, "street"));
        address.setHouse(JsonFunctions.getString(jsonObject, "house"));
        address.setApartment(JsonFunctions.getString(jsonObject, "apartment"));
        address.setLat(JsonFunctions.getDouble(jsonObject, "lat"));
        address.setLng(JsonFunctions.getDouble(jsonObject, "lng"));

        return !address.isValid() ? null : address;
    }

    /**
     * Returns a new holder even when jsonObject is null; in that case no field is set. Subclasses
     * may test the id to tell a real driver from this empty holder.
     */
    protected DriverHolder getDriver(JsonObject jsonObject)
    {
        DriverHolder driver = new DriverHolder();

        if (jsonObject != null) {
            driver.setId(JsonFunctions.getInt(jsonObject, "id"));
            driver.setDeviceId(JsonFunctions.getString(jsonObject, "deviceId"));
            driver.setName(JsonFunctions.getString(jsonObject, "name"));
            driver.setPhone(JsonFunctions.getString(jsonObject, "phone"));
            driver.setCarModel(JsonFunctions.getString(jsonObject, "carModel"));
            driver.setCarColor(JsonFunctions.getString(jsonObject, "carColor"));
            driver.setCarNumber(JsonFunctions.getString(jsonObject, "carNumber"));
        }

        return driver;
    }

    /**
     * The id is read from the "appId" key, not "id". When jsonObject is null, an empty holder is
     * returned.
     */
    CarTypeHolder getCarType(JsonObject jsonObject)
    {
        CarTypeHolder carType = new CarTypeHolder();

        if(jsonObject != null) {
            carType.setId(JsonFunctions.getInt(jsonObject, "appId"));
            carType.setNonTaxi(JsonFunctions.getBoolean(jsonObject, "nonTaxi"));
        }

        return carType;
    }

    /**
     * Builds one entry per element of "ordersHistory", in array order. Each entry's from and to
     * addresses go through getAddress and may therefore be null.
     */
    ArrayList<OrderHistoryHolder> getOrdersHistoryList()
    {
        JsonArray jsonArray = JsonFunctions.getJsonArray(_jsonObject, "ordersHistory");
        ArrayList<OrderHistoryHolder> ordersHistory = new ArrayList<>();

        for (int i = 0; i < jsonArray.size(); i++) {
            JsonObject jsonObject = JsonFunctions.getJsonObject(jsonArray, i);
            OrderHistoryHolder history = new OrderHistoryHolder();

            history.setId(JsonFunctions.getString(jsonObject, "id"));
            history.setAddressFrom(getAddress(JsonFunctions.getJsonObject(jsonObject, "addressFrom")));
            history.setAddressTo(getAddress(JsonFunctions.getJsonObject(jsonObject, "addressTo")));
            history.setDriver(getDriver(JsonFunctions.getJsonObject(jsonObject, "driver")));
            history.setDate(formatDate(JsonFunctions.getLong(jsonObject, "date")));
            history.setRating(JsonFunctions.getInt(jsonObject, "rating"));
            history.setComments(JsonFunctions.getString(jsonObject, "comments"));
            history.setPrice(JsonFunctions.getDouble(jsonObject, "price"));
            history.setRebate(JsonFunctions.getDouble(jsonObject, "rebate"));
            // The "pay" object is mapped straight onto OrderHistoryHolder.Pay by the Gson adapter
            // rather than field by field.
            history.setPay(JsonBuilders.getInstance().getAdapter().fromJson(JsonFunctions.getJsonObject(jsonObject, "pay"), OrderHistoryHolder.Pay.class));

            ordersHistory.add(history);
        }

        return ordersHistory;
    }
    /**
     * Turns the raw "date" number into display text through DateTimeHolder, so history entries
     * store a string, not a number.
     */
    private String formatDate(long time)
    {
        return new DateTimeHolder(time).getDateTimeString();
    }
}
