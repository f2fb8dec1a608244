/*
 * A mutable pair of a product and a count, and the element type of CartSingleton's basket list;
 * unlike the response models, it has setters, so the code changes it in place.
 */
package com.galrodor.androidclient.models;

import com.galrodor.androidclient.models.product.GetInCategoryModel;

/**
 * One basket line: a product and how many of it.
 */
public class CartModel {
    private GetInCategoryModel getInCategoryModel;
    private int quantity;

    public GetInCategoryModel getGetInCategoryModel() {
        return getInCategoryModel;
    }

    public void setGetInCategoryModel(GetInCategoryModel getInCategoryModel) {
        this.getInCategoryModel = getInCategoryModel;
    }

    public int getQuantity() {
        return quantity;
    }

    /**
     * There is no bounds check, so zero or a negative number is stored as given.
     */
    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
