/*
 * Mutable record of one order: endpoints, driver, car type, distance, still time, price, date,
 * rating, comments, rebate and a nested Pay that splits the amount into cash, company, credits,
 * coupon and card. It can be built empty or seeded from an OrderHolder, then completed through
 * setters. It moves between Android components as a Parcelable, and the nested addresses, driver,
 * car type and Pay are each written and read with their own class loader. writeToParcel and the
 * Parcel constructor must keep one shared field order.
 */
package org.talnotia.android.holder;

import android.os.Parcel;
import android.os.Parcelable;

public class OrderHistoryHolder implements android.os.Parcelable {
	/**
	 * After setId this is null, never an empty string; see the rule there.
	 */
	private String _id = null;
	private AddressFromMapHolder _addressFrom;
	private AddressFromMapHolder _addressTo;

	private DriverHolder _driver;
	private CarTypeHolder _carType;

	private double _distance = 0.0;
	private double _stillTime = 0.0;
	private double _price = 0.0;

	private String _date = "";
	private int _rating = 0;
	private String _comments = "";
	private double _rebate = 0.0;
	/**
	 * A fresh Pay with every amount 0.0, so getPay returns an object unless setPay(null) is
	 * called.
	 */
	private Pay _pay = new Pay();

	/* Constructors */
	public OrderHistoryHolder() {
	}

	/**
	 * Copies only the id, both addresses, driver, car type, distance, still time and price; date,
	 * rating, comments, rebate and pay keep their defaults. The id is taken as is, without the
	 * empty-to-null rule of setId.
	 */
	public OrderHistoryHolder(OrderHolder holder) {
		_id = holder.getId();

		_addressFrom = holder.getAddressFrom();
		_addressTo = holder.getAddressTo();
		_driver = holder.getDriver();
		_carType = holder.getCarType();

		_distance = holder.getDistance();
		_stillTime = holder.getStillTime();
		_price = holder.getPrice();
	}

	public void setAddressFrom(AddressFromMapHolder addressFrom) {
		_addressFrom = addressFrom;
	}

	public void setAddressTo(AddressFromMapHolder addressTo) {
		_addressTo = addressTo;
	}

	public void setCarType(CarTypeHolder carType) {
		_carType = carType;
	}

	public void setComments(String comments) {
		_comments = comments;
	}

	public void setDate(String date) {
		_date = date;
	}

	public void setDistance(double distance) {
		_distance = distance;
	}

	public void setDriver(DriverHolder driver) {
		_driver = driver;
	}

	public void setPay(Pay pay) {
		_pay = pay;
	}

	public void setPrice(double price) {
		_price = price;
	}

	public void setRating(int rating) {
		_rating = rating;
	}

	public void setRebate(double rebate) {
		_rebate = rebate;
	}

	public void setStillTime(double stillTime) {
		_stillTime = stillTime;
	}

	/* getters */
	public String getId() {
		return _id;
	}

	public AddressFromMapHolder getAddressFrom() {
		return _addressFrom;
	}

	public AddressFromMapHolder getAddressTo() {
		return _addressTo;
	}

	public DriverHolder getDriver() {
		return _driver;
	}

	public CarTypeHolder getCarType() {
		return _carType;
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

	public String getDate() {
		return _date;
	}

	public int getRating() {
		return _rating;
	}

	public String getComments() {
		return _comments;
	}

	public double getRebate() {
		return _rebate;
	}

	public Pay getPay() {
		return _pay;
	}

	/* setters */

	public void setId(String id) {
		// Empty and null ids both become null: setId("") stores null, while setId("17") stores
		// "17".
		if ((null != id) && (id.length() > 0)) {
			_id = id;
		} else {
			_id = null;
		}
	}

	/* Parcelable */
	public int describeContents() {
		return 0;
	}

	protected OrderHistoryHolder(Parcel in) {
		_id = in.readString();
		_addressFrom = in.readParcelable(AddressFromMapHolder.class.getClassLoader());
		_addressTo = in.readParcelable(AddressFromMapHolder.class.getClassLoader());
		_driver = in.readParcelable(DriverHolder.class.getClassLoader());
		_carType = in.readParcelable(CarTypeHolder.class.getClassLoader());
		_distance = in.readDouble();
		_stillTime = in.readDouble();
		_price = in.readDouble();
		_date = in.readString();
		_rating = in.readInt();
		_comments = in.readString();
		// Pay is read before rebate, as in writeToParcel; this differs from the field
		// declarations, so new fields must follow the write method, not the field list.
		_pay = in.readParcelable(Pay.class.getClassLoader());
		_rebate = in.readDouble();
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_id);
		// Nested objects are written as their own Parcelables; the constructor reads them back in
		// this same order, each with its type's class loader.
		dest.writeParcelable(_addressFrom, flags);
		dest.writeParcelable(_addressTo, flags);
		dest.writeParcelable(_driver, flags);
		dest.writeParcelable(_carType, flags);
		dest.writeDouble(_distance);
		dest.writeDouble(_stillTime);
		dest.writeDouble(_price);
		dest.writeString(_date);
		dest.writeInt(_rating);
		dest.writeString(_comments);
		dest.writeParcelable(_pay, flags);
		dest.writeDouble(_rebate);
	}

	/**
	 * Android uses this creator to rebuild orders and order arrays from a Parcel.
	 */
	public static final Parcelable.Creator<OrderHistoryHolder> CREATOR = new Parcelable.Creator<OrderHistoryHolder>() {
		public OrderHistoryHolder createFromParcel(Parcel in) {
			return new OrderHistoryHolder(in);
		}

		public OrderHistoryHolder[] newArray(int size) {
			return new OrderHistoryHolder[size];
		}
	};


	/* -------------------------------------- Pay -------------------------------------- */
	public static class Pay implements android.os.Parcelable {
		/**
		 * The five amounts all start at 0.0, and nothing checks that they add up to the order
		 * price.
		 */
		private double _cash = 0.0;
		private double _company = 0.0;
		private double _credits = 0.0;
		private double _coupon = 0.0;
		private double _card = 0.0;

		/* setters */
		public void setCard(double card) {
			_card = card;
		}

		public void setCash(double cash) {
			_cash = cash;
		}

		public void setCompany(double company) {
			_company = company;
		}

		public void setCoupon(double coupon) {
			_coupon = coupon;
		}

		public void setCredits(double credits) {
			_credits = credits;
		}

		/* constructors */
		public Pay() {
		}

		/* getters */
		public double getCash() {
			return _cash;
		}

		public double getCompany() {
			return _company;
		}

		public double getCredits() {
			return _credits;
		}

		public double getCoupon() {
			return _coupon;
		}

		public double getCard() {
			return _card;
		}

		/* Parcelable */
		protected Pay(Parcel in) {
			// Reads cash, company, credits, coupon and card in that order, matching writeToParcel;
			// a mismatch would silently move amounts between kinds.
			_cash = in.readDouble();
			_company = in.readDouble();
			_credits = in.readDouble();
			_coupon = in.readDouble();
			_card = in.readDouble();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeDouble(_cash);
			dest.writeDouble(_company);
			dest.writeDouble(_credits);
			dest.writeDouble(_coupon);
			dest.writeDouble(_card);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Rebuilds Pay objects when an OrderHistoryHolder is read from a Parcel.
		 */
		public static final Creator<Pay> CREATOR = new Creator<Pay>() {
			@Override
			public Pay createFromParcel(Parcel in) {
				return new Pay(in);
			}

			@Override
			public Pay[] newArray(int size) {
				return new Pay[size];
			}
		};
	}
}
