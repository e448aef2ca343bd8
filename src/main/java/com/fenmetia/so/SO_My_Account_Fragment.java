/*
 * Shows the signed-in user's profile. onCreateView inflates the layout, creates the Jawnie_Lib
 * helper and starts a "get_data" server request keyed by the stored user_index. processFinish then
 * fills the labels from the reply's my_profile array on the main thread. onResume loads the stored
 * photo path into a circular image each time the fragment comes to the foreground. Both onResume
 * and processFinish depend on view and lib, which only onCreateView assigns; the fragment
 * lifecycle runs onCreateView before onResume.
 */
package com.fenmetia.so;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.loopj.android.http.RequestParams;

import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SO_My_Account_Fragment extends Fragment implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {

    /**
     * Helper created in onCreateView and used to read stored user details and show dialogs.
     */
    Jawnie_Lib lib;
    View view;

    public SO_My_Account_Fragment() {
        // Required empty public constructor
    }


    @Override
    public void onResume() {
        super.onResume();


        // An empty stored photo path skips the load, so the image view keeps whatever the layout
        // gives it.
        if(!lib.get_user_dets("photo").equals("")) {
            RequestOptions ro = new RequestOptions();
            ro.circleCrop();
            // The stored path is URL-decoded and appended to lib.URLGEN to form the address, and
            // circleCrop makes Glide draw it as a circle. Because this runs in onResume, it
            // repeats whenever the fragment resumes, such as after the edit screen started below
            // closes.
            Glide.with(this)
                    .load(lib.URLGEN+ URLDecoder.decode(lib.get_user_dets("photo"))  )
                    .apply(ro)
                    .into((ImageView) view.findViewById(R.id.imgPhoto));
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
       view = inflater.inflate(R.layout.fragment_so__my__account, container, false);
        lib = new Jawnie_Lib(getActivity());

        // Fetch the profile details of the signed-in user
        RequestParams params = new RequestParams();
        // my_profile is sent with an empty value, together with the user_index read from the
        // stored details.
        params.put("my_profile","");
        String j_user_index = lib.get_user_dets("user_index");
        params.put("user_index",j_user_index);
        // The "get_data" argument matches the tag that processFinish compares before it reads the
        // profile.
        Jawnie_Lib.AsyncAccessServer get_profile = new Jawnie_Lib.AsyncAccessServer(
                SO_My_Account_Fragment.this, params,
                getActivity(), "get_data",true);
        get_profile.execute();

        ImageView imgEditProfile = view.findViewById(R.id.imgEditProfile);
        imgEditProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent exec_edit = new Intent(getActivity(), SO_Update_Profile.class);
                exec_edit.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(exec_edit);
            }
        });

        if(!lib.get_user_dets("photo").equals("")) {


        }

        return view;
    }


    @Override
    public void processFinish(String output, String tag_res) {

        // The reply is handled inside a Runnable posted to the main looper, so the label updates
        // run on the UI thread whichever thread calls processFinish.
        Handler mainHandler = new Handler(Looper.getMainLooper());


        Runnable myRunnable = () -> {

            try {


                // status and message are read first. If either key is missing, getString throws
                // and the catch shows a JSON error dialog.
                JSONObject obj = new JSONObject(output);
                String status = obj.getString("status");
                String message = obj.getString("message");

                if (tag_res == "get_data") {

                    // ERR shows the server's message in a dialog. Any status other than ERR or
                    // SUCC changes nothing on screen.
                    if (status.equals("ERR")) { //ERROR

                        lib.showDiag("School Addition Failed", message);

                    } else if (status.equals("SUCC")) {


                        JSONArray jsonArray = obj.getJSONArray("my_profile");

                        // Every element writes into the same labels, so with several entries the
                        // last one wins, and an empty array leaves the labels as they were.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonobject = jsonArray.getJSONObject(i);


                            // Each field uses getString, so one missing key leaves the earlier
                            // labels already set and jumps to the catch.
                            TextView lblName = view.findViewById(R.id.lblName);
                            lblName.setText(jsonobject.getString("name"));


                            TextView lblEmail = view.findViewById(R.id.lblEmail);
                            lblEmail.setText(jsonobject.getString("email"));


                            TextView lblMobile = view.findViewById(R.id.lblMobile);
                            lblMobile.setText(jsonobject.getString("mobile"));


                            TextView lblPlan = view.findViewById(R.id.lblPlan);
                            lblPlan.setText(jsonobject.getString("product_name"));

                            TextView lblStartDate = view.findViewById(R.id.lblStartDate);
                            lblStartDate.setText(jsonobject.getString("start_date"));

                            TextView lblExpiryDate = view.findViewById(R.id.lblExpiryDate);
                            lblExpiryDate.setText(jsonobject.getString("user_expiry_date"));


                            TextView lblCategory = view.findViewById(R.id.lblCategory);
                            lblCategory.setText(jsonobject.getString("user_category"));


                            TextView lblStatus = view.findViewById(R.id.lblStatus);
                            lblStatus.setText(jsonobject.getString("u_status"));


                            TextView lblUserIndex = view.findViewById(R.id.lblUserIndex);
                            lblUserIndex.setText(jsonobject.getString("user_index"));

                            TextView lblGender = view.findViewById(R.id.lblGender);
                            lblGender.setText(jsonobject.getString("gender"));


                            TextView lblDOB = view.findViewById(R.id.lblDOB);
                            lblDOB.setText(jsonobject.getString("dob"));


                            TextView lblAddress = view.findViewById(R.id.lblAddress);
                            lblAddress.setText(jsonobject.getString("address"));





                        }

                    }

                }


            } catch (JSONException e) {
                lib.showDiag("Json Error : ", e.getMessage().toString());
                e.printStackTrace();
            }


        };
        mainHandler.post(myRunnable);



    }
}
