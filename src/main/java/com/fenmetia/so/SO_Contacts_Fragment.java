package com.fenmetia.so;

import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * The company's contact details (phone, email, address and hours), from the app's strings. The
 * phone number and the email address are links.
 */
public class SO_Contacts_Fragment extends Fragment {

    public SO_Contacts_Fragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_so__contacts, container, false);
        Linkify.addLinks((TextView) view.findViewById(R.id.lblContactPhone), Linkify.PHONE_NUMBERS);
        Linkify.addLinks((TextView) view.findViewById(R.id.lblContactEmail), Linkify.EMAIL_ADDRESSES);
        return view;
    }
}
