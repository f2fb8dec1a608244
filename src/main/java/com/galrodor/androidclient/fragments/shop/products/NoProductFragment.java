/*
 * Shows a placeholder screen for when there are no products, with a single back control. Tapping
 * it asks the host activity to pop the current fragment, so the host must be a BottomBarActivity.
 */
package com.galrodor.androidclient.fragments.shop.products;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrodor.androidclient.BottomBarActivity;
import com.galrodor.androidclient.R;

public class NoProductFragment extends Fragment {
    TextView tvBack;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_no_product, container, false);

        tvBack = rootView.findViewById(R.id.textView28);


        // The cast assumes the fragment is attached to a BottomBarActivity; popFragment is left to
        // it to return to the previous screen.
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BottomBarActivity) getActivity()).popFragment();
            }
        });
        return rootView;
    }
}
