/*
 * Lets a signed-in client post a search for something they want to buy: the trimmed text fields,
 * the stored client id and the latest known coordinates are sent to the server under the
 * "add_searching" tag, and the reply arrives in processFinish. The lat and lon strings are shared
 * state. They are written by the one-off last-location lookup in onCreate and later by the update
 * callback that the provider-change receiver installs, and they are read only when the order
 * button is pressed. onCreate registers that receiver after the views and location client exist,
 * and onDestroy unregisters it and stops any updates. processFinish moves to the main thread,
 * parses a status and message from the JSON reply and, on success, empties the form.
 */
package com.fenmetia.so;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceOrder extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {

    private ImageView ivImage;
    private String userChoosenTask;
    private Button btnSelect;
    Spinner spinCategory;
    CardView crdAddPhoto;
    public EditText  txtProductName, txtContact, txtPrice, txtCategory, txtPer, txtAvailability, txtDescription, txtSize, txtLocation,
        txtLookingFor, txtQuantity;
    public String product_name, product_price, contact, category, per, size, availability, description;

    public String LookingFor, Price, Quantity, Location, latitude, longitude, client_id, address;

    Jawnie_Lib lib;
    Button btnSaveHouse;
    ImageView imgPhoto;
    Button btnCapture, btnMakeOrder;
    LinearLayout l_scroll;
    String user_id;
    TextView lblNotice;
    String evidence_path="";
    private int REQUEST_CAMERA=0, SELECT_FILE=1;
    int PERMISSION_ALL = 1;
    String[] PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Created in onCreate before the receiver is registered; the receiver and onDestroy both use
     * it without a null check, so that order must hold.
     */
    private FusedLocationProviderClient fusedLocationClient;
    LocationManager locationManager, mLocationManager;
    /**
     * Decimal degrees as text from String.valueOf(double), for example "12.5". Both stay null
     * until some fix arrives, and the order is sent with whatever they hold at click time.
     */
    String lat, lon;
    GnssStatus.Callback mGnssStatusCallback;
    /**
     * The one update callback currently registered with the fused client, kept so the next
     * provider change or onDestroy can remove it.
     */
    LocationCallback locationCallback;

    /**
     * Reacts when location providers are switched on or off while this screen is registered. If
     * either GPS or network location is on, it hides the notice and starts updates. Otherwise it
     * shows a notice that opens the system location settings when tapped. Each start replaces the
     * updates that an earlier one asked for, and onDestroy ends them.
     */
    private BroadcastReceiver gpsSwitchStateReceiver = new BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter also lets ACTION_PROVIDER_CHANGED through, and this check ignores those
            // broadcasts.
            if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
                LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
                boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean isNetWorkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if (isGpsEnabled || isNetWorkEnabled) {
                    lblNotice.setVisibility(View.GONE);
                    // Asks for a fix about once a minute, at high accuracy, but accepts one as
                    // often as every five seconds (5000 ms) when fixes are available sooner.
                    LocationRequest locationRequest = LocationRequest.create();
                    locationRequest.setInterval(60000);
                    locationRequest.setFastestInterval(5000);
                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                    // Removing the earlier callback first means toggling providers several times
                    // leaves one active request rather than a growing set.
                    if (locationCallback != null) {
                        fusedLocationClient.removeLocationUpdates(locationCallback);
                    }
                    locationCallback = new LocationCallback() {
                        @Override
                        public void onLocationResult(LocationResult locationResult) {
                            if (locationResult == null) {
                                return;
                            }
                            // A result may carry a batch; each non-null location overwrites the
                            // pair, so the last one in the list is what gets sent.
                            for (Location location : locationResult.getLocations()) {
                                if (location != null) {
                                    lon = String.valueOf(location.getLongitude());
                                    lat = String.valueOf(location.getLatitude());

                                }

                            }

                        }
                    };
                    // A null Looper makes the callback run on the calling thread's looper, which
                    // for this receiver is the main thread.
                    fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);

                } else {
                    lblNotice.setText("Your GPS is off. Turning it on will enable customers to view your product on a map and reach you faster. Click on this label to enable");

                    // The listener opens the system location settings; it is set again each time,
                    // replacing the earlier one.
                    lblNotice.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    });
                    lblNotice.setVisibility(View.VISIBLE);
                }

            }

        }
    };

    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_place_order);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final Application a = getApplication();

        // RegisterBloodDonor saves "client_id" to the "CYPHER_DATA" file after a successful
        // registration; until then user_id is "NONE" and that value is sent as the client.
        final SharedPreferences myPrefs = getSharedPreferences("CYPHER_DATA", MODE_PRIVATE);
        final SharedPreferences.Editor editor = myPrefs.edit();
        user_id = myPrefs.getString("client_id", "NONE");

        lib = new Jawnie_Lib(this);

        txtLookingFor = findViewById(R.id.txtLookingForSearch);
        txtPrice = findViewById(R.id.txtPriceSearch);
        txtQuantity = findViewById(R.id.txtQuantitySearch);
        txtLocation =findViewById(R.id.txtLocationSearch);
        txtContact = findViewById(R.id.txtContact);

        lblNotice = findViewById(R.id.lblNotice);

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);


        // Only GPS is checked here, while the receiver also accepts network location, so the
        // notice can show at start even with network location on. Continuous updates begin only
        // when the receiver fires, so until a provider changes, the coordinates come from the
        // single lookup below.
        boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!isGpsEnabled) {
            lblNotice.setText("Your GPS is off. Turning it on will enable customers to view your product on a map and reach you faster. Click on this label to enable");

            lblNotice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            });
            lblNotice.setVisibility(View.VISIBLE);

        }


        // The cached fix can be null, for example right after location is enabled; then lat and
        // lon keep their previous values.
        LocationServices.getFusedLocationProviderClient(this).getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            lon = String.valueOf(location.getLongitude());
                            lat = String.valueOf(location.getLatitude());

                        }
                    }
                });

        //register search
        btnMakeOrder =findViewById(R.id.btnMakeOrder);
        btnMakeOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Values are trimmed and only LookingFor is required, so price, quantity and
                // location may go out as empty strings.
                LookingFor =txtLookingFor.getText().toString().trim();
                Price =txtPrice.getText().toString().trim();
                Quantity =txtQuantity.getText().toString().trim();
                Location =txtLocation.getText().toString().trim();

                if (LookingFor.equals("")){
                    lib.showDiag("Error", "Enter what you are looking for");
                }else {

                    // The contact is sent untrimmed and the status is always "SEARCHING". The tag
                    // string must match the one checked in processFinish for the reply to be
                    // handled.
                    RequestParams pars = new RequestParams();
                    pars.put("looking_for", LookingFor);
                    pars.put("price_range", Price);
                    pars.put("quantity",Quantity);
                    pars.put("location", Location);
                    pars.put("status", "SEARCHING");
                    pars.put("longitude", lon);
                    pars.put("latitude", lat);
                    pars.put("contact", txtContact.getText().toString());
                    pars.put("client", user_id);
                    Jawnie_Lib.AsyncAccessServer run = new Jawnie_Lib.AsyncAccessServer(PlaceOrder.this, pars, PlaceOrder.this, "add_searching", true);
                    run.execute();
                }

            }
        });


        // Registered last, after lblNotice and fusedLocationClient are set, because onReceive uses
        // both.
        IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction(Intent.ACTION_PROVIDER_CHANGED);
        registerReceiver(gpsSwitchStateReceiver, filter);


    }//End onCreate

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; removing updates stops the callback from
        // writing coordinates after the screen is gone.
        unregisterReceiver(gpsSwitchStateReceiver);
        if (locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    private void clear_controls(){

        txtLocation.setText("");
        txtPer.setText("");
        txtPrice.setText("");
        txtAvailability.setText("");
        txtDescription.setText("");
        txtSize.setText("");
        txtContact.setText("");

        txtProductName.requestFocus();
        spinCategory.setSelection(0);
        txtProductName.setText("");
        contact = "";
        imgPhoto.setImageBitmap(BitmapFactory.decodeResource(this.getResources(),R.drawable.scan));
    }

    /**
     * Posting to the main looper makes the dialogs and setText calls run on the UI thread,
     * whichever thread calls this. A reply that is not JSON, or lacks "status" or "message",
     * raises JSONException, and its text is shown in a dialog.
     */
    @Override
    public void processFinish(final String output, final String tag_res){
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                try {
                    JSONObject res = new JSONObject(output);

                    final String message, status;
                    status = res.getString("status");
                    message = res.getString("message");

                    if (tag_res == "add_searching"){

                        // Statuses other than "ERR" and "SUCC" show nothing.
                        if (status.equals("ERR")){
                            lib.showDiag("Failed To Save Search", message);
                        }else if (status.equals("SUCC")){
                            // After success the inputs are emptied for another search; the
                            // coordinates and client id stay as they were.
                            lib.showDiag("Order Added", message);
                            txtLocation.setText("");
                            txtLocation.setText("");
                            txtPrice.setText("");
                            txtQuantity.setText("");
                            txtLookingFor.setText("");
                            txtContact.setText("");
                        }

                    }

                } catch (JSONException e) {
                    lib.showDiag("Json Error : ",e.getMessage().toString());
                    e.printStackTrace();
                }
            }
        });
    }

}
