/*
 * Shows promotions fetched from the server as cards in three horizontal strips and a grid, and
 * lets the user send a service ticket or open the ticket and order screens. onCreateView inflates
 * the layout, starts a "get_data" request and wires the buttons. Each AsyncAccessServer task later
 * calls processFinish with the response text and the tag it was started with. processFinish moves
 * to the main thread, reads the JSON "status" and "message", and branches on the tag: a ticket
 * reply shows a dialog and clears the form, while a data reply rebuilds the strips and the grid.
 * The fields lib, v and picasso are shared by the view setup, the callbacks and onDestroy.
 */
package com.fenmetia.so;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AsyncResponse so that AsyncAccessServer tasks created with this fragment report their
 * result through processFinish.
 */
public class SO_Promo_Fragment extends Fragment implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {

    /**
     * Helper used for dialogs, stored user details and the URLGEN prefix of image URLs; set in
     * onCreateView and replaced by a fresh instance on each ticket submission that passes the
     * empty-field check.
     */
    Jawnie_Lib lib;
    /**
     * Root of the inflated layout, kept so the click handlers and processFinish can look up
     * widgets after onCreateView returns; the local v in onCreateView shadows it.
     */
    View v;
    /**
     * One Picasso instance, built for the first card with the failure listener and kept for every
     * card after it, so that no card starts threads and a cache of its own. onDestroy shuts it down.
     */
    Picasso picasso;

    /**
     * The framework recreates fragments through this no-argument constructor, so all setup happens
     * in onCreateView.
     */
    public SO_Promo_Fragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.fragment_so__promo, container, false);
        RequestParams params = new RequestParams();
        lib = new Jawnie_Lib(getContext());
        // Stored before the request starts, so processFinish already has a view to fill when the
        // reply arrives.
        this.v = v;
        // The request carries a single "promotions" key with an empty value.
        params.put("promotions", "");
        // The fragment is passed as the receiver of processFinish, and the "get_data" tag is what
        // routes the reply to the promotions branch there; the ticket request passes false where
        // this one passes true.
        Jawnie_Lib.AsyncAccessServer asyncTask = new Jawnie_Lib.AsyncAccessServer(this, params, getActivity(), "get_data", true);
        asyncTask.execute();

        //--------this part below is for submitting or new tickets
        Button btnSubmit = v.findViewById(R.id.btnSubmitTicket);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields are read from the stored root view at click time, so the current
                // text is used.
                String service_description = ((TextInputEditText)SO_Promo_Fragment.this.v.findViewById(R.id.txtServiceDescription)).getText().toString();
                String problem_description = ((TextInputEditText)SO_Promo_Fragment.this.v.findViewById(R.id.txtProblemDescription)).getText().toString();
                String user_index = lib.get_user_dets("user_index");

                // Only a completely empty field is rejected; in that case a dialog is shown and no
                // request is sent, while text made of spaces passes.
                if(service_description.equals("") || problem_description.equals("")){
                    lib.showDiag( "Oops!", "Fill in all the fields");
                }else {
                    RequestParams params = new RequestParams();
                    lib = new Jawnie_Lib(getContext());
                    params.put("service_description", service_description);
                    params.put("problem_description", problem_description);
                    params.put("user_index", user_index);
                    // Each new ticket is sent with status "PENDING", together with the user index
                    // taken from the helper's stored user details.
                    params.put("status", "PENDING");
                    // The "new_ticket" tag routes the server reply to the branch that shows the
                    // result and clears the form.
                    Jawnie_Lib.AsyncAccessServer asyncTask = new Jawnie_Lib.AsyncAccessServer(SO_Promo_Fragment.this, params, getActivity(), "new_ticket", false);
                    asyncTask.execute();
                    // The toast appears as soon as the task is started, before any reply, so it
                    // says nothing about success.
                    Toast.makeText(getContext(), "Submitting your ticket", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // This label and the one below open the same SO_Ticket_Status screen; only the "mode"
        // extra differs, "my_promo_orders" here and "tickets" below.
        TextView btnMyOrders = v.findViewById(R.id.lblTrackOrders);
        btnMyOrders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), SO_Ticket_Status.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("mode", "my_promo_orders");
                startActivity(i);
            }
        });

        TextView btnTickets = v.findViewById(R.id.lblMyTickets);
        btnTickets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), SO_Ticket_Status.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("mode", "tickets");
                startActivity(i);
            }
        });

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The field stays null if no promotion card was ever built, so shutdown is only called on
        // an instance that exists.
        if (picasso != null) picasso.shutdown();
    }

    /**
     * The reply is posted to the main looper because the work touches views, dialogs and
     * activities, which Android allows only on the main thread.
     */
    @Override
    public void processFinish(final String output, final String tag_res) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                // By the time the posted code runs the fragment may have been detached;
                // getActivity() is then null and the inflater and intents below would have no
                // context, so the reply is dropped.
                if (getActivity() == null) return;
                try {
                    // Output that is not a JSON object, or that lacks "status" or "message",
                    // throws JSONException, which ends in the error dialog at the bottom.
                    JSONObject serv = new JSONObject(output);
                    String status = serv.getString("status");
                    String message = serv.getString("message");

                    // Ticket reply: ERR shows the server message, SUCC shows it and empties both
                    // text fields, and any other status does nothing.
                    if(tag_res == "new_ticket"){

                        if (status.equals("ERR")) {
                            lib.showDiag("Oops!", message);
                        } else if (status.equals("SUCC")) {
                            lib.showDiag("Success", message);
                            ((TextInputEditText)v.findViewById(R.id.txtServiceDescription)).setText("");
                            ((TextInputEditText)v.findViewById(R.id.txtProblemDescription)).setText("");
                        }
                    }

                    // Promotions reply: each entry's "category" picks the strip its card goes
                    // into, and every entry also goes into the grid below.
                    if(tag_res == "get_data"){

                        if (status.equals("ERR")) {
                            // For this request ERR shows a fixed title with the server's message.
                            lib.showDiag("School Addition Failed", message);
                        } else if (status.equals("SUCC")) {
                            // These lists are filled in parallel, one entry per promotion in array
                            // order whatever its category, so index i means the same promotion in
                            // each list; the grid click handler relies on that.
                            final ArrayList<String> name = new ArrayList<String>();
                            final ArrayList<String> photo = new ArrayList<String>();
                            final ArrayList<String> description = new ArrayList<String>();
                            final ArrayList<String> start_date = new ArrayList<String>();
                            final ArrayList<String> end_date = new ArrayList<String>();
                            // Prices and price labels are only passed on to the grid adapter.
                            ArrayList<String> price = new ArrayList<String>();
                            ArrayList<String> price_label = new ArrayList<String>();
                            final ArrayList<String> categories = new ArrayList<String>();
                            final ArrayList<String> product_status = new ArrayList<String>();
                            final ArrayList<String> started = new ArrayList<String>();
                            final ArrayList<String> promotions_id = new ArrayList<String>();
                            // A reply without a "promotions" array throws JSONException before any
                            // view is touched.
                            JSONArray promotionsArray = serv.getJSONArray("promotions");
                            LinearLayout lnSliderView = v.findViewById(R.id.lnSliderView);

                                // Clearing the three strips first means a repeated reply replaces
                                // the cards instead of adding duplicates.
                                lnSliderView.removeAllViews();


                            LinearLayout lnHandPickedSlider = v.findViewById(R.id.lnHandPickedSlider);
                            lnHandPickedSlider.removeAllViews();

                            LinearLayout lnHandOthersSlider = v.findViewById(R.id.lnHandOthersSlider);
                            lnHandOthersSlider.removeAllViews();

                            // Every listed key is read with getString, which throws on a missing
                            // key; the loop then stops, cards already added stay, and the grid is
                            // not set up.
                            for (int i = 0; i < promotionsArray.length(); i++) {
                                JSONObject dataObj = promotionsArray.getJSONObject(i);
                                promotions_id.add(dataObj.getString("promotions_id"));
                                name.add(dataObj.getString("campaign_name"));
                                photo.add(dataObj.getString("photo"));
                                description.add(dataObj.getString("description"));
                                start_date.add(dataObj.getString("start_date"));
                                end_date.add(dataObj.getString("end_date"));
                                price.add(dataObj.getString("pricing"));
                                price_label.add(dataObj.getString("price_label"));

                                // The category is compared exactly and case-sensitively; an entry
                                // with any other value gets no card but still appears in the grid.
                                if (dataObj.getString("category").equals("SLIDER")) {
                                    // SLIDER entries use the plans card, showing name and tagline,
                                    // and go into lnSliderView.
                                    View slider_card_view = LayoutInflater.from(getActivity()).inflate(R.layout.so_hold_plans_card, null);
                                    ((TextView) slider_card_view.findViewById(R.id.lblPlanName)).setText(dataObj.getString("campaign_name"));
                                    ((TextView) slider_card_view.findViewById(R.id.lblTagline)).setText(dataObj.getString("tagline"));
                                    ImageView imgPlanBanner = slider_card_view.findViewById(R.id.imgPlanBanner);
                                    // The listener captures this iteration's dataObj, so each card
                                    // opens its own promotion; the keys it reads were already read
                                    // above, so the catch is not expected to run.
                                    slider_card_view.findViewById(R.id.cdPromo).setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View v) {
                                                   Intent intent;
                                                   intent = new Intent(getContext(), SO_View_Promotion.class);
                                                   try {
                                                       intent.putExtra("name",  dataObj.getString("campaign_name"));
                                                       intent.putExtra("description",  dataObj.getString("description"));
                                                       intent.putExtra("promotions_id",  dataObj.getString("promotions_id"));
                                                       intent.putExtra("photo", dataObj.getString("photo"));
                                                       intent.putExtra("start_date", dataObj.getString("start_date"));
                                                       intent.putExtra("end_date", dataObj.getString("end_date"));
                                                       // The activity is started with
                                                       // FLAG_ACTIVITY_NEW_TASK, as the other launches in
                                                       // this file are.
                                                       intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                       startActivity(intent);
                                                   } catch (JSONException e) {
                                                       e.printStackTrace();
                                                   }

                                               }
                                           });
                                    // The first card builds the Picasso instance, with a failure
                                    // listener that logs load errors.
                                    Picasso.Builder builder = new Picasso.Builder(getActivity());
                                    builder.listener(new Picasso.Listener() {
                                        @Override
                                        public void onImageLoadFailed(Picasso picasso, Uri uri, Exception e) {
                                            Log.e("JAWNIE_JAWNIE", e.getLocalizedMessage().toString());
                                        }
                                    });
                                    if (picasso == null) picasso = builder.build();
                                    // The URL is lib.URLGEN followed by the URL-decoded photo
                                    // value; for example "promo+1%2Ejpg" decodes to "promo 1.jpg".
                                    // A decoding failure jumps to the UnsupportedEncodingException
                                    // handler below.
                                    picasso.load(lib.URLGEN + URLDecoder.decode(dataObj.getString("photo"), "UTF-8")).into(imgPlanBanner);
                                    lnSliderView.addView(slider_card_view);
                                }

                                // HANDPICKED entries use the handpicked card, which shows name,
                                // pricing and price label but no tagline, and go into
                                // lnHandPickedSlider.
                                if (dataObj.getString("category").equals("HANDPICKED")) {
                                    View slider_card_view = LayoutInflater.from(getActivity()).inflate(R.layout.so_hold_handpicked_card, null);
                                    ((TextView) slider_card_view.findViewById(R.id.campaign_name)).setText(dataObj.getString("campaign_name"));
                                    ((TextView) slider_card_view.findViewById(R.id.lblPrice)).setText(dataObj.getString("pricing"));
                                    ((TextView) slider_card_view.findViewById(R.id.lblPriceLabel)).setText(dataObj.getString("price_label"));
                                    ImageView imgPlanBanner = slider_card_view.findViewById(R.id.imgPlanBanner);
                                    slider_card_view.findViewById(R.id.cdPromo).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent;
                                            intent = new Intent(getContext(), SO_View_Promotion.class);
                                            try {
                                                intent.putExtra("name",  dataObj.getString("campaign_name"));
                                                intent.putExtra("description",  dataObj.getString("description"));
                                                intent.putExtra("promotions_id",  dataObj.getString("promotions_id"));
                                                intent.putExtra("photo", dataObj.getString("photo"));
                                                intent.putExtra("start_date", dataObj.getString("start_date"));
                                                intent.putExtra("end_date", dataObj.getString("end_date"));
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(intent);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                        }

                                    });
                                    Picasso.Builder builder = new Picasso.Builder(getActivity());
                                    builder.listener(new Picasso.Listener() {
                                        @Override
                                        public void onImageLoadFailed(Picasso picasso, Uri uri, Exception e) {
                                            Log.e("JAWNIE_JAWNIE", e.getLocalizedMessage().toString());
                                        }
                                    });
                                    if (picasso == null) picasso = builder.build();
                                    picasso.load(lib.URLGEN + URLDecoder.decode(dataObj.getString("photo"), "UTF-8")).into(imgPlanBanner);
                                    lnHandPickedSlider.addView(slider_card_view);
                                }

                                // OTHERS entries use the same card layout as HANDPICKED but are
                                // placed in lnHandOthersSlider.
                                if (dataObj.getString("category").equals("OTHERS")) {
                                    View slider_card_view = LayoutInflater.from(getActivity()).inflate(R.layout.so_hold_handpicked_card, null);
                                    ((TextView) slider_card_view.findViewById(R.id.campaign_name)).setText(dataObj.getString("campaign_name"));
                                    ((TextView) slider_card_view.findViewById(R.id.lblPrice)).setText(dataObj.getString("pricing"));
                                    ((TextView) slider_card_view.findViewById(R.id.lblPriceLabel)).setText(dataObj.getString("price_label"));
                                    ImageView imgPlanBanner = slider_card_view.findViewById(R.id.imgPlanBanner);

                                    slider_card_view.findViewById(R.id.cdPromo).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent;
                                            intent = new Intent(getContext(), SO_View_Promotion.class);
                                            try {
                                                intent.putExtra("name",  dataObj.getString("campaign_name"));
                                                intent.putExtra("description",  dataObj.getString("description"));
                                                intent.putExtra("promotions_id",  dataObj.getString("promotions_id"));
                                                intent.putExtra("photo", dataObj.getString("photo"));
                                                intent.putExtra("start_date", dataObj.getString("start_date"));
                                                intent.putExtra("end_date", dataObj.getString("end_date"));
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(intent);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    });

                                    Picasso.Builder builder = new Picasso.Builder(getActivity());
                                    builder.listener(new Picasso.Listener() {
                                        @Override
                                        public void onImageLoadFailed(Picasso picasso, Uri uri, Exception e) {
                                            Log.e("JAWNIE_JAWNIE", e.getLocalizedMessage().toString());
                                        }
                                    });


                                    if (picasso == null) picasso = builder.build();
                                    picasso.load(lib.URLGEN + URLDecoder.decode(dataObj.getString("photo"), "UTF-8")).into(imgPlanBanner);
                                    lnHandOthersSlider.addView(slider_card_view);

                                }
                            }
                            // The grid receives every promotion from the parallel lists, not just
                            // one category.
                            SO_Promotions_Adapter adapter = new SO_Promotions_Adapter(getActivity(), name, photo, price, price_label);
                            ((GridView) v.findViewById(R.id.grdHandPicked)).setAdapter(adapter);
                            ((GridView) v.findViewById(R.id.grdHandPicked)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                // With no filter applied the adapter shows rows in list order, so
                                // i picks the same promotion from each list.
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                    Intent intent = new Intent(getContext(), SO_View_Promotion.class);
                                    intent.putExtra("name",  name.get(i));
                                    intent.putExtra("description",  description.get(i));
                                    intent.putExtra("promotions_id",  promotions_id.get(i));
                                    intent.putExtra("photo",photo.get(i));
                                    intent.putExtra("start_date",start_date.get(i));
                                    intent.putExtra("end_date",end_date.get(i));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);

                                }
                            });
                        }
                    }

                } catch (JSONException e) {
                    // Any JSON error, whether from parsing or a missing key, is shown to the user
                    // in a dialog as well as logged.
                    lib.showDiag("Json Erssror : ", e.getMessage().toString());
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    // A decoding failure is only logged; cards added before it remain on screen.
                    e.printStackTrace();
                }

            }
        });


    }
}
