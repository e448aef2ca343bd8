package com.fenmetia.so;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * The text about the company and its service, from the app's strings.
 */
public class SO_About_SO_Fragment extends Fragment {

    public SO_About_SO_Fragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_so__about__so, container, false);
    }
}
