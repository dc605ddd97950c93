/*
 * Handles a resume reply that carries the current order and the prior order. Both objects are
 * parsed by the same getOrder routine, which fills addresses, counts, times, comments, status, car
 * type and driver. Both holders are then passed to the order callback's onResume. The overridden
 * getDriver adds position, car type and timing to the base driver fields, and gives null when no
 * real driver is present.
 */
package org.talnotia.protocol;

import android.content.Context;

import com.prilevel.androidtools.tools.JsonFunctions;
import com.google.gson.JsonObject;

import org.talnotia.android.TCPClient;
import org.talnotia.android.holder.CarTypeHolder;
import org.talnotia.android.holder.DriverHolder;
import org.talnotia.android.holder.OrderHolder;

public class OrderResumeProtocol extends MainProtocol
{
    OrderResumeProtocol()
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

        OrderHolder order = getOrder(JsonFunctions.getJsonObject(_jsonObject, "order"));
        // Parsed exactly like "order", so a missing prior order still yields a holder, with only
        // its id set.
        OrderHolder priorOrder = getOrder(JsonFunctions.getJsonObject(_jsonObject, "orderPrior"));

        if(_interfaces.getOnOrder() != null) {
            _interfaces.getOnOrder().onResume(order, priorOrder);
        }

        return 0;
    }

    /**
     * Always returns a holder. The remaining fields are filled only when the id read from "id" is
     * not null.
     */
    private OrderHolder getOrder(JsonObject jsonObject)
    {
        OrderHolder order = new OrderHolder();
        order.setId(JsonFunctions.getString(jsonObject, "id"));

        if(order.getId() != null) {
            order.setAddressFrom(getAddress(JsonFunctions.getJsonObject(jsonObject, "addressFrom")));
            order.setAddressTo(getAddress(JsonFunctions.getJsonObject(jsonObject, "addressTo")));
            order.setPassengersCount(JsonFunctions.getInt(jsonObject, "passengersCount"));
            order.setArrivalTime(JsonFunctions.getLong(jsonObject, "arrivalTime"));
            // The car types and attributes are each read as one int from the "carTypesIds" and
            // "attributesIds" keys.
            order.setCarTypes(JsonFunctions.getInt(jsonObject, "carTypesIds"));
            order.setAttributes(JsonFunctions.getInt(jsonObject, "attributesIds"));
            order.setComments(JsonFunctions.getString(jsonObject, "comments"));
            order.getStatus().set(JsonFunctions.getLong(jsonObject, "status"));
            order.setCarType(getCarType(JsonFunctions.getJsonObject(jsonObject, "carType")));
            order.setDriver(getDriver(JsonFunctions.getJsonObject(jsonObject, "driver")));
            // getDriver here is the override below, which can return null, so this check is
            // required before setting timing fields.
            if(order.getDriver() != null) {
                // Overwrites the timeToArrive and targetArriveTime already read from the driver
                // object with the values read from the order object.
                order.getDriver().setTimeToArrive(JsonFunctions.getInt(jsonObject, "timeToArrive"));
                order.getDriver().setTargetArriveTime(JsonFunctions.getLong(jsonObject, "targetArriveTime"));
            }
        }

        return order;
    }

    /**
     * Replaces a driver whose id is not positive with null. For example, a driver object with
     * "id":0 gives null, while "id":12 gets car type, arrival time, position, online state and
     * target time. Such a driver is also always marked as not free.
     */
    @Override
    protected DriverHolder getDriver(JsonObject jsonObject)
    {
        DriverHolder driver = super.getDriver(jsonObject);
        if(driver.getId() > 0) {
            driver.setCarType(new CarTypeHolder(JsonFunctions.getInt(jsonObject, "carTypeId")));
            driver.setTimeToArrive(JsonFunctions.getInt(jsonObject, "timeToArrive"));
            driver.setLat(JsonFunctions.getDouble(jsonObject, "lat"));
            driver.setLng(JsonFunctions.getDouble(jsonObject, "lng"));
            driver.setOnline(JsonFunctions.getBoolean(jsonObject, "online"));
            driver.setTargetArriveTime(JsonFunctions.getLong(jsonObject, "targetArriveTime"));
            driver.setFree(false);
        } else {
            driver = null;
        }

        return driver;
    }
}
