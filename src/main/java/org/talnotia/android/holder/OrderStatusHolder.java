/*
 * Wraps an order status held as a long bit mask and exposes it as nine cached boolean flags. set
 * stores the mask and recomputes every flag by testing whether all bits of the matching
 * ORDER_STATUS constant are present, so one mask can raise several flags at once. getCurrent and
 * getCurrentEncourage then each pick a single answer from those flags by a fixed priority. The
 * Parcel constructor restores the mask and flags as written instead of calling set, so it and
 * writeToParcel must keep the same order.
 */
package org.talnotia.android.holder;

import android.os.Parcel;
import android.os.Parcelable;

import org.talnotia.protocol.ConstantsProtocol;

public class OrderStatusHolder
        implements Parcelable
{
    /**
     * The raw mask. The boolean fields below are derived from it and stay in step only through
     * set, or by reading a parcel written from a consistent instance.
     */
    private long _status;
    private boolean _isOrderNew;
    private boolean _isOrderCanceled;
    private boolean _isOrderInProgress;
    private boolean _isClientBoarded;
    private boolean _isClientReleased;
    private boolean _isEncourage1;
    private boolean _isEncourage2;
    private boolean _isEncourage3;
    private boolean _isCanceledByDriver;

    public boolean isOrderNew() {
        return _isOrderNew;
    }

    public boolean isOrderCanceled() {
        return _isOrderCanceled;
    }

    public boolean isOrderInProgress() {
        return _isOrderInProgress;
    }

    public boolean isClientBoarded() {
        return _isClientBoarded;
    }

    public boolean isClientReleased() {
        return _isClientReleased;
    }

    public boolean isEncourage1() {
        return _isEncourage1;
    }

    public boolean isEncourage2() {
        return _isEncourage2;
    }

    public boolean isEncourage3() {
        return _isEncourage3;
    }

    public boolean isCanceledByDriver() {
        return _isCanceledByDriver;
    }

    public OrderStatusHolder(ConstantsProtocol.ORDER_STATUS status) {
        this(status.getValue());
    }

    /**
     * Going through set makes the flags agree with the mask from construction on.
     */
    public OrderStatusHolder(long status) {
        set(status);
    }

    public long get() {
        return _status;
    }

    public void set(long status) {
        // The whole mask is replaced, not merged, so set(ORDER_CANCELED) drops whatever bits were
        // set before.
        _status = status;

        // Each flag is true only when every bit of its constant appears in _status; extra bits in
        // _status do not affect it.
        _isOrderNew = ((_status
                & ConstantsProtocol.ORDER_STATUS.ORDER_NEW.getValue())
                    == ConstantsProtocol.ORDER_STATUS.ORDER_NEW.getValue());

        _isOrderCanceled = ((_status
                & ConstantsProtocol.ORDER_STATUS.ORDER_CANCELED.getValue())
                    == ConstantsProtocol.ORDER_STATUS.ORDER_CANCELED.getValue());

        _isOrderInProgress = ((_status
                & ConstantsProtocol.ORDER_STATUS.ORDER_IN_PROGRESS.getValue())
                    == ConstantsProtocol.ORDER_STATUS.ORDER_IN_PROGRESS.getValue());

        _isClientBoarded = ((_status
                & ConstantsProtocol.ORDER_STATUS.CLIENT_BOARDED.getValue())
                    == ConstantsProtocol.ORDER_STATUS.CLIENT_BOARDED.getValue());

        _isClientReleased = ((_status
                & ConstantsProtocol.ORDER_STATUS.CLIENT_RELEASED.getValue())
                    == ConstantsProtocol.ORDER_STATUS.CLIENT_RELEASED.getValue());

        _isEncourage1 = ((_status
                & ConstantsProtocol.ORDER_STATUS.ENCOURAGE_1.getValue())
                    == ConstantsProtocol.ORDER_STATUS.ENCOURAGE_1.getValue());

        _isEncourage2 = ((_status
                & ConstantsProtocol.ORDER_STATUS.ENCOURAGE_2.getValue())
                    == ConstantsProtocol.ORDER_STATUS.ENCOURAGE_2.getValue());

        _isEncourage3 = ((_status
                & ConstantsProtocol.ORDER_STATUS.ENCOURAGE_3.getValue())
                    == ConstantsProtocol.ORDER_STATUS.ENCOURAGE_3.getValue());

        _isCanceledByDriver = ((_status
                & ConstantsProtocol.ORDER_STATUS.CANCELED_BY_DRIVER.getValue())
                    == ConstantsProtocol.ORDER_STATUS.CANCELED_BY_DRIVER.getValue());
    }

    public void set(ConstantsProtocol.ORDER_STATUS status) {
        set(status.getValue());
    }

    /**
     * Its mean that passed status present in current value
     */
    public boolean isAvailable(ConstantsProtocol.ORDER_STATUS status) {
        // Tests _status directly instead of a cached flag, so it answers for any ORDER_STATUS
        // constant, including ones without a field here.
        return ((_status & status.getValue()) == status.getValue());
    }

    /**
     * Return one of status: NEW, IN_PROCESS, CANCELED, BOARDED, RELEASED, or ERROR if none is set
     */
    public ConstantsProtocol.ORDER_STATUS getCurrent() {

        // The checks run in a fixed order and the first match wins, so a mask carrying both the
        // ORDER_NEW and CLIENT_BOARDED bits reports ORDER_NEW. The encourage and
        // canceled-by-driver flags are never consulted here.
        if (_isOrderNew) {
            return ConstantsProtocol.ORDER_STATUS.ORDER_NEW;
        }

        if (_isOrderInProgress) {
            return ConstantsProtocol.ORDER_STATUS.ORDER_IN_PROGRESS;
        }

        if (_isOrderCanceled) {
            return ConstantsProtocol.ORDER_STATUS.ORDER_CANCELED;
        }

        if (_isClientBoarded) {
            return ConstantsProtocol.ORDER_STATUS.CLIENT_BOARDED;
        }

        if (_isClientReleased) {
            return ConstantsProtocol.ORDER_STATUS.CLIENT_RELEASED;
        }

        return ConstantsProtocol.ORDER_STATUS.ERROR;
    }

    /**
     * Is any encourage available
     */
    public boolean isEncourage() {
        return (_isEncourage1 || _isEncourage2 || _isEncourage3);
    }

    /**
     * Return current encourage status, or defaultValue if none is set
     */
    public long getCurrentEncourage(long defaultValue) {
        // Checks the highest level first: with both the ENCOURAGE_1 and ENCOURAGE_3 bits set, the
        // result is the value of ENCOURAGE_3.
        if (_isEncourage3) {
            return ConstantsProtocol.ORDER_STATUS.ENCOURAGE_3.getValue();
        }
        else
        if (_isEncourage2) {
            return ConstantsProtocol.ORDER_STATUS.ENCOURAGE_2.getValue();
        }
        else
        if (_isEncourage1) {
            return ConstantsProtocol.ORDER_STATUS.ENCOURAGE_1.getValue();
        }
        return defaultValue;
    }

    /**
     * Takes the flags as written rather than recomputing them through set, so they mirror the
     * sender's fields exactly. The read order must match writeToParcel.
     */
    protected OrderStatusHolder(Parcel in) {
        _status = in.readLong();
        _isOrderNew = in.readByte() != 0;
        _isOrderCanceled = in.readByte() != 0;
        _isOrderInProgress = in.readByte() != 0;
        _isClientBoarded = in.readByte() != 0;
        _isClientReleased = in.readByte() != 0;
        _isEncourage1 = in.readByte() != 0;
        _isEncourage2 = in.readByte() != 0;
        _isEncourage3 = in.readByte() != 0;
        _isCanceledByDriver = in.readByte() != 0;
    }

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(_status);
        dest.writeByte((byte) (_isOrderNew ? 1 : 0));
        dest.writeByte((byte) (_isOrderCanceled ? 1 : 0));
        dest.writeByte((byte) (_isOrderInProgress ? 1 : 0));
        dest.writeByte((byte) (_isClientBoarded ? 1 : 0));
        dest.writeByte((byte) (_isClientReleased ? 1 : 0));
        dest.writeByte((byte) (_isEncourage1 ? 1 : 0));
        dest.writeByte((byte) (_isEncourage2 ? 1 : 0));
        dest.writeByte((byte) (_isEncourage3 ? 1 : 0));
        dest.writeByte((byte) (_isCanceledByDriver ? 1 : 0));
    }

    /**
     * Android rebuilds instances through this public static field, which delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<OrderStatusHolder> CREATOR = new Parcelable.Creator<OrderStatusHolder>()
    {
        public OrderStatusHolder createFromParcel(Parcel in)
        {
            return new OrderStatusHolder(in);
        }

        public OrderStatusHolder[] newArray(int size)
        {
            return new OrderStatusHolder[size];
        }
    };
}
