/*
 * Price and distance values from a price response; both default to 0.0.
 */
package org.talnotia.http.holder;

public class PriceHolder {
    private double _price;
    private double _distance;

    public double getPrice() { return _price; }

    public double getDistance() { return _distance; }
}
