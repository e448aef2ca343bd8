/*
 * A fragment for ordering service plans and raising support tickets. onCreateView sends a
 * "get_data" request for plans, ticket categories, speeds, validity options and services, and
 * wires buttons that open SO_Ticket_Status, place an order or submit a ticket. Every server reply
 * comes back through processFinish, which moves to the main thread and branches on the request
 * tag. The chosen speed, validity and service live in fields, and each card tap calls calculate.
 * calculate asks for a "get_total_charge" quote only once all three are set, and the quote reply
 * fills the cost fields that the buy button sends.
 */
package com.fenmetia.so;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SO_Services_Fragment extends Fragment implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {
    View view;
    Jawnie_Lib lib;
    /**
     * Current selections; calculate treats an empty string as "not chosen", so all three start
     * unselected.
     */
    String speed = "";
    String validity = "";
    String service = "";
    /**
     * Set from the latest successful quote reply and sent unchanged with the order; total_cost
     * holds the server's "cost", not the taxed figure shown on screen.
     */
    String total_cost = "";
    String installation_cost = "";

    private ArrayList<CardView> childViews = new ArrayList<>();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_so__services, container, false);
        // Each key with an empty value names one list to fetch; processFinish looks for the reply
        // lists under these same keys.
        RequestParams params = new RequestParams();
        lib = new Jawnie_Lib(getContext());
        params.put("plans", "");
        params.put("ticket_categories", "");
        params.put("speeds", "");
        params.put("validity", "");
        params.put("services", "");
        new Jawnie_Lib.AsyncAccessServer( this, params,
                getActivity(), "get_data", true ).execute();

        String mode = lib.get_user_dets("mode");
        if(mode.equals("")) {

        }

        // Both labels open the same status screen and differ only in the "mode" extra:
        // "my_product_orders" here, "tickets" below.
        TextView lblTrackOrders = view.findViewById(R.id.lblTrackOrders);
        lblTrackOrders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SO_Ticket_Status.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("mode", "my_product_orders");
                startActivity(intent);
            }
        });

        TextView lblMyTickets = view.findViewById(R.id.lblMyTickets);
        lblMyTickets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SO_Ticket_Status.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("mode", "tickets");
                startActivity(intent);
            }
        });


        // Sends whatever the fields hold from the last quote. The button is shown only by a
        // successful quote, and it is hidden again when a selection is incomplete, a quote fails
        // or an order succeeds.
        Button btnBuyNow = view.findViewById(R.id.btnBuyNow);
        btnBuyNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestParams params = new RequestParams();
                lib = new Jawnie_Lib(getContext());
                params.put("user_index", lib.get_user_dets("user_index"));
                params.put("speed", speed);
                params.put("validity", validity);
                params.put("service", service);
                params.put("status", "NEW");
                params.put("installation_fee", installation_cost);
                params.put("total_cost", total_cost);

                new Jawnie_Lib.AsyncAccessServer( SO_Services_Fragment.this, params,
                        getActivity(), "service_order" , true).execute();
            }
        });

        Button btnSubmitTicket = view.findViewById(R.id.btnSubmitTicket);
        btnSubmitTicket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The form is read on each tap, so the latest spinner choice and text are used.
                Spinner spinServiceDescription = view.findViewById(R.id.spinServiceDescription);
                // The spinner has no selection until the categories have been loaded
                Object selectedItem = spinServiceDescription.getSelectedItem();
                String service_description = selectedItem == null ? "" : selectedItem.toString();
                TextInputEditText txtProblemDescription = view.findViewById(R.id.txtProblemDescription);
                String problem_description = txtProblemDescription.getText().toString();
                String user_index = lib.get_user_dets("user_index");


                // A blank category or blank text stops the request with a dialog; text made only
                // of spaces passes this check.
                if(service_description.equals("") || problem_description.equals("") ){
                    lib.showDiag("Oops!", "Fill in all the fields");
                } else {
                    RequestParams params = new RequestParams();
                    lib = new Jawnie_Lib(getContext());
                    params.put("service_description", service_description);
                    params.put("problem_description", problem_description);
                    params.put("user_index", user_index);
                    params.put("status", "PENDING");
                    String mode = lib.get_user_dets("mode");
                    params.put("mode", mode);

                    // The toast appears as soon as the request is started, before any reply
                    // arrives.
                    new Jawnie_Lib.AsyncAccessServer( SO_Services_Fragment.this, params,
                            getActivity(), "new_ticket" , false).execute();

                    Toast.makeText(getContext(), "Submitting your ticket", Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Opens the same screen as lblMyTickets, in "tickets" mode.
        Button btnTicketStatus = view.findViewById(R.id.btnTicketStatus);
        btnTicketStatus.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), SO_Ticket_Status.class);
                intent.putExtra("mode", "tickets");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

    return view;
    }



    @Override
    public void processFinish(final String output, final String tag_res) {
        // Parsing and all view updates run in a Runnable posted to the main looper, because views
        // may only be touched on that thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            public void run() {
                // Drops the reply if the fragment has been detached, since dialogs, adapters and
                // inflaters below need a live activity and context.
                if (getActivity() == null) return;
                try {
                    JSONObject serverResponse = new JSONObject(output);

                    // Every reply must carry both "status" and "message"; if either is missing,
                    // getString throws and the catch shows a dialog instead of running any tag
                    // branch.
                    String status = serverResponse.getString("status");
                    final String message = serverResponse.getString("message");


                    // Reply to calculate's quote request.
                    if(tag_res.equals("get_total_charge")){
                        // A failed quote clears the price labels and hides the buy button, so no
                        // order can be placed for a bundle the server rejected.
                        if (status.equals("ERR")) {
                            TextView lblCost = view.findViewById(R.id.lblCost);
                            lblCost.setText("Bundle not found");

                            TextView lblAddedCost = view.findViewById(R.id.lblAddedCost);
                            lblAddedCost.setText("");

                            Button btnBuyNow = view.findViewById(R.id.btnBuyNow);
                            btnBuyNow.setVisibility(View.INVISIBLE);

                            TextView lblTax = view.findViewById(R.id.lblTax);
                            lblTax.setText("");
                        }

                        if (status.equals("SUCC")) {
                            //set the cost
                            TextView lblAddedCost = view.findViewById(R.id.lblAddedCost);
                            lblAddedCost.setText(serverResponse.getString("cost_description"));

                            // Stored for the buy button; the strings are kept exactly as the
                            // server sent them.
                            installation_cost = serverResponse.getString("installation_fee");
                            total_cost = serverResponse.getString("cost");

                            TextView lblMonthlyCost = view.findViewById(R.id.lblMonthlyCost);
                            lblMonthlyCost.setText("Monthly : $" +serverResponse.getString("monthly"));
                            // Example: a "cost" of "100" gives 100 * 1.05 = 105.0, shown as "Total
                            // $105.0". The tax is added only to the label, and total_cost stays
                            // "100".
                            double vat = 0.05;

                            double total = Double.parseDouble(serverResponse.getString("cost")) * (1+vat);

                            TextView lblTax = view.findViewById(R.id.lblTax);
                            lblTax.setText("+ Tax (5%)");

                            total_cost = total_cost;

                            TextView lblCost = view.findViewById(R.id.lblCost);
                            lblCost.setText("Total $"+total);

                            Button btnBuyNow = view.findViewById(R.id.btnBuyNow);
                            btnBuyNow.setVisibility(View.VISIBLE);
                        }
                    }

                    // Reply to the buy button. On success the button is hidden, so the same order
                    // can't be sent again until a new quote succeeds.
                    if(tag_res.equals("service_order")) {
                        if (status.equals("ERR")) {
                            lib.showDiag("Oops!", message);
                        }
                        if (status.equals("SUCC")) {
                            lib.showDiag("Completed", message);
                            Button btnBuyNow = view.findViewById(R.id.btnBuyNow);
                            btnBuyNow.setVisibility(View.INVISIBLE);
                        }
                    }


                    // Builds the selection UI from whichever lists the reply contains. Each list
                    // is optional, so the filtered reply requested by a service tap, which holds
                    // only "speeds", rebuilds just the speed cards.
                    if(tag_res == "get_data") {
                        if (status.equals("ERR")) {
                            lib.showDiag("School Addition Failed", message);
                        }
                        if (status.equals("SUCC")) {
                            // Parallel lists: index i in each one describes the same plan.
                            ArrayList<String> names = new ArrayList<String>();
                            ArrayList<String> photos = new ArrayList<String>();
                            ArrayList<String> description = new ArrayList<String>();
                            ArrayList<String> plans_id = new ArrayList<String>();
                            if(serverResponse.has("plans")) {
                                JSONArray data = serverResponse.getJSONArray("plans");
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject obj = data.getJSONObject(i);
                                    names.add(obj.getString("name"));
                                    photos.add(obj.getString("photo"));
                                    description.add(obj.getString("description"));
                                    plans_id.add(obj.getString("plans_id"));
                                }

                                ListView list = view.findViewById(R.id.list);
                                SO_Plans_Adapter adapter = new SO_Plans_Adapter(getActivity(), names, photos, description);
                                list.setAdapter(adapter);
                            }


                            // Setting a new adapter replaces any earlier categories, and the
                            // spinner's selection then follows the new list.
                            ArrayList<String> category_names = new ArrayList<String>();
                            if(serverResponse.has("ticket_categories")) {
                                JSONArray data = serverResponse.getJSONArray("ticket_categories");
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject obj = data.getJSONObject(i);
                                    category_names.add(obj.getString("name"));
                                }

                                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                                        R.layout.support_simple_spinner_dropdown_item, category_names);

                                Spinner spinServiceDescription = view.findViewById(R.id.spinServiceDescription);
                                spinServiceDescription.setAdapter(adapter);
                            }

                            // The old cards are removed first, so a re-request after a service tap
                            // replaces the speed cards instead of adding to them.
                            if(serverResponse.has("speeds")) {
                                ArrayList<LinearLayout> containers = new ArrayList<>();
                                TagLayout lnSpeeds = view.findViewById(R.id.lnSpeeds);
                                lnSpeeds.removeAllViews();
                                {
                                    JSONArray data = serverResponse.getJSONArray("speeds");
                                    for (int i = 0; i < data.length(); i++) {
                                        final JSONObject obj = data.getJSONObject(i);

                                        Log.e("TEST", String.valueOf(i));

                                        // The card is inflated without a parent and attached by
                                        // addView at the end of the loop.
                                        View card = LayoutInflater.from(getActivity()).inflate(R.layout.so_hold_speeds, null, false);
                                        TextView lblSpeedName = card.findViewById(R.id.lblSpeedName);
                                        lblSpeedName.setText(obj.getString("name"));

                                        // Each listener captures its own obj, so a tap reads the
                                        // name of the card that was tapped.
                                        final CardView cdSpeedCard = card.findViewById(R.id.cdSpeedCard);
                                        cdSpeedCard.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                try {
                                                    speed = obj.getString("name");

                                                    TextView lblSpeed = view.findViewById(R.id.lblSpeed);
                                                    lblSpeed.setText(speed);
                                                    calculate();
                                                } catch (JSONException e) {
                                                    Log.e("TEST", String.valueOf(e.getMessage()));
                                                    e.printStackTrace();
                                                }

                                                // Resets every speed card to the plain background,
                                                // then highlights the tapped one, so only one card
                                                // looks selected. Here v is the CardView, so the
                                                // inner lnSpeedCard is looked up under it.
                                                getAllChildViews(lnSpeeds);
                                                LinearLayout lnSpeedCard = v.findViewById(R.id.lnSpeedCard);
                                                lnSpeedCard.setBackgroundResource( R.drawable.services_mini_orange_below);


                                            }
                                        });

                                        lnSpeeds.addView(card);
                                    }
                                }
                            }

                            // Same pattern as speeds and the same card layout, so the ids
                            // lblSpeedName and lnSpeedCard are reused.
                            if(serverResponse.has("validity")) {
                                TagLayout lnValidity = view.findViewById(R.id.lnValidity);
                                lnValidity.removeAllViews();
                                JSONArray data = serverResponse.getJSONArray("validity");
                                for (int i = 0; i < data.length(); i++) {
                                    final JSONObject obj = data.getJSONObject(i);

                                    View card = LayoutInflater.from(getActivity()).inflate(R.layout.so_hold_speeds, null, false);
                                    TextView lblSpeedName = card.findViewById(R.id.lblSpeedName);
                                    lblSpeedName.setText(obj.getString("name"));

                                    final CardView cdSpeedCard = card.findViewById(R.id.cdSpeedCard);
                                    cdSpeedCard.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                validity = obj.getString("name");

                                                TextView lblValidity = view.findViewById(R.id.lblValidity);
                                                lblValidity.setText(validity);
                                                calculate();


                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                Toast.makeText(getContext(), "Error", Toast.LENGTH_SHORT).show();
                                            }

                                            getAllChildViews(lnValidity);
                                            LinearLayout lnSpeedCard = v.findViewById(R.id.lnSpeedCard);
                                            lnSpeedCard.setBackgroundResource( R.drawable.services_mini_orange_below);
                                        }
                                    });

                                    lnValidity.addView(card);
                                }
                            }

                            // Services use so_hold_services, put the listener on the inner
                            // LinearLayout itself, and use a different pair of backgrounds.
                            if(serverResponse.has("services")) {
                                LinearLayout lnServices = view.findViewById(R.id.lnServices);
                                lnServices.removeAllViews();
                                JSONArray data = serverResponse.getJSONArray("services");
                                for (int i = 0; i < data.length(); i++) {
                                    final JSONObject obj = data.getJSONObject(i);

                                    View card = LayoutInflater.from(getActivity()).inflate(R.layout.so_hold_services, null, false);
                                    TextView lblSpeedName = card.findViewById(R.id.lblSpeedName);
                                    lblSpeedName.setText(obj.getString("name"));

                                    final LinearLayout lnSpeedCard = card.findViewById(R.id.lnSpeedCard);
                                    lnSpeedCard.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                // Choosing a service asks the server for the speeds
                                                // matching it, under the same "get_data" tag, so the
                                                // speed cards are rebuilt when that reply arrives.
                                                service = obj.getString("name");

                                                RequestParams params = new RequestParams();
                                                params.put("speeds", "");
                                                params.put("filter", service );

                                                new Jawnie_Lib.AsyncAccessServer( SO_Services_Fragment.this, params,
                                                        getActivity(), "get_data", true ).execute();

                                                // The previous speed is dropped, so calculate sees
                                                // no speed, clears the price and hides the buy
                                                // button until a speed from the new list is chosen.
                                                speed = "";

                                                TextView lblSpeed = view.findViewById(R.id.lblSpeed);
                                                lblSpeed.setText(speed);
                                                calculate();

                                                calculate();

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            // Here v is the tapped lnSpeedCard itself, so its
                                            // background is set directly after all the service
                                            // cards are reset.
                                            getAllChildViewsLinear(lnServices);
                                            v.setBackgroundResource( R.drawable.services_mini_orange);

                                        }
                                    });

                                    lnServices.addView(card);
                                }
                            }

                        }
                    }


                } catch (JSONException e) {
                    // Any missing key or malformed JSON in any branch ends up here as a dialog
                    // showing the parser's message.
                    lib.showDiag("Jsonl Error : ", e.getMessage().toString() );
                    e.printStackTrace();
                }
            }
        };
        mainHandler.post(myRunnable);
    }


    private void clearBackgrounds() {
        for (CardView childView : childViews) {
            Drawable background = childView.getBackground();
            background.setTint(Color.WHITE);
        }
    }

    /**
     * Resets only the direct children of the group; a view that is not a ViewGroup is left alone.
     * Every child must contain an lnSpeedCard, which holds because only so_hold_speeds cards are
     * added to these layouts.
     */
    public void getAllChildViews(View view) {
        if(view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for(int i=0; i< group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                LinearLayout lnSpeedCard = child.findViewById(R.id.lnSpeedCard);
                lnSpeedCard.setBackgroundResource( R.drawable.services_mini_below);
            }
        }
    }

    /**
     * Same reset as getAllChildViews, using the plain service background for the cards in
     * lnServices.
     */
    public void getAllChildViewsLinear(View view) {
        if(view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for(int i=0; i< group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                LinearLayout lnSpeedCard = child.findViewById(R.id.lnSpeedCard);
                lnSpeedCard.setBackgroundResource( R.drawable.services_mini);
            }
        }
    }


    /**
     * Called after every selection change. If any of the three choices is empty, it clears the
     * price labels and hides the buy button. Otherwise it requests a quote, which processFinish
     * handles under "get_total_charge".
     */
    private void calculate(){
        RequestParams params = new RequestParams();
        lib = new Jawnie_Lib(getContext());
        // Example: service and validity are chosen but speed was just reset to "", so this branch
        // runs and no request is sent.
        if(speed.equals("") || service.equals("") || validity.equals("")){
            TextView lblCost = view.findViewById(R.id.lblCost);
            lblCost.setText("");

            TextView lblAddedCost = view.findViewById(R.id.lblAddedCost);
            lblAddedCost.setText("");

            Button btnBuyNow = view.findViewById(R.id.btnBuyNow);
            btnBuyNow.setVisibility(View.INVISIBLE);

            TextView lblTax = view.findViewById(R.id.lblTax);
            lblTax.setText("");

        } else {
            params.put("service", service);
            params.put("speed", speed);
            params.put("validity", validity);

            TextView lblCost = view.findViewById(R.id.lblCost);
            // A placeholder that stays until the quote reply overwrites it with a total or "Bundle
            // not found".
            lblCost.setText("Calculating..");

            new Jawnie_Lib.AsyncAccessServer(SO_Services_Fragment.this, params,
                    getActivity(), "get_total_charge", false).execute();
        }
    }

}
