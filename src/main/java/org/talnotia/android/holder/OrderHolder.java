/*
 * Keeps one order's data as mutable fields with plain setters and getters, and carries it across
 * Android Parcel boundaries. That data covers the route ends, timing, price, car, driver, status
 * and an optional route. The public constructor fills defaults. The Parcel constructor applies the
 * same defaults and then overwrites them from the parcel in exactly the order writeToParcel writes
 * them, so those two methods must change together. Nested holders travel as Parcelables, the route
 * is guarded by a presence byte, and isPrior and setId derive or normalise values rather than just
 * storing them.
 */
package org.talnotia.android.holder;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.talnotia.protocol.ConstantsProtocol;

public class OrderHolder
    implements Parcelable
{
    private AddressFromMapHolder _addressFrom;
    private AddressFromMapHolder _addressTo;
    private int _attributes;
    private long _arrivalTime;
    private CancelReasonHolder _cancelReason;
    private OrderStatusHolder _status;
    private String _comments;
    private long _cancelTime;
    private double _distance;
    private double _stillTime;
    private double _price;
    private DirectionHolder _direction;
    private boolean _isSaveAddress;
    private CarTypeHolder _carType;
    private DriverHolder _driver;
    private boolean _isSingleDriver;
    /**
     * Starts null, and setId also stores null for empty input, so callers compare getId() with
     * null rather than with an empty string.
     */
    private String _id = null;

    private int _passengersCount;
    /**
     * An integer carried next to _carType; nothing in this class relates the two, and
     * writeToParcel sends both.
     */
    private int _carTypes;

    public void setAddressFrom(AddressFromMapHolder addressFrom) {
        _addressFrom = addressFrom;
    }

    public void setAddressTo(AddressFromMapHolder addressTo) {
        _addressTo = addressTo;
    }

    public void setArrivalTime(long arrivalTime) {
        _arrivalTime = arrivalTime;
    }

    public void setAttributes(int attributes) {
        _attributes = attributes;
    }

    public void setCancelReason(CancelReasonHolder cancelReason) {
        _cancelReason = cancelReason;
    }

    public void setCancelTime(final long cancelTime) {
        _cancelTime = cancelTime;
    }

    public void setCarType(CarTypeHolder carType) {
        _carType = carType;
    }

    public void setCarTypes(int types) {
        _carTypes = types;
    }

    public void setComments(String comments) {
        _comments = comments;
    }

    public void setDirection(final DirectionHolder direction) {
        _direction = direction;
    }

    public void setDistance(double distance) {
        _distance = distance;
    }

    public void setDriver(DriverHolder driver) {
        _driver = driver;
    }

    public void setPassengersCount(int passengers) {
        _passengersCount = passengers;
    }

    public void setPrice(double price) {
        _price = price;
    }

    public void setSaveAddress(final boolean is) {
        _isSaveAddress = is;
    }

    public void setSingleDriver(final boolean is) {
        _isSingleDriver = is;
    }

    public void setStatus(OrderStatusHolder status) {
        _status = status;
    }

    public void setStillTime(double stillTime) {
        _stillTime = stillTime;
    }

    /**
     * A fresh order has one passenger, is not prior (arrival -1), has status ORDER_NEW, a non-null
     * empty cancel reason and empty comments. The addresses, car type, driver, route and id stay
     * null, and _carTypes stays 0.
     */
    public OrderHolder() {
        _attributes = 0;
        _passengersCount = 1;
        _arrivalTime = -1;
        _cancelReason = new CancelReasonHolder();
        _status = new OrderStatusHolder(ConstantsProtocol.ORDER_STATUS.ORDER_NEW);
        _comments = "";
        _cancelTime = 0;
        _distance = 0;
        _stillTime = 0;
        _price = 0;
        _isSaveAddress = false;
        _isSingleDriver = false;
    }

    /**
     * Sets the same defaults as the public constructor and then reads every field back. Each read
     * must match the type and position of its write in writeToParcel, or every later field is
     * misread. For example, swapping the writes of _carTypes and _attributes without swapping
     * these reads would exchange their values after a round trip.
     */
    protected OrderHolder(Parcel in) {
        _attributes = 0;
        _passengersCount = 1;
        _arrivalTime = -1;
        _cancelReason = new CancelReasonHolder();
        _status = new OrderStatusHolder(ConstantsProtocol.ORDER_STATUS.ORDER_NEW);
        _comments = "";
        _cancelTime = 0;
        _distance = 0;
        _stillTime = 0;
        _price = 0;
        _isSaveAddress = false;
        _isSingleDriver = false;
        _id = in.readString();
        _addressFrom = in.readParcelable(AddressFromMapHolder.class.getClassLoader());
        _addressTo = in.readParcelable(AddressFromMapHolder.class.getClassLoader());
        _carTypes = in.readInt();
        _attributes = in.readInt();
        _passengersCount = in.readInt();
        _arrivalTime = in.readLong();
        _cancelReason = in.readParcelable(CancelReasonHolder.class.getClassLoader());
        _status = in.readParcelable(OrderStatusHolder.class.getClassLoader());
        _comments = in.readString();
        _cancelTime = in.readLong();
        _distance = in.readDouble();
        _stillTime = in.readDouble();
        _price = in.readDouble();
        // Any nonzero byte reads as true, matching the 1 or 0 that writeToParcel writes.
        _isSaveAddress = in.readByte() != 0;
        _carType = in.readParcelable(CarTypeHolder.class.getClassLoader());
        _driver = in.readParcelable(DriverHolder.class.getClassLoader());
        _isSingleDriver = in.readByte() != 0;
        // A zero presence byte skips the route and leaves _direction null. Otherwise the duration
        // and then the point list follow, in the same order as on the write side.
        if (in.readByte() != 0) {
            int duration = in.readInt();
            List<Map<String, String>> directions = new ArrayList<>();
            // List items are loaded with the class loader of this class.
            in.readList(directions, getClass().getClassLoader());
            _direction = new DirectionHolder(duration, directions);
        }
    }

    public String getId() {
        return _id;
    }

    public AddressFromMapHolder getAddressFrom() {
        return _addressFrom;
    }

    public AddressFromMapHolder getAddressTo() {
        return _addressTo;
    }

    public int getCarTypes() {
        return _carTypes;
    }

    public int getAttributes() {
        return _attributes;
    }

    public int getPassengersCount() {
        return _passengersCount;
    }

    public long getArrivalTime() {
        return _arrivalTime;
    }

    public CancelReasonHolder getCancelReason() {
        return _cancelReason;
    }

    public OrderStatusHolder getStatus() {
        return _status;
    }

    public String getComments() {
        return _comments;
    }

    public long getCancelTime() {
        return _cancelTime;
    }

    public double getDistance() {
        return _distance;
    }

    public double getStillTime() {
        return _stillTime;
    }

    public double getPrice() {
        return _price;
    }

    public DirectionHolder getDirection() {
        return _direction;
    }

    public boolean isSaveAddress() {
        return _isSaveAddress;
    }

    public CarTypeHolder getCarType() {
        return _carType;
    }

    public DriverHolder getDriver() {
        return _driver;
    }

    public boolean isSingleDriver() {
        return _isSingleDriver;
    }

    /**
     * Normalises the id: null and "" both store null, while a nonempty string such as "42" is
     * stored unchanged.
     */
    public void setId(String id) {
        if (id != null && id.length() > 0) {
            _id = id;
        } else {
            _id = null;
        }
    }

    /**
     * True only for a strictly positive arrival time: the default -1 and 0 both give false, and
     * 1500 gives true.
     */
    public boolean isPrior() {
        return (_arrivalTime > 0);
    }

    public int describeContents()
    {
        return 0;
    }

    /**
     * The order of the writes defines the parcel layout that the Parcel constructor reads back one
     * field at a time. A new field needs its write here and its read there at the same position.
     */
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(_id);
        dest.writeParcelable(_addressFrom, flags);
        dest.writeParcelable(_addressTo, flags);
        dest.writeInt(_carTypes);
        dest.writeInt(_attributes);
        dest.writeInt(_passengersCount);
        dest.writeLong(_arrivalTime);
        dest.writeParcelable(_cancelReason, flags);
        dest.writeParcelable(_status, flags);
        dest.writeString(_comments);
        dest.writeLong(_cancelTime);
        dest.writeDouble(_distance);
        dest.writeDouble(_stillTime);
        dest.writeDouble(_price);
        dest.writeByte((byte) (_isSaveAddress ? 1 : 0));
        dest.writeParcelable(_carType, flags);
        dest.writeParcelable(_driver, flags);
        dest.writeByte((byte) (_isSingleDriver ? 1 : 0));
        // The route travels as a presence byte, then its duration and its list of point maps.
        dest.writeByte((byte) (_direction != null ? 1 : 0));
        if (_direction != null) {
            dest.writeInt(_direction.getDuration());
            dest.writeList(_direction.getDirections());
        }
    }

    /**
     * Android rebuilds instances through this public static field. createFromParcel hands the
     * parcel to the protected constructor, and newArray only allocates an empty array of the
     * requested size.
     */
    public static final Parcelable.Creator<OrderHolder> CREATOR = new Parcelable.Creator<OrderHolder>()
    {
        public OrderHolder createFromParcel(Parcel in)
        {
            return new OrderHolder(in);
        }

        public OrderHolder[] newArray(int size)
        {
            return new OrderHolder[size];
        }
    };
}
