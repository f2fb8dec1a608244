package com.galrodor.androidclient.fragments.shop.shopDetails;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrodor.androidclient.R;
import com.galrodor.androidclient.fragments.shop.ShopDetailsFragment;
import com.galrodor.androidclient.models.shop.ShopListModel;

/**
 * Shows the address of the shop held by the parent ShopDetailsFragment and whether it is open now,
 * so it must be hosted as that fragment's child.
 */
public class InfoFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_info, container, false);
        ShopListModel shopListModel = ((ShopDetailsFragment) getParentFragment()).getShopListModel();
        TextView tvAddress = viewGroup.findViewById(R.id.tvInfoAddress);
        TextView tvOpen = viewGroup.findViewById(R.id.tvInfoOpen);

        ShopListModel.Address address = shopListModel.getAddress();
        tvAddress.setText(address.getAddress1() + "\n" + address.getCity() + "\n" + address.getPostcode());
        tvOpen.setText(shopListModel.isOpen() ? "Open now" : "Closed now");
        return viewGroup;
    }
}
