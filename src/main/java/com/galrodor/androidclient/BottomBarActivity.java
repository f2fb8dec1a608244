/*
 * Hosts a four-tab shopping screen in which a bottom bar drives a FragNavController that keeps a
 * separate fragment stack per tab: shop list, cart, reorder and account. Tab taps go through
 * switchTab, which maps bar ids to controller indices; leaving an account fragment with edited
 * fields first asks whether to save. Fragments call back into the activity to push or pop screens,
 * update the cart badge, toggle the shared progress bar and read the postcode passed in at launch.
 */
package com.galrodor.androidclient;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.galrodor.androidclient.fragments.account.AccountFragment;
import com.galrodor.androidclient.fragments.cart.CartFragment;
import com.galrodor.androidclient.fragments.reorder.ReorderFragment;
import com.galrodor.androidclient.fragments.shop.ShopListFragment;
import com.galrodor.androidclient.models.CartModel;
import com.galrodor.androidclient.singleton.CartSingleton;
import com.galrodor.androidclient.utiles.MyUtiles;
import com.ncapdevi.fragnav.FragNavController;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.BottomBarTab;
import com.roughike.bottombar.OnTabReselectListener;
import com.roughike.bottombar.OnTabSelectListener;

import java.util.List;

public class BottomBarActivity extends AppCompatActivity implements FragNavController.TransactionListener,
        FragNavController.RootFragmentListener {
    /**
     * Stack indices for the controller; they must stay 0 to 3 in this order, matching the tab
     * count of 4 passed at construction and the cases in getRootFragment.
     */
    private final int INDEX_LIST = 0;
    private final int INDEX_BASKET = 1;
    private final int INDEX_REORDER = 2;
    private final int INDEX_ACCOUNT = 3;

    private BottomBar mBottomBar;
    private FragNavController mNavController;
    private AccountFragment accountFragment;
    /**
     * Read once at creation, only to set the initial basket badge; later badge changes come
     * through addBadge.
     */
    private List<CartModel> cartModelList;
    private ProgressBar progressBar;
    private MyUtiles myUtiles;
    /**
     * Taken from the launching intent's "postCode" extra and handed to fragments through
     * getPostCode.
     */
    private String postCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bottom_bar);

        myUtiles = new MyUtiles();
        accountFragment = new AccountFragment();


        progressBar = (ProgressBar) findViewById(R.id.progressBar3);
        mBottomBar = (BottomBar) findViewById(R.id.bottomBar);
        // The controller below is also built with INDEX_LIST as its first tab, so the bar and the
        // container start on the same tab.
        mBottomBar.selectTabAtPosition(INDEX_LIST);
        postCode = getIntent().getExtras().getString("postCode");

        // Any failure while reading the cart or setting the badge leaves the badge unchanged and
        // cartModelList possibly null.
        try {
            cartModelList = CartSingleton.Instance().getCartModelList();
            addBadge(R.id.tab_basket, cartModelList.size());
        } catch (Exception e) {
            //no need to do any thing
        }

        // Passing savedInstanceState lets the controller rebuild its stacks after recreation;
        // passing this as the root listener makes it call getRootFragment for each tab's bottom
        // fragment.
        mNavController = new FragNavController(savedInstanceState, getSupportFragmentManager(), R.id.container, this, 4, INDEX_LIST);
        mNavController.setTransactionListener(this);

        mBottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected (@IdRes final int tabId){
                // Leaving the account tab with unsaved changes asks whether to save them first
                if(tabId != R.id.tab_account){
                    // getCurrentFrag is the top of the active stack, so if another screen is
                    // pushed above the account fragment the tab switches with no prompt.
                    if(mNavController.getCurrentFrag() instanceof AccountFragment) {
                        final AccountFragment accountFragment = (AccountFragment) mNavController.getCurrentFrag();
                        if (accountFragment.isFieldsChanged()){
                            // While the dialog is open the fragment is not switched; closing it
                            // without pressing a button stays on the account tab and selects it
                            // again in the bar.
                            new AlertDialog.Builder(BottomBarActivity.this)
                                    .setTitle("Alert")
                                    .setMessage("Do you want to change the changes?")
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ((AccountFragment) mNavController.getCurrentFrag()).callApiForProfileUpdate();
                                            switchTab(tabId);
                                        }
                                    })
                                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switchTab(tabId);
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            mBottomBar.selectTabAtPosition(INDEX_ACCOUNT);
                                        }
                                    })
                                    .show();
                        }else switchTab(tabId);
                    }else switchTab(tabId);
                }else{
                    switchTab(tabId);
                }
            }
        });

        // Reselecting the active tab does nothing, so it neither pops nor resets that tab's stack.
        mBottomBar.setOnTabReselectListener(new OnTabReselectListener() {
            @Override
            public void onTabReSelected (@IdRes int tabId){
            }
        });
    }

    /**
     * Every known tab hides the progress bar first, so a spinner left by one tab is not shown over
     * another; ids outside the four tabs are ignored.
     */
    private void switchTab(int tabId) {
        switch (tabId) {
            case R.id.tab_list:
                hideProgressBar();
                mNavController.switchTab(INDEX_LIST);
                break;
            case R.id.tab_basket:
                hideProgressBar();
                mNavController.switchTab(INDEX_BASKET);
                break;
            case R.id.tab_reorder:
                hideProgressBar();
                mNavController.switchTab(INDEX_REORDER);
                break;
            case R.id.tab_account:
                hideProgressBar();
                mNavController.switchTab(INDEX_ACCOUNT);
                break;
        }
    }

    public String getPostCode(){
        return postCode;
    }
    /**
     * A count of zero removes the badge instead of showing 0; for example, a cart of 3 items shows
     * 3, and after it is emptied no badge remains.
     */
    public void addBadge(int tabId, int count){
        BottomBarTab tab = mBottomBar.getTabWithId(tabId);
        if(count == 0){
            tab.removeBadge();
        }else{
            tab.setBadgeCount(count);
        }
    }

    public void selectTabAtPosition(int position){
        mBottomBar.selectTabAtPosition(position);
    }

    /**
     * The null checks here and in popFragment cover calls made before onCreate has built the
     * controller.
     */
    public void pushFragment(Fragment fragment){
        if (mNavController != null) {
            mNavController.pushFragment(fragment);
        }
    }

    public void popFragment(){
        if (mNavController != null) {
            mNavController.popFragment();
        }
    }

    /**
     * Unlike push and pop, this has no null check, so it must only run after onCreate.
     */
    public void clearstack(){
        mNavController.clearStack();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mNavController != null) {
            // Writes the tab stacks into the same bundle that onCreate passes back to the
            // controller's constructor.
            mNavController.onSaveInstanceState(outState);
        }
    }

    @Override
    public Fragment getRootFragment(int index) {
        Fragment fragment;
        switch (index) {
            case INDEX_LIST:
                fragment = new ShopListFragment();
                break;
            case INDEX_BASKET:
                fragment = new CartFragment();
                break;
            case INDEX_REORDER:
                fragment = new ReorderFragment();
                break;
            case INDEX_ACCOUNT:
                fragment = new AccountFragment();
                break;
            default:
                throw new IllegalStateException("Need to send an index that we know");
        }
        return fragment;
    }

    @Override
    public void onTabTransaction(Fragment fragment, int index) {
    }

    @Override
    public void onFragmentTransaction(Fragment fragment) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        myUtiles.hideKeyboard(this, findViewById(android.R.id.content));
        return true;
    }

    @Override
    public void onBackPressed() {
        // If the controller's pop throws, for example at a tab's root, the default back handling
        // runs instead.
        try {
            popFragment();
        } catch (Exception e) {
            super.onBackPressed();
        }
    }


    public void showProgressBar(){
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar(){
        // INVISIBLE rather than GONE keeps the bar's layout space, so the surrounding views do not
        // shift when it toggles.
        progressBar.setVisibility(View.INVISIBLE);
    }


}
