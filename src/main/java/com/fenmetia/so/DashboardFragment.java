/*
 * Builds the home dashboard. It inflates the layout, wires cards and buttons to other activities,
 * and sends some of them to login when no user is signed in. It also shows cached adverts at once
 * and requests fresh ones, and starts a repeating server ping. Every server request is built with
 * this fragment as its response target and an action tag, so replies come back through
 * processFinish on the main thread. That method updates the balance, notification count, status
 * text, consultant flag, profile photo and advert cache. The ping sets isConsultant and
 * status_update, which the More menu and the status dialog read later. onDestroyView stops the
 * ping loop.
 */
package com.fenmetia.so;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each Jawnie_Lib.AsyncAccessServer task below is created with DashboardFragment.this and a tag
 * string. The output and that tag are later passed to processFinish, which branches on the tag.
 */
public class DashboardFragment extends Fragment implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {

    /**
     * Assigned in onCreateView after several click listeners are attached. Those listeners read it
     * only when clicked, and by then it is set. Its URLGEN value prefixes every image path loaded
     * below.
     */
    Jawnie_Lib lib;
    String country,locality;
    /**
     * client_id comes from shared preferences, with "NONE" when absent. status_update holds the
     * last value a successful ping returned and fills the status dialog; it stays null until the
     * first ping succeeds.
     */
    String name,client_id,phone,status,status_update, blood_group;
    Button btnSubscribe,btnSignOut,btnSearchDonorProfile,btnUpdateProfile;
    Button btnTopup;
    ImageView imgProfile, imgStatusUpdate;

    CardView cdSearch, cdRequestBlood, cdCommunity, cdProfile, cdSignOut,cdConsult,cdSearchOrders;
    CardView cdMpesaPayment, cdPlaceOrder,cdDonorsNearMe,cdInterests,cdEvaluation,cdAddFeedback;
    TextView txtMore, txtBalance, txtAccountStatus,txtStatusUpdate, txtName, txtNots;
    /**
     * The ping loop's task and the handler that queues it. Both stay fields so onDestroyView can
     * remove the pending tick.
     */
    Runnable runnableCode;
    Handler handler;
   /**
    * Set only by a successful get_ping reply. Until the first reply arrives it stays false, so the
    * More menu hides the consultant items.
    */
   boolean isConsultant = false;
    String item_id = "";
    /**
     * Root of the inflated layout. It is kept so processFinish can still find the advert slots and
     * status text after onCreateView has returned.
     */
    View ro;


    /**
     * Request code passed to requestPermissions together with the whole PERMISSIONS array.
     */
    int PERMISSION_ALL = 1;
    /**
     * Checked as a group: hasPermissions returns false if any single entry is not granted, and
     * then the full array is requested again.
     */
    String[] PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE

    };


    @Override
    public View onCreateView(  LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        // attachToRoot is false because the returned view is attached by the fragment framework,
        // not by this call.
        ro = inflater.inflate(R.layout.content_dashboard, container, false);
        txtStatusUpdate = ro.findViewById(R.id.txtStatusUpdate);
        txtAccountStatus = ro.findViewById(R.id.txtAccountStatus);
        txtName = ro.findViewById(R.id.txtName);
        txtBalance = ro.findViewById(R.id.txtBalance);

        // Runs on every view creation, so the prompt appears again each time any listed permission
        // is still missing.
        if(!hasPermissions(getActivity(), PERMISSIONS)){
            ActivityCompat.requestPermissions(getActivity(), PERMISSIONS, PERMISSION_ALL);
        }

        Button btnLogin = ro.findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(),DonorLogin.class);
                startActivity(i);
            }
        });
        Button btnRegister = ro.findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(),RegisterBloodDonor.class);
                startActivity(i);
            }
        });
        // This button, the cdMpesaPayment card and btnTopup all open the same PaymentOptions
        // screen.
        btnSubscribe =ro.findViewById(R.id.btnSubscribe);
        btnSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), PaymentOptions.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });


        cdMpesaPayment= ro.findViewById(R.id.cdMpesaPayment);

        cdMpesaPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), PaymentOptions.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });


        CardView cdMore= ro.findViewById(R.id.cdMore);
        cdMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // get_user_id() returning "NONE" means nobody is signed in. The user sees a toast
                // and the login screen instead of the menu.
                if (lib.get_user_id().equals("NONE")) {
                    Toast.makeText(getContext(), "You need to login to proceed", Toast.LENGTH_SHORT).show();
                    Intent i = new Intent(getActivity(), DonorLogin.class);
                    startActivity(i);
                }else {

                    // The popup is anchored to the same cdMore card that was tapped.
                    PopupMenu popup = new PopupMenu(getActivity(), ro.findViewById(R.id.cdMore));

                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.more_options, popup.getMenu());

                    // Visibility follows the consultant flag from the most recent successful ping,
                    // so it can change between taps.
                    if(isConsultant)
                    {
                        popup.getMenu().findItem(R.id.mnuConsultations).setVisible(true);
                        popup.getMenu().findItem(R.id.mnuMyCases).setVisible(true);
                    }
                    else
                    {
                        popup.getMenu().findItem(R.id.mnuConsultations).setVisible(false);
                        popup.getMenu().findItem(R.id.mnuMyCases).setVisible(false);
                    }
                    popup.show();


                    // The listener is attached after show(), which still works because item clicks
                    // only arrive later on the main thread.
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            // Independent ifs, but each id matches at most one branch. Returning
                            // true for every item marks the click as handled, including ids not
                            // listed here.
                            int id = item.getItemId();
                            if (id == R.id.my_profile) {
                                Intent i = new Intent(getActivity(), UpdateProfile.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                            }

                            if (id == R.id.my_interests) {
                                Intent i = new Intent(getActivity(), MyInterests.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                            }

                            if (id == R.id.my_library) {
                                Intent i = new Intent(getActivity(), MyLibrary.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                            }


                            if (id == R.id.mnuConsultations) {
                                Intent i = new Intent(getActivity(), Consultations.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                            }

                            if (id == R.id.mnuMyCases) {
                                Intent i = new Intent(getActivity(), MyCases.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                            }

                            if(id == R.id.mnuInbox)
                            {
                                Intent i = new Intent(getActivity(), Inbox.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                            }

                            if (id == R.id.logout) {
                                // Clearing wipes every key in CYPHER_DATA, including client_id,
                                // name and ads_cache. commit() writes synchronously, so the data
                                // is gone before MyHome starts, and finish() removes this screen's
                                // activity from the back stack.
                                SharedPreferences sh = getActivity().getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sh.edit();
                                editor.clear();
                                editor.commit();

                                Intent i = new Intent(getActivity(), MyHome.class);
                                getActivity().startActivity(i);
                                getActivity().finish();
                            }

                            return true;
                        }
                    });
                }


            }
        });
        lib = new Jawnie_Lib(getActivity());
        imgProfile = ro.findViewById(R.id.imgProfile);
        imgProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(getActivity(), ClientProfile.class);
                // The profile screen gets the id from lib.get_user_id(), not the client_id field
                // read from preferences.
                i.putExtra("client_id",lib.get_user_id());
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });
        txtNots = ro.findViewById(R.id.txtNotifications);
        imgStatusUpdate =ro.findViewById(R.id.imgUpdateStatus);
        imgStatusUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // This local ro holds the dialog's own layout and shadows the fragment's root view
                // inside this listener.
                View ro =  LayoutInflater.from(getActivity()).inflate(R.layout.status_update, null, false);
                EditText input = ro.findViewById(R.id.input);
                // Prefills the last status returned by the server, which is null before the first
                // successful ping.
                input.setText(status_update);
                builder.setView(ro);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // A local that shadows the field. The field keeps its old value
                                // until the next successful ping replaces it with the server's
                                // copy.
                                String status_update = input.getText().toString();
                                // The label changes before the server answers. An ERR reply leaves
                                // the typed text in place, and the next successful ping overwrites
                                // it with the server's value.
                                txtStatusUpdate.setText(status_update);
                                RequestParams params = new RequestParams();
                                params.put("client",client_id);
                                params.put("status",status_update);

                                Jawnie_Lib.AsyncAccessServer async_task = new Jawnie_Lib.AsyncAccessServer(DashboardFragment.this,params,getActivity(),"update_status",false);
                                async_task.execute();
                            }
                        });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                builder.show();

            }
        });

        // The layout, the count text and the icon all route to load_notifications.
        LinearLayout lytNotifications = ro.findViewById(R.id.lytNotifications);
        lytNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load_notifications();
            }
        });

        txtNots.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load_notifications();
            }
        });

        ImageView imgNotifications = ro.findViewById(R.id.imgNotifications);
        imgNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load_notifications();
            }
        });

        // The local variable named cdCommunity is never assigned; the community, feedback and
        // nearby cards are wired by id directly below.
        cdConsult= ro.findViewById(R.id.cdConsult);
        cdSearchOrders = ro.findViewById(R.id.cdSearchOrders);
        btnTopup =ro.findViewById(R.id.btnTopup);
        btnTopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), PaymentOptions.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });
        cdSearchOrders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), CustomerOrders.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });


        cdSearch = ro.findViewById(R.id.cdSearch);
        cdRequestBlood = ro.findViewById(R.id.cdRequestBlood);
        cdPlaceOrder = ro.findViewById(R.id.cdPlaceOrder);
        // These three lambdas open their screens without the login check or the NEW_TASK flag that
        // the other cards use.
        ro.findViewById(R.id.cdCommunity).setOnClickListener(v -> startActivity(new Intent(getActivity(), Community.class)));
        ro.findViewById(R.id.cdAddFeedback).setOnClickListener(v -> startActivity(new Intent(getActivity(), AddFeedback.class)));
        ro.findViewById(R.id.cdDonorsNearMe).setOnClickListener(v -> startActivity(new Intent(getActivity(), BloodRequests.class)));
        cdPlaceOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same login gate as the More card: "NONE" sends the user to DonorLogin instead of
                // PlaceOrder.
                if (lib.get_user_id().equals("NONE")) {
                    Toast.makeText(getContext(), "You need to login to proceed", Toast.LENGTH_SHORT).show();
                    Intent i = new Intent(getActivity(), DonorLogin.class);
                    startActivity(i);
                }else
                {
                    Intent i = new Intent(getActivity(), PlaceOrder.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            }
        });
        cdConsult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lib.get_user_id().equals("NONE")) {
                    Toast.makeText(getContext(), "You need to login to proceed", Toast.LENGTH_SHORT).show();
                    Intent i = new Intent(getActivity(), DonorLogin.class);
                    startActivity(i);
                }else
                {
                    Intent i = new Intent(getActivity(), Consult.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            }
        });


        // Despite its field name, this card opens MyProducts for signed-in users.
        cdRequestBlood.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (lib.get_user_id().equals("NONE")) {
                    Toast.makeText(getContext(), "You need to login to proceed", Toast.LENGTH_SHORT).show();
                    Intent i = new Intent(getActivity(), DonorLogin.class);
                    startActivity(i);
                }else
                {
                    Intent i = new Intent(getActivity(), MyProducts.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().startActivity(i);
                }


            }
        });

        // GPS state is checked once per view creation. If the user returns from settings with GPS
        // still off, the prompt appears the next time the view is created.
        LocationManager locationManager = (LocationManager) getActivity().getSystemService( Context.LOCATION_SERVICE );

        if ( !locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
            new AlertDialog.Builder(getActivity()).setTitle("You need to enable your GPS")
                    .setMessage("Please enable GPS to record location details")
                    .setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the system location settings screen. Nothing here reads a
                            // result back from it.
                            getActivity().startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton("Exit", null)
                    .show();
        }

        // Signed-in users go to the Sell screen; signed-out users get the toast and login screen.
        cdSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (lib.get_user_id().equals("NONE")) {
                    Toast.makeText(getContext(), "You need to login to proceed", Toast.LENGTH_SHORT).show();
                    Intent i = new Intent(getActivity(), DonorLogin.class);
                    startActivity(i);
                }else
                {
                    Intent i = new Intent(getActivity(), Sell.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().startActivity(i);
                }



            }
        });

        SharedPreferences sh = getActivity().getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sh.edit();

        // Defaults to "NONE", which the advert request below sends as the client id when nobody
        // has signed in.
        client_id = sh.getString("client_id","NONE");
        if(client_id.equals("NONE"))
        {
            Intent i = new Intent(getActivity(), MainActivity.class);

        }

        // Signed-out users see only the banner. For signed-in users the banner is hidden and
        // ltMainDashboard keeps the visibility the layout gives it.
        if (lib.get_user_id().equals("NONE")) {
            LinearLayout lytMainDashboard = ro.findViewById(R.id.ltMainDashboard);
            lytMainDashboard.setVisibility(View.GONE);
            LinearLayout lytBanner = ro.findViewById(R.id.ltBanner);
            lytBanner.setVisibility(View.VISIBLE);
        }
        else
        {
            LinearLayout lytBanner = ro.findViewById(R.id.ltBanner);
            lytBanner.setVisibility(View.GONE);

        }
        // Defaults to "NONE"; processFinish later takes its first character for the avatar
        // placeholder.
        name =  sh.getString("name","NONE");
        txtName.setText(name);

        // The no-argument Handler binds to the current thread's Looper, and onCreateView runs on
        // the main thread, so every tick runs there.
        handler = new Handler();

        try{
            // Pings the server now and then every 10 seconds
            runnableCode = new Runnable() {
                @Override
                public void run() {
                    try{
                    // If the fragment is detached, getActivity() returns null and this line
                    // throws. The catch below swallows it, and the loop stops.
                    SharedPreferences sh = getActivity().getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE);

                    String lastid = sh.getString("lastid","0");
                    // Defaults to "0" here, unlike the "NONE" default used elsewhere, so a
                    // signed-out device pings with client_id "0".
                    String client_id = sh.getString("client_id","0");

                    RequestParams params = new RequestParams();
                    params.put("client_id", client_id);

                    // The reply arrives in processFinish under the tag "get_ping".
                    Jawnie_Lib.AsyncAccessServer async_task_call = new Jawnie_Lib.AsyncAccessServer(DashboardFragment.this, params, getActivity(), "get_ping", false);
                    async_task_call.execute();

                    // The next tick is queued only after the request is built and started, so the
                    // loop repeats every 10000 ms (10 s) until onDestroyView removes it. If
                    // anything earlier in run() throws, the exception is swallowed and no further
                    // tick is queued.
                    handler.postDelayed(runnableCode, 10000);
                    }catch (Exception ex) {

                    }

                }
            };
            // post() runs the first tick on the next pass of the main loop, so the first ping goes
            // out right after creation instead of 10 s later.
            handler.post(runnableCode);

        }catch (Exception ex)
        {

        }
        // Uses the client_id field read above, so a signed-out user requests adverts with "NONE".
        RequestParams params = new RequestParams();
        params.put("client_id", client_id);

        // The reply arrives in processFinish under "get_advert". That branch saves the array to
        // ads_cache and redraws the same two slots.
        Jawnie_Lib.AsyncAccessServer advert_task_call = new Jawnie_Lib.AsyncAccessServer(DashboardFragment.this, params, getContext(), "get_advert", false);
        advert_task_call.execute();

        SharedPreferences sh1 = getActivity().getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE);

        // The cached array from the last successful advert reply is drawn right away, so the slots
        // are not blank while the fresh request is pending.
        String ads_cache = sh1.getString("ads_cache","NONE");

        if(!ads_cache.equals("NONE"))
        {
            try{
                // The cache holds a JSON array text. If parsing or any entry fails, the catch at
                // the end of this block abandons the rest of the loop and leaves the remaining
                // slots as they are.
                JSONArray jsonArray = new JSONArray(ads_cache);
                for (int i= 0; i < jsonArray.length(); i ++)
                {

                    JSONObject dataObj = jsonArray.getJSONObject(i);

                    String type = dataObj.getString("type");


                    ImageView imageView =null;
                    CardView cardView = null;


                    // Index 0 fills the first advert slot and index 1 fills the second. Later
                    // entries get no view.
                    if(i == 0)
                    {
                        imageView = ro.findViewById(R.id.image_advert_one);
                        cardView =  ro.findViewById(R.id.cdAdvertOne);;
                    }


                    if(i ==1)
                    {
                        imageView = ro.findViewById(R.id.imgAdvertTwo);
                        cardView = ro.findViewById(R.id.cdAdvertTwo);;
                    }



                    // The stored photo value is URL-decoded and appended to lib.URLGEN. For
                    // example, "img%2Fa.jpg" becomes "img/a.jpg" after that prefix.
                    if(type.equals("BOOK"))
                    {
                        Picasso.get().load(lib.URLGEN + URLDecoder.decode(dataObj.getString("photo"),"UTF-8")).into(imageView);

                        // dataObj is a new final local in each iteration, so each card's click
                        // reads its own entry's item_id.
                        cardView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Intent i = new Intent(getActivity(), ViewBook.class);
                                try {
                                    // Both ViewBook and ViewProduct receive the entry's item_id
                                    // under the extra key "product_id".
                                    i.putExtra("product_id",dataObj.getString("item_id"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);


                            }
                        });

                    }


                    // Entries whose type is neither "BOOK" nor "PRODUCT" leave their slot with no
                    // image and no click handler.
                    if(type.equals("PRODUCT"))
                    {
                        Picasso.get().load(lib.URLGEN + URLDecoder.decode(dataObj.getString("photo"),"UTF-8")).into(imageView);

                        cardView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Intent i = new Intent(getActivity(), ViewProduct.class);
                                try {
                                    i.putExtra("product_id",dataObj.getString("item_id"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);


                            }
                        });

                    }



                }
            }catch (Exception ex) {

            }

            }


        return ro;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes only the queued tick. A request already started is not cancelled and can still
        // reach processFinish afterwards.
        handler.removeCallbacks(runnableCode);
    }

    /**
     * Every notification entry point on the dashboard funnels into this one launch.
     */
    public void load_notifications()
    {
        Intent i = new Intent(getActivity(), Notifications.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /**
     * Stops at the first permission not granted. A null context or null array skips the check and
     * returns true, and so does an empty array.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                // checkSelfPermission compares against PERMISSION_GRANTED, so any other result
                // counts as missing.
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }



    @Override
    public void processFinish(final String output, final String tag_res) {
        // The reply may arrive on another thread, and everything below touches views, so the
        // handling is posted to the main looper.
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {


                try {
                    // A reply without "status" or "message" throws JSONException here. The catch
                    // at the bottom only prints it, so nothing on screen changes.
                    JSONObject object = new JSONObject(output);

                    String status = object.getString("status");
                    String message = object.getString("message");

                    if (tag_res == "get_product") {

                        if (status.equals("ERR")) {
                        } else if (status.equals("SUCC")) {

                        }

                    }

                    // Only a SUCC reply gives feedback: a short toast. The text was already shown
                    // when the dialog's OK was pressed.
                    if(tag_res =="update_status")
                    {
                        if (status.equals("ERR")) {


                        } else if (status.equals("SUCC")) {

                            Toast.makeText(getActivity(),"Status updated",Toast.LENGTH_SHORT).show();

                        }

                    }

                    if(tag_res =="get_advert")
                    {

                        if (status.equals("ERR")) {
                            // An advert failure also opens a dialog titled "Ping Failed", the same
                            // title the ping branch uses.
                            lib.showDiag("Ping Failed", message);
                        } else if (status.equals("SUCC")) {


                            // The array is read before caching, so a reply without "data" throws
                            // before the cache is touched.
                            JSONArray jsonArray = object.getJSONArray("data");

                            try {

                                SharedPreferences sh = getActivity().getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sh.edit();
                                // getString on an array value returns its JSON text, which the
                                // cache loop in onCreateView parses back with new JSONArray.
                                editor.putString("ads_cache",object.getString("data"));
                                editor.commit();
                            }catch (Exception ex)
                            {

                            }

                            // The same slot mapping as the cached path. Here a null cardView skips
                            // the entry instead of reaching the click wiring.
                            for(int  i = 0; i < jsonArray.length(); i ++)
                            {
                                JSONObject dataObj = jsonArray.getJSONObject(i);

                                String type = dataObj.getString("type");


                                ImageView imageView =null;
                                CardView cardView = null;


                                if(i == 0)
                                {
                                    imageView = ro.findViewById(R.id.image_advert_one);
                                    cardView =  ro.findViewById(R.id.cdAdvertOne);;
                                }


                                if(i ==1)
                                {
                                    imageView = ro.findViewById(R.id.imgAdvertTwo);
                                    cardView = ro.findViewById(R.id.cdAdvertTwo);;
                                }



                                // Only two advert slots exist in the layout
                                if (cardView == null) {
                                    continue;
                                }

                                if(type.equals("BOOK"))
                                {
                                    // The decoded photo path is appended to lib.URLGEN, as in the
                                    // cached path.
                                    Picasso.get().load(lib.URLGEN + URLDecoder.decode(dataObj.getString("photo"),"UTF-8")).into(imageView);

                                    cardView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            Intent i = new Intent(getActivity(), ViewBook.class);
                                            try {
                                                // The click reads this entry's own item_id and
                                                // passes it under the extra key "product_id".
                                                i.putExtra("product_id",dataObj.getString("item_id"));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(i);


                                        }
                                    });

                                }


                                if(type.equals("PRODUCT"))
                                {
                                    Picasso.get().load(lib.URLGEN + URLDecoder.decode(dataObj.getString("photo"),"UTF-8")).into(imageView);

                                    cardView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            Intent i = new Intent(getActivity(), ViewProduct.class);
                                            try {
                                                i.putExtra("product_id",dataObj.getString("item_id"));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(i);


                                        }
                                    });

                                }



                            }

                        }

                    }


                    if (tag_res == "get_ping") {

                        if (status.equals("ERR")) {
                            lib.showDiag("Ping Failed", message);
                        } else if (status.equals("SUCC")) {


                            // get(...).toString() accepts either a number or a string from the
                            // server. For example, a numeric balance of 250 is shown as "250".
                            txtBalance.setText(object.get("account_balance").toString());
                            txtNots.setText(object.get("nots").toString());
                             // Looked up again from ro before use. The field already pointed at
                             // this same view from onCreateView.
                             txtStatusUpdate = ro.findViewById(R.id.txtStatusUpdate);
                            txtStatusUpdate.setText(object.get("status_update").toString());
                            // Saved so the status dialog opens with the server's current text.
                            status_update = object.get("status_update").toString();


                           String consultant =  object.get("consultant").toString();
                           // Only the exact string "YES" enables the consultant menu items; any
                           // other value, including "yes", hides them.
                           if(consultant.equals("YES"))
                           {
                               isConsultant = true;
                           }
                           else
                           {
                               isConsultant = false;
                           }



                            // The label named for account status displays the server's "timeout"
                            // value.
                            txtAccountStatus.setText(object.get("timeout").toString());

                            // The count is compared with the literal text "(0)". A value such as
                            // "(3)" shakes the label on every successful ping, so it shakes every
                            // 10 s while notifications remain.
                            if (!object.get("nots").equals("(0)")) {
                                Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
                                txtNots.startAnimation(shake);

                            }

                            // Takes the first character of the stored name. With the default
                            // "NONE" the placeholder letter is "N".
                            String starting_letter = String.valueOf(name.charAt(0));

                            // A new random color is picked on each ping, so the placeholder circle
                            // can change color between ticks.
                            int color = ColorGenerator.MATERIAL.getRandomColor();
                            TextDrawable drawable = TextDrawable.builder()
                                    .buildRound(starting_letter, color);


                            // The decoded photo path is appended to lib.URLGEN. The round letter
                            // drawable shows until the image loads.
                            Picasso.get()
                                    .load(lib.URLGEN + URLDecoder.decode(object.getString("photo"),"UTF-8"))
                                    .placeholder(drawable)
                                    .transform(new CircleTransform())
                                    .into(imgProfile);



                        }
                    }


                } catch (JSONException ex) {
                    // Any missing field or malformed reply ends up here. It is logged only, and
                    // the UI keeps its previous values.
                    ex.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    // URLDecoder.decode with "UTF-8" throws this only for an unsupported charset,
                    // and UTF-8 is always supported on Java platforms.
                    e.printStackTrace();
                }
            }
        });

    }

    private Menu menu_change_language;

}
