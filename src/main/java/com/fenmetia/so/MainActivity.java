/*
 * Serves as the landing screen. onCreate asks the user to turn on GPS when it is off and wires the
 * four cards to help, sign-in, market and registration. It also sends a signed-in user to
 * Dashboard, requests any missing permissions, fetches the landing market products and schedules a
 * repeating alarm for NotifyingDailyService when none is found. The product reply arrives in
 * processFinish, which caches it in the CYPHER_DATA preferences, fills the list and opens
 * ViewProduct for the tapped row.
 */
package com.fenmetia.so;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse{

    /**
     * Request code sent with the permission request. The request is made only when hasPermissions
     * finds one of the listed permissions not granted.
     */
    int PERMISSION_ALL = 1;
    String[] PERMISSIONS = {android.Manifest.permission.ACCESS_COARSE_LOCATION,
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.READ_PHONE_STATE,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            android.Manifest.permission.READ_EXTERNAL_STORAGE};

    CardView cdSearch , cdRegister, cdSignIn, cdHelp;
    Button btnSearchDonor, btnRegister, btnLoginMain;

    ListView lstMyProducts;
    MarketProductsAdapter adapter;
    Jawnie_Lib lib;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        lstMyProducts = findViewById(R.id.lstMyProducts);

        lib = new Jawnie_Lib(MainActivity.this);
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Only the GPS provider is checked. The Enable button opens the system location settings.
        // Exit has no listener, so it only dismisses the dialog.
        if (!manager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
            new AlertDialog.Builder(this)
                .setTitle("You need to enable your GPS")
                .setMessage("Please enable GPS to record location details")
                .setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS); startActivity(callGPSSettingIntent);
                }
            })
            .setNegativeButton("Exit", null).show();
        }

        cdSearch = findViewById(R.id.cdSearch);
        cdRegister = findViewById(R.id.cdRegister);
        cdSignIn = findViewById(R.id.cdSignIn);
        cdHelp = findViewById(R.id.cdHelp);

        cdHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the contact details in a dialog and starts no activity.
                lib.showDiag("Help!", "Email : info@support.example\n" +
                        "Call / Whatsapp / SMS us on :\n" +
                        " +000 000 00 00 00\n" +
                        "Twitter : @Help_Desk");

            }
        });
        cdSignIn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, DonorLogin.class);
                // FLAG_ACTIVITY_NEW_TASK is needed because the launch goes through the application
                // context, which is not an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
            }
        });

        //check if logged in
        SharedPreferences prefs = getApplication().getSharedPreferences("CYPHER_DATA", getApplication().MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // A stored client id other than NONE means a user is signed in.
        String client_id = prefs.getString("client_id", "NONE");
        if (!client_id.equals("NONE")) {
            // Start home activity
            Intent intent = new Intent(this, Dashboard.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(intent);
            // finish() does not return from onCreate, so the permission request, product fetch and
            // alarm setup below still run before this activity closes.
            finish();
        }

        if(!hasPermissions(this, PERMISSIONS)){
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
        }

        cdSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, Market.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
            }
        });

        cdRegister.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, RegisterBloodDonor.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
            }
        });

        RequestParams requestParams = new RequestParams();
        // client_id is sent as an empty string. The reply comes back to processFinish under the
        // tag get_market_products_main_dashboard.
        requestParams.put("client_id", "");

        new Jawnie_Lib.AsyncAccessServer(MainActivity.this, requestParams, MainActivity.this, "get_market_products_main_dashboard", false).execute();


        // Schedule the repeating notification service unless already scheduled
        Intent notifyIntent = new Intent(getApplicationContext(), NotifyingDailyService.class);
        // With FLAG_NO_CREATE, getBroadcast returns null when no matching PendingIntent exists, so
        // a non-null result is taken to mean the alarm is already set.
        boolean isWorking = (PendingIntent.getBroadcast(getApplicationContext(), 0, notifyIntent, PendingIntent.FLAG_NO_CREATE) != null);

        if (isWorking){
            Log.e("DEEE", "Exists");
        }else{
            Log.e("DEEE", "DOST NOT NOTS Exists");
            // This broadcast PendingIntent is never handed to the alarm. Creating it leaves a
            // matching PendingIntent that the FLAG_NO_CREATE lookup above finds on later launches.
            PendingIntent pendingIntent = PendingIntent.getBroadcast( getApplicationContext(), 0, notifyIntent, PendingIntent.FLAG_ONE_SHOT);

            Calendar calendar = Calendar.getInstance();
            Intent pushIntent = new Intent(getApplicationContext(), NotifyingDailyService.class);
            // FLAG_UPDATE_CURRENT reuses any existing service PendingIntent for this intent and
            // request code 0, replacing its extras.
            PendingIntent servicePendingIntent = PendingIntent.getService(getApplicationContext(), 0, pushIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager serviceAlarm = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
            // RTC_WAKEUP with the current time as the first trigger fires at once, then every
            // 1000*30 = 30000 ms (30 seconds), waking the device if needed. From API 19 on,
            // repeating alarms are inexact, so the system may shift them.
            serviceAlarm.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 1000*30, servicePendingIntent);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item is consumed by returning true and takes no action. Every other item
        // goes to the default handling.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns false at the first permission not granted. A null context, a null array or an empty
     * array gives true, so onCreate then makes no request.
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

    @Override
    public void processFinish(final String output, final String tag_res) {
        // Posted to the main looper so the list and its adapter are changed on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String status;
                String message;
                try {
                    JSONObject jsonObj = new JSONObject(output);
                    status = jsonObj.getString("status");
                    message = jsonObj.getString("message");
                    if (tag_res == "get_market_products_main_dashboard") {
                            // An ERR reply is ignored, and the list stays as it was.
                            if (status.equals("ERR")) {
                            } else if (status.equals("SUCC")) {
                                // cache the landing products
                                try {
                                    SharedPreferences.Editor editor = getApplicationContext()
                                            .getSharedPreferences("CYPHER_DATA", getApplicationContext().MODE_PRIVATE).edit();
                                    // The market_products value is saved as JSON text under
                                    // landing_prods before parsing. Any failure while saving is
                                    // ignored so the list still loads.
                                    editor.putString("landing_prods", jsonObj.getString("market_products"));

                                    editor.commit();
                                } catch (Exception e){}

                                ArrayList<String> product_names = new ArrayList<String>();
                                ArrayList<String> product_ids = new ArrayList<String>();
                                ArrayList<String> product_images = new ArrayList<String>();
                                ArrayList<String> product_prices = new ArrayList<String>();
                                ArrayList<String> product_per = new ArrayList<String>();
                                ArrayList<String> product_timestamps = new ArrayList<String>();
                                ArrayList<String> product_views = new ArrayList<String>();
                                ArrayList<String> product_address = new ArrayList<String>();
                                ArrayList<String> product_rate = new ArrayList<String>();
                                ArrayList<String> product_status_verified = new ArrayList<String>();

                                // Each product must have all ten keys read below. One missing key
                                // throws JSONException, so no adapter is set and a toast shows the
                                // parser's message.
                                JSONArray map_products = jsonObj.getJSONArray("market_products");

                                for(int i = 0; i < map_products.length(); i++){
                                    JSONObject jo = map_products.getJSONObject(i);
                                    product_names.add(jo.getString("product_name"));
                                    product_ids.add(jo.getString("products_id"));
                                    product_images.add(jo.getString("photo"));
                                    product_prices.add(jo.getString("product_price"));
                                    product_per.add(jo.getString("per"));
                                    product_timestamps.add(jo.getString("timestamp"));
                                    product_views.add(jo.getString("views"));
                                    product_address.add(jo.getString("address"));
                                    product_rate.add(jo.getString("ratings"));
                                    product_status_verified.add(jo.getString("verified"));

                                }

                                // The adapter receives nine of the lists in this order. They stay
                                // parallel by index because one loop filled them all.
                                adapter = new MarketProductsAdapter(MainActivity.this, product_names, product_prices, product_per, product_views, product_images, product_ids, product_address, product_rate, product_status_verified);
                                lstMyProducts.setAdapter(adapter);

                                lstMyProducts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                        Intent intent = new Intent(MainActivity.this, ViewProduct.class);
                                        // position indexes product_ids, which holds the ids in
                                        // reply order. For example, tapping the first row sends
                                        // product_ids.get(0).
                                        intent.putExtra("product_id", product_ids.get(position));
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    }
                                });

                            }
                    }


                } catch (JSONException e) {
                    // Shows the parse error as a short toast, and nothing else on screen changes.
                    Toast.makeText(MainActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {}
}
