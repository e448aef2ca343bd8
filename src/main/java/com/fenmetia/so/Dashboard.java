/*
 * Runs the home screen for a signed-in client: it links each card and button to another screen,
 * checks permissions and GPS, and keeps the header fields current from the server. onCreate reads
 * client_id and name from the CYPHER_DATA preferences, starts a repeating get_ping request through
 * the handler, sends one get_advert request, and fills the two advert slots from the ads_cache
 * copy saved by an earlier run. Replies to these requests reach processFinish, which moves to the
 * main thread and branches on the request tag. A get_advert reply rewrites ads_cache and the
 * slots, and a get_ping reply updates the balance, notification count, status text and profile
 * picture. onDestroy removes the ping callback so that the cycle ends with the activity.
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
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;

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
 * Implements AsyncResponse so the activity can be passed as the reply target of each
 * AsyncAccessServer request it starts.
 */
public class Dashboard extends AppCompatActivity  implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {

    CardView cdPlaceOrder,cdSearchOrders,cdSearch,cdRequestBlood,cdConsult,cdInterests,cdAddFeedback,cdMpesaPayment,cdSignOut,cdDonorsNearMe,cdProfile,cdCommunity,cdEvaluation;

    Button btnUpdateProfile,btnTopup,btnSearchDonorProfile,btnSignOut,btnSubscribe;
    TextView txtMore,txtName,txtBalance,txtStatusUpdate,txtAccountStatus;
    ImageView imgStatusUpdate;

    TextView txtNots;
    String country,locality;
    /**
     * status_update holds the latest status text from a get_ping reply and pre-fills the status
     * dialog, so it is null until the first successful ping.
     */
    String name,phone,status,status_update,blood_group,item_id="";
    /**
     * Read from preferences in onCreate and sent with the update_status and get_advert requests;
     * the ping rereads its own copy on every run.
     */
    String client_id;
    ImageView imgProfile;
    Jawnie_Lib lib;
    private Menu menu_change_language;

    /**
     * Recomputed by every successful ping from the server's consultant field.
     */
    boolean isConsultant=false;
    /**
     * Request code passed with the permission request, so that a result handler could tell this
     * request apart.
     */
    int PERMISSION_ALL = 1;
    /**
     * Requested together in a single call whenever any one of these five is not yet granted.
     */
    String[] PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    /**
     * Both fields are kept so onDestroy can cancel the same runnable on the same handler that
     * scheduled it.
     */
    Runnable runnableCode;
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        txtStatusUpdate=findViewById(R.id.txtStatusUpdate);
        txtAccountStatus=findViewById(R.id.txtAccountStatus);
        txtName=findViewById(R.id.txtName);
        txtBalance=findViewById(R.id.txtBalance);

        // hasPermissions stops at the first permission not granted, so a single missing entry
        // re-requests the whole list.
        if (!hasPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
        }

        btnSubscribe=findViewById(R.id.btnSubscribe);
        btnSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Dashboard.this, PaymentOptions.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        /*
         * m-pesa payment
         * */

        cdMpesaPayment=findViewById(R.id.cdMpesaPayment);
        cdMpesaPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Dashboard.this, Payments.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        // lib must exist before any reply arrives, because processFinish uses its URLGEN prefix
        // and showDiag; the profile click also asks it for the user id at click time.
        lib = new Jawnie_Lib(this);
        imgProfile=findViewById(R.id.imgProfile);
        imgProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Dashboard.this, ClientProfile.class);
                // The id comes from lib rather than the client_id field read from preferences
                // below.
                intent.putExtra("client_id",lib.get_user_id());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });


        txtNots = findViewById(R.id.txtNotifications);
        imgStatusUpdate=findViewById(R.id.imgUpdateStatus);

        imgStatusUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the status editor from the status_update layout each time the icon is
                // tapped.
                final AlertDialog.Builder alert = new AlertDialog.Builder(Dashboard.this);
                View mView = LayoutInflater.from(Dashboard.this).inflate(R.layout.status_update, null, false);

                final EditText input = mView.findViewById(R.id.input);
                // Starts from the status the server last reported, so the user edits the current
                // text rather than typing from scratch.
                input.setText(status_update);
                alert.setView(mView);
                alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                        String new_status=input.getText().toString();
                        // The label changes at once, before the server answers; a SUCC reply only
                        // adds a toast, and the next ping overwrites both the label and
                        // status_update with the server's value.
                        txtStatusUpdate.setText(new_status);
                        RequestParams params = new RequestParams();
                        params.put("client",client_id);
                        params.put("status",new_status);
                        // The update_status tag is what processFinish matches to show the
                        // confirmation toast.
                        new Jawnie_Lib.AsyncAccessServer(Dashboard.this, params,Dashboard.this, "update_status", false).execute();
                    }
                });
                alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
                alert.show();

            }
        });

        // The holder, the count text and the bell icon all open the same Notifications screen
        // through load_notifications.
        LinearLayout notification_holder = findViewById(R.id.lytNotifications);
        notification_holder.setOnClickListener(new View.OnClickListener() {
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
        ImageView imgNotifications = findViewById(R.id.imgNotifications);
        imgNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load_notifications();
            }
        });


        cdConsult = findViewById(R.id.cdConsult);
        cdSearchOrders = findViewById(R.id.cdSearchOrders);
        btnTopup=findViewById(R.id.btnTopup);

        btnTopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Dashboard.this, PaymentOptions.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        cdSearchOrders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Dashboard.this, CustomerOrders.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        cdSearch=findViewById(R.id.cdSearch);
        cdRequestBlood=findViewById(R.id.cdRequestBlood);
        cdPlaceOrder=findViewById(R.id.cdPlaceOrder);
        // These three cards start their screens from the activity context without the NEW_TASK
        // flag that the other cards set.
        findViewById(R.id.cdCommunity).setOnClickListener(v -> startActivity(new Intent(Dashboard.this, Community.class)));
        findViewById(R.id.cdAddFeedback).setOnClickListener(v -> startActivity(new Intent(Dashboard.this, AddFeedback.class)));
        findViewById(R.id.cdDonorsNearMe).setOnClickListener(v -> startActivity(new Intent(Dashboard.this, BloodRequests.class)));


        cdPlaceOrder.setOnClickListener(new View.OnClickListener() {
            @Override
        public void onClick(View v) {
                Intent intent = new Intent(Dashboard.this, PlaceOrder.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        cdConsult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Dashboard.this, Consult.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            }
        });

        cdRequestBlood.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Dashboard.this, MyProducts.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Starting from the application context rather than the activity requires
                // FLAG_ACTIVITY_NEW_TASK, which is set on the line above.
                getApplicationContext().startActivity(intent);


            }
        });
        // Checked on every onCreate, so the prompt appears each time the dashboard is created
        // while the GPS provider is off.
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Enable opens the system location settings; Exit has no listener, so it only closes
            // the dialog and the dashboard stays open.
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle("You need to enable your GPS")
                    .setMessage("Please enable GPS to record location details")
                    .setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(i);
                        }
                    })
                    .setNegativeButton("Exit", null);
            builder.show();
        }

        cdSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Dashboard.this, Sell.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
            }
        });


        final SharedPreferences settings = getSharedPreferences("CYPHER_DATA", MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();

        // NONE is the default when no login has stored a client_id; in that case the MainActivity
        // screen is opened and this activity finishes.
        client_id =  settings.getString("client_id", "NONE");

        if (client_id.equals("NONE")) {


            Intent intent = new Intent(Dashboard.this, MainActivity.class);
            startActivity(intent);
            finish();

        }

        // The stored name also feeds the avatar placeholder in the ping handler, which uses its
        // first character.
        name =  settings.getString("name", "NONE");
        txtName.setText(name);

        // A Handler created without a Looper binds to the current thread's looper, which is the
        // main thread here, so the ping runnable runs on the UI thread.
        handler = new Handler();

        // Ping the server every 10 seconds
        runnableCode = new Runnable() {
            @Override
            public void run() {
                final SharedPreferences settings = getSharedPreferences("CYPHER_DATA", MODE_PRIVATE);

                settings.getString("lastid", "0");
                // Reread from preferences on each run with a default of 0, unlike the NONE default
                // used in onCreate, so a newly stored id is used from the next ping.
                String user_id = settings.getString("client_id", "0");


                RequestParams params = new RequestParams();
                params.put("client_id", user_id);

                // Tagged get_ping; a SUCC reply drives the balance, notification, status and photo
                // updates in processFinish.
                new Jawnie_Lib.AsyncAccessServer(Dashboard.this, params, Dashboard.this, "get_ping", false).execute();

                // The runnable schedules itself again at the end of each run, until onDestroy
                // removes it. The 10000 ms gap counts from when the request is started, not from
                // when the reply arrives.
                handler.postDelayed(runnableCode, 10000);
            }
        };

        // Start the initial runnable task by posting through the handler
        handler.post(runnableCode);

        // Sent once per onCreate. The cached adverts below are drawn straight away, so the slots
        // show the previous run's adverts until this reply replaces them.
        RequestParams params_ads = new RequestParams();
        params_ads.put("client_id",client_id);
        new Jawnie_Lib.AsyncAccessServer(this,params_ads,Dashboard.this, "get_advert", false).execute();


        SharedPreferences prefs = getApplicationContext().getSharedPreferences("CYPHER_DATA", MODE_PRIVATE);
        // NONE means no get_advert reply has been cached yet, and the slots are left as laid out.
        String json_ads_data=prefs.getString("ads_cache","NONE");

        if(!json_ads_data.equals("NONE")) {
            try {
                // The cache holds the string form of the data array from the last successful
                // get_advert reply.
                JSONArray json_data = new JSONArray(json_ads_data);
                //Get advert
                for (int i = 0; i < json_data.length(); i++) {
                    ImageView imgAdvert = null;
                    CardView cdAdvert = null;

                    final JSONObject obj = json_data.getJSONObject(i);
                    final String adv_type = obj.getString("type");
                    // Entry 0 fills the first advert slot and entry 1 fills the second.
                    if (i == 0) {
                        imgAdvert = findViewById(R.id.image_advert_one);
                        cdAdvert = findViewById(R.id.cdAdvertOne);

                    }

                    if (i == 1) {
                        imgAdvert = findViewById(R.id.imgAdvertTwo);
                        cdAdvert = findViewById(R.id.cdAdvertTwo);
                    }

                    // BOOK slots open ViewBook and PRODUCT slots open ViewProduct; any other type
                    // leaves the slot's image and click action unchanged.
                    if (adv_type.equals("BOOK")) {


                        Picasso.get()
                                .load(lib.URLGEN + URLDecoder.decode(obj.getString("photo"), "UTF-8"))


                                .into(imgAdvert);

                        // obj is final and captured per entry, so each slot opens its own item_id,
                        // passed as the product_id extra.
                        cdAdvert.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Dashboard.this, ViewBook.class);
                                try {
                                    intent.putExtra("product_id", obj.getString("item_id"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        });
                    }
                    if (adv_type.equals("PRODUCT")) {

                        Picasso.get()
                                .load(lib.URLGEN + URLDecoder.decode(obj.getString("photo"), "UTF-8"))


                                .into(imgAdvert);

                        cdAdvert.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Dashboard.this, ViewProduct.class);
                                try {
                                    intent.putExtra("product_id", obj.getString("item_id"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        });
                    }


                }
            }catch (Exception x){

            }
        }



    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the runnable would keep posting itself every 10 seconds and keep sending
        // pings after the activity is gone.
        handler.removeCallbacks(runnableCode);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.popup_menu,menu);

        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Shared by the three notification click targets so all of them open the same screen with the
     * same flag.
     */
    public void load_notifications(){

        Intent intent = new Intent(this, Notifications.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Returns true when the context or the list is null or the list is empty, and false at the
     * first permission not granted; for example, coarse granted and fine denied returns false
     * without checking the rest.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /*
     * Handles the server responses on the UI thread.
     * */

    @Override
    public void processFinish(final String output, final String tag_res) {

        // The handler is bound to the main looper so every view update below runs on the UI
        // thread, whichever thread delivered the reply.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Code here will run in UI thread
                try {
                    // Each reply must be a JSON object with status and message; if either is
                    // missing, getString throws JSONException, which is only printed below, so the
                    // reply is dropped.
                    JSONObject obj = new JSONObject(output);
                    String status = obj.getString("status");
                    String message = obj.getString("message");

                    if(tag_res == "get_product"){
                        if (status.equals("ERR")) {
                            // Status error
                        }

                        if (status.equals("SUCC")) {
                            // all is good
                        }

                    }
                    if(tag_res == "update_status"){
                        if (status.equals("ERR")) {
                            // Status error
                        }

                        // Only a SUCC reply gives feedback; the label was already updated when the
                        // dialog was confirmed.
                        if (status.equals("SUCC")) {
                            Toast.makeText(Dashboard.this,"Status updated",Toast.LENGTH_SHORT).show();

                        }

                    }

                    if(tag_res == "get_advert" ){

                        // An advert error is reported in the same Ping Failed dialog used for ping
                        // errors.
                        if (status.equals("ERR")) {
                            //Status error
                            lib.showDiag("Ping Failed",message);
                        } else if (status.equals("SUCC")) {
                            // The data array both refills the slots below and is saved as the
                            // cache that the next onCreate draws from.
                            JSONArray data_set = obj.getJSONArray("data");
                            //Cache Adverts for offline view
                            try {
                                final SharedPreferences setting = getApplicationContext().getSharedPreferences("CYPHER_DATA", MODE_PRIVATE);
                                final SharedPreferences.Editor editor = setting.edit();
                                // commit writes synchronously, so the cache is on disk before the
                                // slots are redrawn; a failure here is ignored and the slots are
                                // still filled.
                                editor.putString("ads_cache",obj.getString("data"));
                                editor.commit();
                            }catch (Exception x){

                            }

                            //Get advert
                            for(int i=0;i<data_set.length();i++){
                                ImageView imgAdvert = null;
                                CardView cdAdvert = null;

                                // obj_advert is final so that each slot's click listener keeps its
                                // own entry.
                                final JSONObject obj_advert = data_set.getJSONObject(i);

                                String adv_type=obj_advert.getString("type");

                                if(i==0) {
                                    imgAdvert = findViewById(R.id.image_advert_one);
                                    cdAdvert = findViewById(R.id.cdAdvertOne);

                                }

                                if(i==1){
                                    imgAdvert= findViewById(R.id.imgAdvertTwo);
                                    cdAdvert=findViewById(R.id.cdAdvertTwo);
                                }

                                // Only two advert slots exist in the layout
                                if (cdAdvert == null) {
                                    continue;
                                }

                                if(adv_type.equals("BOOK")) {





                                    // Loads the decoded photo path under the URLGEN prefix, the
                                    // same way as the cached adverts in onCreate.
                                    Picasso.get()
                                            .load(lib.URLGEN + URLDecoder.decode(obj_advert.getString("photo"), "UTF-8"))


                                            .into(imgAdvert);

                                    cdAdvert.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(Dashboard.this, ViewBook.class);
                                            try {
                                                intent.putExtra("product_id", obj_advert.getString("item_id"));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);
                                        }
                                    });
                                }
                                if(adv_type.equals("PRODUCT")) {


                                    Picasso.get()
                                            .load(lib.URLGEN + URLDecoder.decode(obj_advert.getString("photo"), "UTF-8"))


                                            .into(imgAdvert);

                                    cdAdvert.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(Dashboard.this, ViewProduct.class);
                                            try {
                                                intent.putExtra("product_id", obj_advert.getString("item_id"));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);
                                        }
                                    });
                                }
                            }
                        }
                    }

                    /*
                     * The ping activity
                     * */
                    if(tag_res == "get_ping"){

                        // A ping error opens a dialog, and with pings every 10 seconds a lasting
                        // error reopens it on each reply.
                        if (status.equals("ERR")) {
                            // Status error

                            lib.showDiag("Ping Failed",message);


                        } else if (status.equals("SUCC")) {

                            //Update balance
                            txtBalance.setText(obj.get("account_balance").toString());
                            // The server sends the notification count as display text, which is
                            // compared as text below.
                            txtNots.setText(obj.get("nots").toString());

                            txtStatusUpdate =findViewById(R.id.txtStatusUpdate);
                            txtStatusUpdate.setText(obj.get("status_update").toString());
                            // Saved so the status dialog starts from the server's text rather than
                            // from the label.
                            status_update=obj.get("status_update").toString();


                            // Only the exact text YES marks the client as a consultant; any other
                            // value clears the flag.
                            if(obj.get("consultant").toString().equals("YES")){
                                isConsultant=true;
                            }else{
                                isConsultant=false;
                            }

                            // The account status field shows the server's timeout value as text.
                            txtAccountStatus.setText(obj.get("timeout").toString());

                            // The bell text shakes on every ping whose count is anything other
                            // than the exact text (0), for example (3).
                            if(!obj.get("nots").equals("(0)")) {
                                Animation a = AnimationUtils.loadAnimation(Dashboard.this, R.anim.shake);
                                txtNots.startAnimation(a);
                            }
                            // The first character of the stored name becomes a round letter
                            // placeholder shown while the photo loads; a name of Ann gives A, and
                            // the colour is picked again at random on each ping.
                            String first_letter = String.valueOf(name.charAt(0));
                            // generate random color
                            int color_gen = ColorGenerator.MATERIAL.getRandomColor();
                            TextDrawable drawable = TextDrawable.builder()
                                    .buildRound(first_letter, color_gen);

                            // CircleTransform is applied as a Picasso transform to the photo
                            // loaded from the URLGEN prefix plus the decoded path.
                            Picasso.get()
                                    .load(lib.URLGEN + URLDecoder.decode(obj.getString("photo"), "UTF-8"))
                                    .placeholder(drawable)

                                    .transform(new CircleTransform())
                                    .into(imgProfile);


                        }


                    }
                } catch (JSONException e) {
                    // Parse and decoding errors are only printed, so a malformed reply leaves the
                    // screen unchanged.
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

    }
}
