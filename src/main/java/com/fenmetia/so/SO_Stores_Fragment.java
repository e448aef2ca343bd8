/*
 * Loads and lists store locations. onCreateView requests the "stores" list under the tag
 * "get_data", and processFinish parses the reply on the main thread and fills the ListView through
 * SO_STORES_Adapter. processFinish also handles "new_ticket" replies: it shows the result in a
 * dialog and clears two text fields in this fragment's layout.
 */
package com.fenmetia.so;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SO_Stores_Fragment extends Fragment implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {
    View view;
    Jawnie_Lib lib;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_so__stores, container, false);
        RequestParams params = new RequestParams();
        lib = new Jawnie_Lib(getContext());
        // An empty value just names the list to fetch; the reply carries it under the same
        // "stores" key.
        params.put("stores", "");
        new Jawnie_Lib.AsyncAccessServer( this, params,
                getActivity(), "get_data" , true).execute();


        return view;
    }

    @Override
    public void processFinish(final String output, final String tag_res) {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            public void run() {
                // A detached fragment has no activity for the dialog or adapter, so the reply is
                // dropped.
                if (getActivity() == null) return;
                try {
                    JSONObject serverResponse = new JSONObject(output);

                    // Both keys are required in every reply; if either is missing, the catch shows
                    // a dialog.
                    String status = serverResponse.getString("status");
                    final String message = serverResponse.getString("message");

                    // On success both inputs are cleared so the form starts empty; on an error the
                    // typed text is kept for editing.
                    if(tag_res == "new_ticket") {
                        if (status.equals("ERR")) {
                            lib.showDiag("Oops!", message);
                        }
                        if (status.equals("SUCC")) {
                            lib.showDiag("Success", message);
                            TextInputEditText txtServiceDescription = view.findViewById(R.id.txtServiceDescription);
                            txtServiceDescription.setText("");

                            TextInputEditText txtProblemDescription = view.findViewById(R.id.txtProblemDescription);
                            txtProblemDescription.setText("");
                        }
                    }


                    if(tag_res == "get_data") {
                        if (status.equals("ERR")) {
                            lib.showDiag("School Addition Failed", message);
                        }
                        if (status.equals("SUCC")) {
                            ArrayList<String> names = new ArrayList<String>();
                            ArrayList<String> emails = new ArrayList<String>();
                            ArrayList<String> phones = new ArrayList<String>();
                            ArrayList<String> addresses = new ArrayList<String>();

                            // Unlike the plan lists, "stores" is required in a successful reply;
                            // without it, getJSONArray throws and the catch shows a dialog.
                            JSONArray data = serverResponse.getJSONArray("stores");
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject obj = data.getJSONObject(i);
                                names.add(obj.getString("name"));
                                addresses.add(obj.getString("address"));
                                phones.add(obj.getString("phone"));
                                emails.add(obj.getString("email"));
                            }


                            ListView list=view.findViewById(R.id.list);
                            // The adapter takes the parallel lists as names, addresses, phones,
                            // emails, and index i in each one describes the same store.
                            SO_STORES_Adapter adapter = new SO_STORES_Adapter(getActivity(), names, addresses, phones, emails);
                            list.setAdapter(adapter);
                        }
                    }

                } catch (JSONException e) {
                    lib.showDiag("Jsonss Error : ", e.getMessage().toString() );
                    e.printStackTrace();
                }
            }
        };
        mainHandler.post(myRunnable);

    }
}
