/*
 * One shop with its location, address and reviews. Every nested type is Serializable too, which is
 * needed for the whole object to pass through a Bundle to the shop details; InfoFragment reads the
 * address and the open flag from it there.
 */
package com.galrodor.androidclient.models.shop;

import com.galrodor.androidclient.models.DateModel;
import com.galrodor.androidclient.models.OidModel;

import java.io.Serializable;
import java.util.List;

/**
 * One shop of shop/listInRegion; passed to the shop details as a Serializable.
 */
public class ShopListModel implements Serializable {
    private OidModel _id;
    private String firstName;
    private String lastName;
    private String storeName;
    private String type;
    private String category;
    /**
     * A single stored rating; nothing here derives it from the reviews' own rates.
     */
    private double rate;
    private String profileImage;
    /**
     * The open flag is taken as received; no opening hours are checked on the device.
     */
    private boolean open;
    private GeoLocation geoLocation;
    private Address address;
    private List<ReviewsList> reviews;

    public OidModel get_id() {
        return _id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getStoreName() {
        return storeName;
    }

    public String getType() {
        return type;
    }

    public String getCategory() {
        return category;
    }

    public double getRate() {
        return rate;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public boolean isOpen() {
        return open;
    }

    public GeoLocation getGeoLocation() {
        return geoLocation;
    }

    public Address getAddress() {
        return address;
    }

    public List<ReviewsList> getReviews() {
        return reviews;
    }

    /**
     * Latitude and longitude as plain doubles; no distance is computed in this class.
     */
    public static class GeoLocation implements Serializable {
        private double latitude;
        private double longitude;

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }

    /**
     * Only address1, city and postcode are held, and InfoFragment joins them with line breaks.
     */
    public static class Address implements Serializable {
        private String address1;
        private String city;
        private String postcode;

        public String getAddress1() {
            return address1;
        }

        public String getCity() {
            return city;
        }

        public String getPostcode() {
            return postcode;
        }
    }

    /**
     * One review, with the voter's names, a DateModel and its own rate.
     */
    public static class ReviewsList implements Serializable {
        private Voter voter;
        private DateModel date;
        private double rate;

        public Voter getVoter() {
            return voter;
        }

        public DateModel getDate() {
            return date;
        }

        public double getRate() {
            return rate;
        }
    }

    public static class Voter implements Serializable {
        private String firstName;
        private String lastName;

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }
    }
}
