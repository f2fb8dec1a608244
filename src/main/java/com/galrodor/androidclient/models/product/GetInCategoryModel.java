/*
 * One product from the category listing. It is not Serializable, and CartModel wraps it as the
 * product of a basket line.
 */
package com.galrodor.androidclient.models.product;

/**
 * One product of product/getInCategory.
 */
public class GetInCategoryModel {
    private String productId;
    private String catId;
    private String categoryName;
    private String title;
    /**
     * The price is numeric, while quantity is a String read together with unit, so the pack size
     * is shown as text rather than used in arithmetic.
     */
    private double price;
    private String quantity;
    private String unit;
    private int offer;

    public String getProductId() {
        return productId;
    }

    public String getCatId() {
        return catId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getTitle() {
        return title;
    }

    public double getPrice() {
        return price;
    }

    public String getQuantity() {
        return quantity;
    }

    public String getUnit() {
        return unit;
    }

    public int getOffer() {
        return offer;
    }
}
