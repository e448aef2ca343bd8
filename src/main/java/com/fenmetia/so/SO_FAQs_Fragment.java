/*
 * Loads FAQs from the server and lists them. onCreateView inflates the layout, keeps it in the
 * view field and starts an AsyncAccessServer request carrying a "faqs" parameter under the
 * "get_data" tag. processFinish later receives the reply text and a tag, moves to the main thread
 * and branches on the tag. A successful "get_data" reply becomes parallel question and answer
 * lists that are fed to SO_FAQS_Adapter; a "new_ticket" reply shows a dialog and, on success,
 * clears two form fields. JSON errors are shown in a dialog.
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

public class SO_FAQs_Fragment extends Fragment implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {
    /**
     * Kept from onCreateView so the reply handler, which runs later, can find the list and the
     * form fields.
     */
    View view;
    Jawnie_Lib lib;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_so__faqs, container, false);

        //=================================== get faqs ===============================================
        RequestParams params = new RequestParams();
        lib = new Jawnie_Lib(getContext());

        params.put("faqs", "");
        Jawnie_Lib.AsyncAccessServer get_faqs = new Jawnie_Lib.AsyncAccessServer(this, params, getActivity(), "get_data", true);
        get_faqs.execute();


        return view;

    }

    @Override
    public void processFinish(final String output, final String tag_res) {
        // Posting to the main looper puts the view and dialog work below on the UI thread,
        // whatever thread called processFinish.
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                // By the time the posted task runs, the fragment may be detached; in that case the
                // reply is dropped.
                if (getActivity() == null) return;
                try {
                    JSONObject jObj = new JSONObject(output);

                    // Both keys are read before any branch, so a reply lacking "status" or
                    // "message" goes straight to the JSONException handler.
                    String status = jObj.getString("status");
                    String message = jObj.getString("message");

                    if (tag_res == "new_ticket") {
                        if (status.equals("ERR")) {
                            lib.showDiag("Oops!", message);
                        } else if (status.equals("SUCC")) {
                            lib.showDiag("Success", message);
                            ((TextInputEditText) view.findViewById(R.id.txtServiceDescription)).setText("");
                            ((TextInputEditText) view.findViewById(R.id.txtProblemDescription)).setText("");
                        }
                    }

                    if (tag_res == "get_data") {
                        if (status.equals("ERR")) {
                            lib.showDiag("School Addition Failed", message);
                        } else if (status.equals("SUCC")) {
                            final ArrayList<String> questions = new ArrayList<String>();
                            final ArrayList<String> answers = new ArrayList<String>();
                            //===============================================================
                            JSONArray faqs = jObj.getJSONArray("faqs");

                            // Each element of "faqs" adds one question and one answer at the same
                            // index, which the adapter relies on to pair them.
                            for (int i = 0; i < faqs.length(); i++) {
                                JSONObject jObj2 = faqs.getJSONObject(i);

                                //==================
                                questions.add(jObj2.getString("question"));
                                answers.add(jObj2.getString("answer"));

                            }

                            ListView listview = view.findViewById(R.id.list);
                            // A new adapter replaces any earlier one each time a successful reply
                            // arrives.
                            SO_FAQS_Adapter adapter = new SO_FAQS_Adapter (getActivity(), questions,answers);
                            listview.setAdapter(adapter);

                        }
                    }

                } catch (JSONException e) {
                    // The parser's message is shown to the user and the stack trace is printed.
                    lib.showDiag("Jsonss Error : ", e.getMessage().toString());

                    e.printStackTrace();
                }
            }});
    }
}
