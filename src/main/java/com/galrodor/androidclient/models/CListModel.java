/*
 * Holds only private fields with getters and no setters or constructor, so values can reach it
 * only through reflection that matches the field names to the response keys. The ordered items and
 * the retailer are nested types built the same way.
 */
package com.galrodor.androidclient.models;

import java.util.List;

/**
 * One past order of the customer, as order/cList sends it.
 */
public class CListModel {
    private DateModel orderDate;
    /**
     * The amount is a plain double; nothing here checks it against the sum of the basket line
     * prices.
     */
    private double amount;
    private String deliveryType;
    private String deliveryNote;
    private String orderNote;
    private List<BasketList> basket;
    private RetailerInfo retailerInfo;

    public DateModel getOrderDate() {
        return orderDate;
    }

    public double getAmount() {
        return amount;
    }

    public String getDeliveryType() {
        return deliveryType;
    }

    public String getDeliveryNote() {
        return deliveryNote;
    }

    public String getOrderNote() {
        return orderNote;
    }

    public List<BasketList> getBasket() {
        return basket;
    }

    public RetailerInfo getRetailerInfo() {
        return retailerInfo;
    }

    /**
     * One ordered line. The item id is wrapped in an OidModel, while RetailerInfo keeps its id as
     * a plain String.
     */
    public static class BasketList {
        private OidModel itemId;
        private String title;
        private int count;
        /**
         * The price is kept per line next to count; this class does not multiply them.
         */
        private double price;

        public OidModel getItemId() {
            return itemId;
        }

        public String getTitle() {
            return title;
        }

        public int getCount() {
            return count;
        }

        public double getPrice() {
            return price;
        }
    }

    public static class RetailerInfo {
        private String _id;
        private String storeName;

        public String get_id() {
            return _id;
        }

        public String getStoreName() {
            return storeName;
        }
    }
}
