/*
 * Handles an order-status reply. After a zero status, it reads the first element of "orders" into
 * a new order holder, with cancel reason, status, cancel time, price, distance and still time. Car
 * type and driver are added only when a "driver" key exists and the status is neither canceled nor
 * client-released. How much of the driver is filled depends on the isNeedData flag of the client
 * captured at construction. The holder goes to the order callback's onStatus.
 */
package org.talnotia.protocol;

import android.content.Context;

import com.prilevel.androidtools.tools.JsonFunctions;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.talnotia.android.TCPClient;
import org.talnotia.android.holder.CancelReasonHolder;
import org.talnotia.android.holder.CarTypeHolder;
import org.talnotia.android.holder.DriverHolder;
import org.talnotia.android.holder.OrderHolder;

public class OrdersStatusProtocol extends MainProtocol
{
    OrdersStatusProtocol()
    {
        super();
    }

    @Override
    public synchronized int formatAnswer(Context context, JsonObject jsonObject, TCPClient.SocketClientInterfaces interfaces)
    {
        super.formatAnswer(context, jsonObject, interfaces);

        if (_answer != 0) {
            return _answer;
        }

        if(_interfaces.getOnOrder() != null) {
            _interfaces.getOnOrder().onStatus(getOrder());
        }

        return 0;
    }

    private OrderHolder getOrder()
    {
        JsonArray jsonArray = JsonFunctions.getJsonArray(_jsonObject, "orders");
        // Only index 0 is used; any further orders in the array are ignored.
        JsonObject jsonObject = JsonFunctions.getJsonObject(jsonArray, 0);
        OrderHolder order = new OrderHolder();

        order.setCancelReason(getCancelReason(jsonObject));
        // The status must be set before the driver check below, because that check asks this
        // status whether the order is canceled or client-released.
        order.getStatus().set(JsonFunctions.getLong(jsonObject, "orderStatus"));
        order.setCancelTime(JsonFunctions.getLong(jsonObject, "cancelTime"));
        order.setPrice(JsonFunctions.getDouble(jsonObject, "price"));
        order.setDistance(JsonFunctions.getDouble(jsonObject, "distance"));
        order.setStillTime(JsonFunctions.getDouble(jsonObject, "stillTime"));

        // For example, a reply that has "driver" but whose status reports a cancellation leaves
        // both the driver and the car type unset on the order.
        if(JsonFunctions.has(jsonObject, "driver") && !order.getStatus().isOrderCanceled() && !order.getStatus().isClientReleased()) {
            order.setCarType(getCarType(JsonFunctions.getJsonObject(jsonObject, "carType")));
            order.setDriver(getDriverFull(JsonFunctions.getJsonObject(jsonObject, "driver")));
        }

        return order;
    }

    /**
     * Both values come from flat keys on the order object: "cancelReasonType" gives the type and
     * "cancelReason" gives the title.
     */
    private CancelReasonHolder getCancelReason(JsonObject jsonObject)
    {
        CancelReasonHolder cancelReason = new CancelReasonHolder();

        cancelReason.setType(JsonFunctions.getString(jsonObject, "cancelReasonType"));
        cancelReason.setTitle(JsonFunctions.getString(jsonObject, "cancelReason"));

        return cancelReason;
    }

    /**
     * Arrival time, position and online state are always read. The id, contact details, car
     * details, car type and target arrival time are read only when the client reports that it
     * needs data; otherwise they stay at the holder's defaults.
     */
    private DriverHolder getDriverFull(JsonObject jsonObject)
    {
        DriverHolder driver = new DriverHolder();

        driver.setTimeToArrive(JsonFunctions.getInt(jsonObject, "timeToArrive"));
        if(_client.isNeedData()) {
            driver.setId(JsonFunctions.getInt(jsonObject, "id"));
            driver.setDeviceId(JsonFunctions.getString(jsonObject, "deviceId"));
            driver.setName(JsonFunctions.getString(jsonObject, "name"));
            driver.setPhone(JsonFunctions.getString(jsonObject, "phone"));
            driver.setCarNumber(JsonFunctions.getString(jsonObject, "carNumber"));
            driver.setCarModel(JsonFunctions.getString(jsonObject, "carModel"));
            driver.setCarColor(JsonFunctions.getString(jsonObject, "carColor"));
            driver.setCarType(getDriverCarType(JsonFunctions.getJsonObject(jsonObject, "carType")));
            driver.setTargetArriveTime(JsonFunctions.getLong(jsonObject, "targetArriveTime"));
        }
        driver.setLat(JsonFunctions.getDouble(jsonObject, "lat"));
        driver.setLng(JsonFunctions.getDouble(jsonObject, "lng"));
        driver.setOnline(JsonFunctions.getBoolean(jsonObject, "online"));

        return driver;
    }

    /**
     * The id comes from the "id" key, unlike the shared getCarType, which reads "appId".
     */
    private CarTypeHolder getDriverCarType(JsonObject jsonObject)
    {
        return new CarTypeHolder(JsonFunctions.getInt(jsonObject, "id"));
    }
}
