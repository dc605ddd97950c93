/*
 * Describes a place through an id, alias, description, formatted address, coordinates, a type and
 * a structured street address. Setters return this so calls chain, for example new
 * PlaceHolder().setId(id).setType(TYPE.CITY). Location cannot change once built. Outside this
 * package an Address is made through Address.builder() and can still be changed afterwards through
 * its own chaining setters. Every field except the type stays null until set.
 */
package org.talnotia.android.holder;

public class PlaceHolder
{
    private String _id;
    private String _alias;
    private String _description;
    private String _formattedAddress;
    private Location _location;
    /**
     * A place with no explicit type counts as STREET.
     */
    private TYPE _type = TYPE.STREET;
    private Address _address;

    public PlaceHolder setAddress(final Address address) {
        _address = address;
        return this;
    }

    public PlaceHolder setAlias(final String alias) {
        _alias = alias;
        return this;
    }

    public PlaceHolder setDescription(final String description) {
        _description = description;
        return this;
    }

    public PlaceHolder setFormattedAddress(final String formattedAddress) {
        _formattedAddress = formattedAddress;
        return this;
    }

    public PlaceHolder setId(final String id) {
        _id = id;
        return this;
    }

    public PlaceHolder setLocation(final Location location) {
        _location = location;
        return this;
    }

    public PlaceHolder setType(final TYPE type) {
        _type = type;
        return this;
    }

    public String getId() {
        return _id;
    }

    public String getAlias() {
        return _alias;
    }

    public Address getAddress() {
        return _address;
    }

    public String getFormattedAddress() {
        return _formattedAddress;
    }

    public String getDescription() {
        return _description;
    }

    public Location getLocation() {
        return _location;
    }

    public TYPE getType() {
        return _type;
    }

    /**
     * A coordinate pair with final fields and no setters, so a new position needs a new Location.
     */
    public static class Location {
        private final double _lat;
        private final double _lng;

        public Location(final double lat, final double lng) {
            _lat = lat;
            _lng = lng;
        }

        public double getLat() {
            return _lat;
        }

        public double getLng() {
            return _lng;
        }
    }

    public static class Address {
        private String _city;
        private String _street;
        private String _house;
        private String _streetLong;

        /**
         * Package-private, so code in other packages creates an Address through builder().
         */
        Address(final String city,
                final String street,
                final String house,
                final String streetLong)
        {
            _city = city;
            _street = street;
            _house = house;
            _streetLong = streetLong;
        }

        /**
         * Address setters change the instance in place and return this, so the change is seen by
         * every PlaceHolder that references the same Address.
         */
        public Address setCity(final String city) {
            _city = city;
            return this;
        }

        public Address setHouse(final String house) {
            _house = house;
            return this;
        }

        public Address setStreet(final String street) {
            _street = street;
            return this;
        }

        public Address setStreetLong(final String streetLong) {
            _streetLong = streetLong;
            return this;
        }

        public String getCity() {
            return _city;
        }

        public String getStreet() {
            return _street;
        }

        public String getHouse() {
            return _house;
        }

        public String getStreetLong() {
            return _streetLong;
        }

        /**
         * Each call returns a new builder whose four parts start null.
         */
        public static AddressBuilder builder() {
            return new AddressBuilder();
        }

        public static class AddressBuilder {
            private String city;
            private String street;
            private String house;
            private String streetLong;

            AddressBuilder() { }

            /**
             * Creates a new Address from the current values on every call, so one builder can
             * produce several instances. Parts never set are passed as null.
             */
            public Address build() {
                return new Address(city, street, house, streetLong);
            }

            public AddressBuilder city(final String city) {
                this.city = city;
                return this;
            }

            public AddressBuilder house(final String house) {
                this.house = house;
                return this;
            }

            public AddressBuilder street(final String street) {
                this.street = street;
                return this;
            }

            public AddressBuilder streetLong(final String streetLong) {
                this.streetLong = streetLong;
                return this;
            }

            /**
             * Prints the builder's pending values, not those of any Address already built from it.
             */
            public String toString() {
                return "PlaceHolder.Address.AddressBuilder(city=" + this.city + ", street=" + this.street + ", house=" + this.house + ", streetLong=" + this.streetLong + ")";
            }
        }
    }

    /**
     * The fixed set of place kinds; PlaceHolder uses STREET when none is set.
     */
    public enum TYPE {
        STREET, ESTABLISHMENT, ADDRESS, CITY, CUSTOM
    }
}
