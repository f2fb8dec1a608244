/*
 * Shows the order-complete screen and routes its one button by the "tag" argument: "fromReorder"
 * clears the activity's fragment stack, and any other tag switches to the tab at position 2. The
 * seeMyOrder flag set on that second path stays on this fragment instance, so if its view is
 * created again, the stack is cleared immediately.
 */
package com.galrodor.androidclient.fragments.cart;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galrodor.androidclient.BottomBarActivity;
import com.galrodor.androidclient.R;

/*
* A simple {@link Fragment} subclass.
* */
public class OrderCompleteFragment extends Fragment {

    Button btnMyOrder;
    /**
     * Keeps this value when reading the arguments throws, for example when there are none, and
     * when they hold no tag.
     */
    String tag = "";
    boolean seeMyOrder = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup rootView =
                (ViewGroup) inflater.inflate(R.layout.fragment_order_complete, container, false);

        btnMyOrder = (Button) rootView.findViewById(R.id.btn_my_order);

        try {
            tag = getArguments().getString("tag", "");
        } catch (Exception e) {

        }

        // Is true only when the button was pressed on an earlier view of this same instance.
        if (seeMyOrder) {
            ((BottomBarActivity) getActivity()).clearstack();
        }

        btnMyOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (tag.equals("fromReorder")) {
                    ((BottomBarActivity) getActivity()).clearstack();
                } else {
                    seeMyOrder = true;
                    ((BottomBarActivity) getActivity()).selectTabAtPosition(2);
                }
            }
        });
        return rootView;
    }
}
