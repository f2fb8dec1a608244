/*
 * Shows the cart held in CartSingleton as one swipeable row per CartModel, with a subtotal of
 * price times quantity, the service charge and their sum, plus a delivery or collection choice.
 * onCreateView reads the list, delivery method, login model and category list from the singleton,
 * binds the views and sets the listeners. When the list is null or empty it only hides the cart
 * layout. The row adapter edits the same list object the fragment holds, so its plus, minus and
 * delete handlers recompute the fragment's totals and write the list back to the singleton.
 * Checkout asks for an over-18 confirmation when any item's category id is also in catList. It
 * then opens order confirmation or sign-in, depending on whether a username is stored.
 */
package com.galrodor.androidclient.fragments.cart;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.galrodor.androidclient.BottomBarActivity;
import com.galrodor.androidclient.R;
import com.galrodor.androidclient.fragments.account.SinginFragment;
import com.galrodor.androidclient.models.CartModel;
import com.galrodor.androidclient.models.LoginModel;
import com.galrodor.androidclient.singleton.CartSingleton;
import com.galrodor.androidclient.utiles.MyUtiles;

import java.util.ArrayList;
import java.util.List;

/*
 * CartFragment show all the selected products and their final price plus
 * service charge.
 * */

public class CartFragment extends Fragment {

    TextView tvServiceCharge, tvTotalPrice, tvSubTotalPrice, tvAddNote, tvSubTotalLabel;
    Button btnCheackout;

    BasketItemAdapter basketItemAdapter;
    ListView listView;

    List<CartModel> cartModelList;
    /**
     * Category ids that trigger the over-18 dialog at checkout, matched against each item's
     * getCatId(); the checkout handler calls size() and retainAll on it, so it must be non-null
     * once the cart has items.
     */
    List<String> catList;

    /**
     * 1 selects collection and any other value selects delivery; activeDelivery stores 0 back into
     * the singleton.
     */
    int deliveryMethod;
    /**
     * Subtotal plus service charge, recomputed after every quantity change or delete;
     * proceedToCheckOut passes this value to the singleton.
     */
    double totalPrice;

    RelativeLayout layoutCart, layoutCartEmpty;
    LinearLayout layoutDelivery, layoutCollection;
    RadioButton radioDelivery, radioCollection;

    private LoginModel loginModel;

    MyUtiles myUtiles;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup rootView =
                (ViewGroup) inflater.inflate(R.layout.fragment_cart, container, false);

        myUtiles = new MyUtiles();

        cartModelList = CartSingleton.Instance().getCartModelList();
        deliveryMethod = CartSingleton.Instance().getDeliveryMethod();
        loginModel = CartSingleton.Instance().getLoginModel();
        catList = CartSingleton.Instance().getCatList();

        // With a username in shared preferences, signs in again using it and the stored password;
        // a null username skips the call.
        if (myUtiles.getFromSharedPreference(getContext(), "username") != null) {
            myUtiles.userSignin(getContext(), myUtiles.getFromSharedPreference(getContext(), "username"), myUtiles.getFromSharedPreference(getContext(), "password"));
        }

        listView = (ListView) rootView.findViewById(R.id.listView);
        btnCheackout = (Button) rootView.findViewById(R.id.btn_checkout);

        tvAddNote = (TextView) rootView.findViewById(R.id.textView29);
        tvSubTotalPrice = (TextView) rootView.findViewById(R.id.subtotal_amount);
        tvSubTotalLabel = (TextView) rootView.findViewById(R.id.subtotal_label);
        tvServiceCharge = (TextView) rootView.findViewById(R.id.service_charges);
        tvTotalPrice = (TextView) rootView.findViewById(R.id.cart_total);

        layoutCart = (RelativeLayout) rootView.findViewById(R.id.layoutCart);
        layoutCartEmpty = (RelativeLayout) rootView.findViewById(R.id.layoutCartEmpty);

        layoutDelivery = (LinearLayout) rootView.findViewById(R.id.layoutDelivery);
        layoutCollection = (LinearLayout) rootView.findViewById(R.id.layoutCollection);

        radioDelivery = (RadioButton) rootView.findViewById(R.id.radioButton);
        radioCollection = (RadioButton) rootView.findViewById(R.id.radioButton2);

        // Every listener below is set only for a non-empty cart, so an empty cart shows nothing
        // that can be tapped.
        if (cartModelList == null || cartModelList.size() == 0) {
            changeViewForEmptyCart();
        } else {
            // Called in this branch too, so that layoutCart is made visible now that the list is
            // known to hold items.
            changeViewForEmptyCart();
            // Restores the saved choice so the highlighted row and the radio buttons match the
            // singleton.
            if (deliveryMethod == 1) {
                activeCollection();
            } else {
                activeDelivery();
            }

            // Counts rows, not summed quantities: two rows with quantity 3 each show "Sub total (2
            // item)".
            tvSubTotalLabel.setText("Sub total (" + cartModelList.size() + " item)");
            tvSubTotalPrice.setText("\u00a3 " + String.format("%.2f", calculateSubtotalPrice(cartModelList)));
            tvServiceCharge.setText("\u00a3 " + CartSingleton.Instance().getServiceCharge());

            // Example: one row at 2.50 x 2 and one at 1.00 x 3 give a subtotal of 8.00; with a
            // service charge of 1.5 the total shows "£ 9.50".
            totalPrice = calculateSubtotalPrice(cartModelList) + CartSingleton.Instance().getServiceCharge();
            tvTotalPrice.setText("\u00a3 " + String.format("%.2f", totalPrice));

            try {
                basketItemAdapter = new BasketItemAdapter(getContext(), cartModelList);
                listView.setAdapter(basketItemAdapter);
            } catch (Exception e) {

            }

            layoutDelivery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activeDelivery();
                }
            });

            layoutCollection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activeCollection();
                }
            });

            btnCheackout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Collects one category id per cart row, so duplicates are kept; this does not
                    // affect the empty check after retainAll.
                    List<String> productCatList = new ArrayList<String>();

                    for (int i = 0; i < cartModelList.size(); i++) {
                        productCatList.add(cartModelList.get(i).getGetInCategoryModel().getCatId());
                    }

                    Log.d("catList", String.valueOf(productCatList.size()));
                    Log.d("catList", String.valueOf(catList.size()));

                    // keep only the categories that are also in catList
                    productCatList.retainAll(catList);

                    Log.d("catList", String.valueOf(productCatList.size()));

                    // An empty intersection means no item is in an age-checked category, so
                    // checkout goes ahead without the dialog.
                    if (productCatList.isEmpty()) {
                        proceedToCheckOut();
                    } else {
                        new AlertDialog.Builder(getContext())
                                .setTitle("Attention")
                                .setMessage("Please confirm you are over 18.")
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        proceedToCheckOut();
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    // Cancel only closes the dialog; the cart and the current
                                    // screen stay as they are.
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .show();
                    }
                }
            });

            tvAddNote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((BottomBarActivity) getActivity()).pushFragment(new AddNoteFragment());
                }
            });
        }

        return rootView;
    }

    /**
     * Both branches pass tag "fromCart" to the next fragment, but only the branch with a stored
     * username records totalPrice in the singleton before ConfirmOrderFragment is pushed.
     */
    private void proceedToCheckOut() {

        if (myUtiles.getFromSharedPreference(getContext(), "username") != null) {
            CartSingleton.Instance().setTotalPrice(totalPrice);
            Bundle bundle = new Bundle();
            bundle.putString("tag", "fromCart");
            Fragment fragment = new ConfirmOrderFragment();
            fragment.setArguments(bundle);
            ((BottomBarActivity) getActivity()).pushFragment(fragment);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("tag", "fromCart");
            Fragment fragment = new SinginFragment();
            fragment.setArguments(bundle);
            ((BottomBarActivity) getActivity()).pushFragment(fragment);
        }
    }

    /**
     * Sums price times quantity over every row; a null list gives 0.0. Example: prices 3.00 and
     * 0.50 with quantities 1 and 4 give 3.00 + 2.00 = 5.00.
     */
    private double calculateSubtotalPrice(List<CartModel> cartModelList) {

        double subTotalPrice = 0.0;

        if (cartModelList != null) {
            for (int i = 0; i < cartModelList.size(); i++) {
                double price = cartModelList.get(i).getGetInCategoryModel().getPrice();
                double quantity = cartModelList.get(i).getQuantity();
                double totalPrice = price * quantity;
                subTotalPrice = subTotalPrice + totalPrice;
            }
        }
        return subTotalPrice;
    }

    /**
     * Highlights the collection row in white, greys the delivery row, and stores 1 in the
     * singleton so later screens see the choice.
     */
    private void activeCollection() {
        layoutCollection.setBackgroundColor(Color.parseColor("#ffffff"));
        layoutDelivery.setBackgroundColor(Color.parseColor("#d6d7d7"));
        radioDelivery.setChecked(false);
        radioCollection.setChecked(true);
        CartSingleton.Instance().setDeliveryMethod(1);
    }

    /**
     * Mirrors activeCollection for delivery, storing 0.
     */
    private void activeDelivery() {
        layoutDelivery.setBackgroundColor(Color.parseColor("#ffffff"));
        layoutCollection.setBackgroundColor(Color.parseColor("#d6d7d7"));
        radioDelivery.setChecked(true);
        radioCollection.setChecked(false);
        CartSingleton.Instance().setDeliveryMethod(0);
    }

    /**
     * A null list and an empty list both hide layoutCart; only a list with items shows it.
     */
    private void changeViewForEmptyCart() {

        if (cartModelList != null) {
            if (cartModelList.size() == 0) {
                layoutCart.setVisibility(View.GONE);
            } else {
                layoutCart.setVisibility(View.VISIBLE);
            }
        } else {
            layoutCart.setVisibility(View.GONE);
        }
    }

    /*
    * Custom Adapter to show the product image, title, category, quantity, price.
    * Also give option to increase, decrease and delete the item.
    *
    * Used Glide to display the image into the imageview.
    * */

    private class BasketItemAdapter extends BaseSwipeAdapter {
        private Context mContext;
        /**
         * The same list object as the fragment's cartModelList, so a change made through either
         * name is seen by both.
         */
        private List<CartModel> item;

        public BasketItemAdapter(Context context, List<CartModel> item) {
            mContext = context;
            this.item = item;
        }

        @Override
        public int getCount() {
            return item.size();
        }

        /**
         * Returns no row object; rows read from item by position instead.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Id of the swipe layout inside each row, which the swipe library uses to open the delete
         * action.
         */
        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipeLayout;
        }

        @Override
        public View generateView(int position, ViewGroup parent) {
            // Inflated without a parent; fillValues then binds this view for a given position.
            return LayoutInflater.from(mContext).inflate(R.layout.row_basket_item, null);
        }

        @Override
        public void fillValues(final int position, View convertView) {

            final Button btnDelete = (Button) convertView.findViewById(R.id.button2);
            final ImageView ivImage = (ImageView) convertView.findViewById(R.id.item_image);
            final ImageView ivPlus = (ImageView) convertView.findViewById(R.id.plus_btn);
            final ImageView ivMinus = (ImageView) convertView.findViewById(R.id.minus_btn);
            final TextView tvTitle = (TextView) convertView.findViewById(R.id.item_title);
            final TextView tvCategory = (TextView) convertView.findViewById(R.id.item_category);
            final TextView tvUnit = (TextView) convertView.findViewById(R.id.item_unit);
            final TextView tvPrice = (TextView) convertView.findViewById(R.id.item_price);

            // The image address is built from the product id alone.
            String imageUrl = "https://img.store.example/product/" + item.get(position).getGetInCategoryModel().getProductId() + "/large";

            Glide.with(getContext()).load(imageUrl).into(ivImage);
            tvTitle.setText("" + item.get(position).getGetInCategoryModel().getTitle());
            tvCategory.setText("" + item.get(position).getGetInCategoryModel().getCategoryName());
            tvUnit.setText("QTY: " + item.get(position).getQuantity());
            // Row price is unit price times quantity, formatted to two decimals without a currency
            // sign.
            tvPrice.setText("" + String.format("%.2f", item.get(position).getGetInCategoryModel().getPrice() * item.get(position).getQuantity()));


            ivPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Writes the incremented quantity into the label first; the new value is then
                    // read back from this text.
                    tvUnit.setText("QTY: " + (item.get(position).getQuantity() + 1));

                    // Splitting "QTY: 3" on ':' gives "QTY" and " 3"; trim then turns " 3" into 3
                    // for parseInt.
                    String[] part = tvUnit.getText().toString().split(":");
                    String onlyUnit = part[1];

                    // Matches by product id and updates only the first match, which is the row
                    // shown when ids are unique in the cart.
                    for (int i = 0; i < cartModelList.size(); i++) {
                        if (item.get(position).getGetInCategoryModel().getProductId().equals(cartModelList.get(i).getGetInCategoryModel().getProductId())) {
                            cartModelList.get(i).setQuantity(Integer.parseInt(onlyUnit.trim()));
                            break;
                        }
                    }

                    // Reads the quantity set above, so the row price, subtotal and total all
                    // reflect the new value.
                    tvPrice.setText("" + String.format("%.2f", item.get(position).getGetInCategoryModel().getPrice() * item.get(position).getQuantity()));
                    tvSubTotalPrice.setText("\u00a3 " + String.format("%.2f", calculateSubtotalPrice(cartModelList)));

                    totalPrice = calculateSubtotalPrice(cartModelList) + CartSingleton.Instance().getServiceCharge();
                    tvTotalPrice.setText("\u00a3 " + String.format("%.2f", totalPrice));
                    CartSingleton.Instance().setCartModelList(cartModelList);
                }
            });

            ivMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // At quantity 1 the minus button does nothing; a row can only reach zero items
                    // through delete.
                    if (item.get(position).getQuantity() == 1) {

                    } else {
                        // Same read-back-and-update sequence as the plus handler, one lower: "QTY:
                        // 2" becomes 1.
                        tvUnit.setText("QTY: " + (item.get(position).getQuantity() - 1));

                        String[] part = tvUnit.getText().toString().split(":");
                        String onlyUnit = part[1];

                        for (int i = 0; i < cartModelList.size(); i++) {
                            if (item.get(position).getGetInCategoryModel().getProductId().equals(cartModelList.get(i).getGetInCategoryModel().getProductId())) {
                                cartModelList.get(i).setQuantity(Integer.parseInt(onlyUnit.trim()));
                                break;
                            }
                        }

                        tvPrice.setText("" + String.format("%.2f", item.get(position).getGetInCategoryModel().getPrice() * item.get(position).getQuantity()));
                        tvSubTotalPrice.setText("\u00a3 " + String.format("%.2f", calculateSubtotalPrice(cartModelList)));

                        totalPrice = calculateSubtotalPrice(cartModelList) + CartSingleton.Instance().getServiceCharge();
                        tvTotalPrice.setText("\u00a3 " + String.format("%.2f", totalPrice));

                        CartSingleton.Instance().setCartModelList(cartModelList);
                    }
                }
            });

            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Removes by the bound position from the shared list, then recomputes totals
                    // from what remains.
                    cartModelList.remove(position);
                    CartSingleton.Instance().setCartModelList(cartModelList);

                    tvSubTotalPrice.setText("\u00a3 " + String.format("%.2f", calculateSubtotalPrice(cartModelList)));
                    totalPrice = calculateSubtotalPrice(cartModelList) + CartSingleton.Instance().getServiceCharge();
                    tvTotalPrice.setText("\u00a3 " + String.format("%.2f", totalPrice));

                    ((BottomBarActivity) getActivity()).addBadge(R.id.tab_basket, cartModelList.size());

                    // Makes the list rebind its rows, so each row's listeners are set again with
                    // its new position.
                    notifyDataSetChanged();
                    // Closes any swiped-open rows, so a reused row is not shown with its delete
                    // action open.
                    closeAllItems();

                    // After the last row is deleted this hides the cart layout.
                    changeViewForEmptyCart();
                }
            });
        }
    }
}
