/*
 * Holds a single instance, created on first use by Instance(), so every screen reads and writes
 * the same basket, shop, notes, login and reorder state while the process lives. Nothing is saved,
 * so a new process starts empty again. The getters hand out the live lists, so a caller that
 * changes a list changes the shared state. Only Instance() is synchronized; the getters and
 * setters are not.
 */
package com.galrodor.androidclient.singleton;

import com.galrodor.androidclient.models.CListModel;
import com.galrodor.androidclient.models.CartModel;
import com.galrodor.androidclient.models.LoginModel;

import java.util.ArrayList;
import java.util.List;

/**
 * What the screens share while the app runs: the basket and its shop, the order's choices, the
 * age-restricted category ids of the open shop, the order picked for reorder and the signed-in
 * customer.
 */
public class CartSingleton {
    /**
     * Stays null until the first Instance() call creates it.
     */
    private static CartSingleton instance;

    /**
     * Both lists start empty rather than null, so callers can iterate or add before any setter
     * runs.
     */
    private List<CartModel> cartModelList = new ArrayList<>();
    private List<String> catList = new ArrayList<>();
    /**
     * An empty LoginModel rather than null, so getSessionId() returns null before sign-in instead
     * of failing on the model itself.
     */
    private LoginModel loginModel = new LoginModel();
    /**
     * Remains null until setAddressBook is called.
     */
    private LoginModel.UserInfoList.AddressBookList addressBook;
    private CListModel cListModel;
    private String shopId, shopName, deliveryNote, orderNote;
    /** 0 is delivery, 1 is collection. */
    private int deliveryMethod;
    /**
     * The total is stored exactly as given; this class never computes it from the basket.
     */
    private double totalPrice;
    /**
     * A fixed 0.5 with no setter; getServiceCharge() is the only way to read it.
     */
    private final double serviceCharge = 0.5;

    /**
     * Synchronized so that two threads calling at the same moment on first use still get one
     * shared instance.
     */
    public static synchronized CartSingleton Instance() {
        if (instance == null) {
            instance = new CartSingleton();
        }
        return instance;
    }

    public List<CartModel> getCartModelList() {
        return cartModelList;
    }

    public void setCartModelList(List<CartModel> cartModelList) {
        // This swaps the list reference. A caller still holding the old list keeps editing a list
        // that no longer belongs to the singleton.
        this.cartModelList = cartModelList;
    }

    public List<String> getCatList() {
        return catList;
    }

    public void setCatList(List<String> catList) {
        this.catList = catList;
    }

    public LoginModel getLoginModel() {
        return loginModel;
    }

    public void setLoginModel(LoginModel loginModel) {
        this.loginModel = loginModel;
    }

    public LoginModel.UserInfoList.AddressBookList getAddressBook() {
        return addressBook;
    }

    public void setAddressBook(LoginModel.UserInfoList.AddressBookList addressBook) {
        this.addressBook = addressBook;
    }

    public CListModel getcListModel() {
        return cListModel;
    }

    public void setcListModel(CListModel cListModel) {
        this.cListModel = cListModel;
    }

    public String getShopId() {
        return shopId;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public String getDeliveryNote() {
        return deliveryNote;
    }

    public void setDeliveryNote(String deliveryNote) {
        this.deliveryNote = deliveryNote;
    }

    public String getOrderNote() {
        return orderNote;
    }

    public void setOrderNote(String orderNote) {
        this.orderNote = orderNote;
    }

    public int getDeliveryMethod() {
        return deliveryMethod;
    }

    public void setDeliveryMethod(int deliveryMethod) {
        this.deliveryMethod = deliveryMethod;
    }

    public double getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(double totalPrice) {
        this.totalPrice = totalPrice;
    }

    public double getServiceCharge() {
        return serviceCharge;
    }
}
