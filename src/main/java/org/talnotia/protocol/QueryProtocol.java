/*
 * Builds the JSON request messages the client sends to the server, one static method per server
 * event. Every builder starts from defaultQuery, which puts the event name under "event", then
 * adds its own fields; most return the serialized string, while getGetUserInfoJson and the two
 * payment card builders return the JsonObject so the caller can add fields before sending.
 * Client-wide values such as device id, language, phone, session and the needData flag are read at
 * call time from the holder returned by StaticVariables.getClient(). Initialization also reads a
 * stored timestamp from the default shared preferences.
 */
package org.talnotia.protocol;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.fenlalio.mobilepaymentssdk.holder.PaymentCardHolder;

import org.talnotia.android.Functions;
import org.talnotia.android.StaticVariables;
import org.talnotia.android.holder.AddressFromMapHolder;
import org.talnotia.android.holder.ClientHolder;
import org.talnotia.android.holder.OrderHistoryHolder;
import org.talnotia.android.holder.OrderHolder;
import org.talnotia.constants.EnumConstants;

@SuppressWarnings("unused")
public class QueryProtocol
{
	/**
	 * Shared starting point for every request, so the server can dispatch on the "event" key; each
	 * caller adds its payload fields to the returned object.
	 */
	private static JsonObject defaultQuery(String event)
	{
		JsonObject json = new JsonObject();
		json.addProperty("event", event);
		return json;
	}
	
	/**
	 * The exception flag only matters when a session exists: true sends an empty token, and false
	 * sends the current Firebase token.
	 */
	public static String getInitializeQuery(Context context, boolean exception)
	{
		JsonObject json = defaultQuery("Initialize");
		ClientHolder clientHolder = StaticVariables.getClient();

		json.addProperty("deviceId", clientHolder.getDeviceId());
		json.addProperty("type", "client");
		json.addProperty("os", "android");
		json.addProperty("lang", clientHolder.getLanguage());
		json.addProperty("version", clientHolder.getAppVersion());
		json.addProperty("lastChangedDataTime", getLastChangedDataTime(context));
		// Without a session, neither "session" nor "token" is written, so the request carries only
		// device, language, version and timestamp data.
		if (clientHolder.getSession() != null)
		{
			json.addProperty("session", clientHolder.getSession().getSession());
			// addToken drops a null Firebase token entirely instead of writing the key.
			addToken(json, exception ? "" : Functions.getInstance().getFirebaseToken());
		}
		return json.toString();
	}
	
	/**
	 * Normal initialization path, which passes false so the Firebase token is included whenever a
	 * session exists.
	 */
	public static String getInitializeQuery(Context context)
	{
		return getInitializeQuery(context, false);
	}
	
	public static String getRegisterQuery(String phone)
	{
		JsonObject json = defaultQuery("Register");
		json.addProperty("username", phone);
		return json.toString();
	}
	
	public static String getLoginQuery(String phone, String password)
	{
		JsonObject json = defaultQuery("Login");
		json.addProperty("username", phone);
		json.addProperty("password", password);
		return json.toString();
	}
	
	public static String getTaxiOnMapQuery(double lat, double lng)
	{
		JsonObject json = defaultQuery("TaxiOnMap");
		json.addProperty("lat", lat);
		json.addProperty("lng", lng);
		return json.toString();
	}
	
	public static String getOrdersHistoryQuery()
	{
		JsonObject json = defaultQuery("OrdersHistory");
		// Sends the enum's ordinal rather than its name, so reordering the HISTORY_MODE constants
		// changes the number the server receives.
		json.addProperty("type", EnumConstants.HISTORY_MODE.BOTH.ordinal());
		return json.toString();
	}
	
	public static String getRatingDriverQuery(OrderHistoryHolder order)
	{
		JsonObject json = defaultQuery("RatingDriver");
		json.addProperty("orderId", order.getId());
		json.addProperty("rating", order.getRating());
		json.addProperty("comments", order.getComments());
		return json.toString();
	}
	
	public static String getConfigStatusQuery(String code)
	{
		JsonObject json = defaultQuery("ConfigStatus");
		json.addProperty("name", code);
		return json.toString();
	}
	
	public static String getOrderCreateQuery(OrderHolder order)
	{
		JsonObject json = defaultQuery("OrderCreate");
		ClientHolder profile = StaticVariables.getClient();
		// getAddress returns null for a missing address, and Gson's add stores that as a JSON
		// null, so an order without a destination still has an "addressTo" key.
		json.add("addressFrom", getAddress(order.getAddressFrom()));
		json.add("addressTo", getAddress(order.getAddressTo()));
		json.addProperty("comments", order.getComments());
		json.addProperty("phone", profile.getPhone());
		json.addProperty("arrivalTime", order.getArrivalTime());
		json.addProperty("isSaveAddress", order.isSaveAddress());
		json.addProperty("carTypesIds", order.getCarTypes());
		json.addProperty("attributesIds", order.getAttributes());
		json.addProperty("passengersCount", order.getPassengersCount());
		json.addProperty("approximatePrice", order.getPrice());
		return json.toString();
	}
	
	public static String getOrderStatusQuery(String orderId)
	{
		JsonObject json = defaultQuery("OrdersStatus");
		// The server expects a list, so the single order id is wrapped by formatOrders together
		// with the client's current needData flag.
		json.add("orders", formatOrders(orderId, StaticVariables.getClient().isNeedData()));
		return json.toString();
	}

	public static String getOrderCancelQuery(OrderHolder order)
	{
		JsonObject json = defaultQuery("OrderCancel");
		json.addProperty("orderId", order.getId());
		// Both the cancel reason and the status are dereferenced here, so the order needs both set
		// before cancelling.
		json.addProperty("cancelReasonId", order.getCancelReason().getId());
		json.addProperty("orderStatus", order.getStatus().get());
		return json.toString();
	}

	public static String getOrderRepeatQuery(String orderId)
	{
		JsonObject json = defaultQuery("OrderRepeat");
		json.addProperty("orderId", orderId);
		return json.toString();
	}

	public static String getOrderResumeQuery()
	{
		return defaultQuery("OrderResume").toString();
	}
	
	public static String getMostPopularAddressGetQuery(boolean preOrder)
	{
		JsonObject json = defaultQuery("MostPopularAddressGet");
		json.addProperty("isAddressFrom", preOrder);
		return json.toString();
	}
	
	public static String getUnregisterQuery()
	{
		return defaultQuery("Unregister").toString();
	}
	
	public static String getSubscribeQuery(boolean subscribe)
	{
		JsonObject json = defaultQuery("Subscribe");
		json.addProperty("subscribed", subscribe);
		return json.toString();
	}
	
	public static String getLogoutQuery()
	{
		return defaultQuery("Logout").toString();
	}

	public static String getPingQuery()
	{
		return defaultQuery("Ping").toString();
	}

	public static String getUpdateTokenQuery(String token)
	{
		JsonObject json = defaultQuery("UpdateToken");
		addToken(json, token);
		return json.toString();
	}

	/**
	 * Returned unserialized so callers can extend the request; getUserInfoGetQuery serializes the
	 * same object unchanged.
	 */
	public static JsonObject getGetUserInfoJson()
	{
      return defaultQuery("UserInfoGet");
   }

	public static String getUserInfoGetQuery()
	{
		return getGetUserInfoJson().toString();
	}
	
	/**
	 * Always yields a one-element array, for example [{"id":"42","needData":true}] for order "42"
	 * when the client needs data.
	 */
	private static JsonArray formatOrders(String orderId, boolean needData)
	{
		JsonArray orders = new JsonArray();
		JsonObject order = new JsonObject();
		order.addProperty("id", orderId);
		order.addProperty("needData", needData);
		orders.add(order);
		return orders;
	}

	public static String getCouponsGetQuery()
	{
		return defaultQuery("CouponsGet").toString();
	}

	public static String getCouponAddQuery(String coupon)
	{
		JsonObject json = defaultQuery("CouponAdd");
		json.addProperty("code", coupon);
		return json.toString();
	}

	public static String getCouponRemoveQuery(int id)
	{
		JsonObject json = defaultQuery("CouponRemove");
		json.addProperty("id", id);
		return json.toString();
	}

	/**
	 * Copies only the card's title, token, type, last digits and expiry month and year into the
	 * request.
	 */
	public static JsonObject getAddPaymentCardJson(PaymentCardHolder card)
	{
		JsonObject json = defaultQuery("CardCreate");
		json.addProperty("title", card.getTitle());
		json.addProperty("token", card.getToken());
		json.addProperty("type", card.getType());
		json.addProperty("lastDigits", card.getLastDigits());
		json.addProperty("expireMonth", card.getExpireMonth());
		json.addProperty("expireYear", card.getExpireYear());
		return json;
	}

	public static JsonObject getRemovePaymentCardJson(int id)
	{
		JsonObject json = defaultQuery("CardDelete");
		json.addProperty("event", "CardDelete");
		json.addProperty("id", id);
		return json;
	}
	
	/**
	 * Null in gives null out. A non-null address must have a city, because the city id is read
	 * without a check.
	 */
	private static JsonObject getAddress(AddressFromMapHolder address)
	{
		JsonObject json = null;
		if (address != null)
		{
			json = new JsonObject();
			json.addProperty("lat", address.getLat());
			json.addProperty("lng", address.getLng());
			json.addProperty("cityId", address.getCity().getId());
			json.addProperty("province", address.getProvince());
			json.addProperty("street", address.getStreet());
			json.addProperty("house", address.getHouse());
			json.addProperty("apartment", address.getApartment());
			json.addProperty("comment", address.getComment());
		}
		return json;
	}
	
	/**
	 * Keeps the "token" key absent rather than null when there is no token; an empty string is
	 * still written.
	 */
	private static void addToken(JsonObject json, String token)
	{
		if (token != null)
		{
			json.addProperty("token", token);
		}
	}
	
	/**
	 * Returns 0 when the timestamp has never been stored under "lastChangedDataTime".
	 */
	private static long getLastChangedDataTime(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getLong("lastChangedDataTime", 0);
	}
}
