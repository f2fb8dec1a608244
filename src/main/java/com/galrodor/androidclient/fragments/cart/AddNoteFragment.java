/*
 * Lets the user edit a delivery note and an order note that are kept in the shared CartSingleton.
 * Both fields are prefilled from the singleton, with a null note shown as empty. Save writes both
 * texts back, even if unchanged or empty, then pops the fragment. Cancel pops without writing, so
 * edits are lost.
 */
package com.galrodor.androidclient.fragments.cart;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galrodor.androidclient.BottomBarActivity;
import com.galrodor.androidclient.R;
import com.galrodor.androidclient.singleton.CartSingleton;

public class AddNoteFragment extends Fragment {

    TextView tvCancel,tvSave;
    EditText etDelivaryNote,etOrderNote;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_add_note, container, false);

        tvCancel=(TextView)parentView.findViewById(R.id.textView32);
        tvSave=(TextView)parentView.findViewById(R.id.textView29);

        etDelivaryNote=(EditText)parentView.findViewById(R.id.edit_note_driver);
        etOrderNote=(EditText)parentView.findViewById(R.id.edit_note_driver1);

        // After any save, the singleton holds non-null strings, possibly empty. The null check
        // matters only before the first save.
        etDelivaryNote.setText(CartSingleton.Instance().getDeliveryNote()==null?"":CartSingleton.Instance().getDeliveryNote());

        etOrderNote.setText(CartSingleton.Instance().getOrderNote()==null?"":CartSingleton.Instance().getOrderNote());

        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both notes are written before popFragment, so they are stored before this screen
                // is removed.
                CartSingleton.Instance().setDeliveryNote(etDelivaryNote.getText().toString());
                CartSingleton.Instance().setOrderNote(etOrderNote.getText().toString());

                ((BottomBarActivity)getActivity()).popFragment();
            }
        });

        // Cancel leaves the singleton untouched, discarding anything typed.
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BottomBarActivity)getActivity()).popFragment();
            }
        });
        return parentView;
    }

}
