/*
 * Lists the signed-in user's notifications. onCreate reads the client id and requests
 * get_notifications. processFinish stops the refresh spinner, parses the reply on the main looper
 * and, on SUCC, builds header, body and category lists for a new NotificationsAdapter on the
 * ListView. Pulling down repeats the request, and a scroll listener allows the pull only while the
 * list is at its very top. When location permission is granted, it also reads the last known
 * position into lat and lon, without waiting for that before requesting.
 */
package com.fenmetia.so;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notifications extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {
    String user_id;

    EditText txtStartDate,txtEndDate,txtSearch,txtSpecies,txtNoOfTrees;
    CalendarView calStartDate,calEndDate;
    private TextView dateView;
    private Calendar calendar;
    private DatePicker datePicker;
    private int year, month, day;
    ListView lstNotifications;
    Button btnAddProject,btnSearch;
    Spinner spinSchool;
    String school,start_date,end_date,species,no_of_trees,search_term,lat,lon,mode;
    int PERMISSION_ALL = 1;
    Jawnie_Lib lib;
    String[] PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    private FusedLocationProviderClient fusedLocationClient;
    SwipeRefreshLayout swipeContainer;

    GridView grdMyProducts;
    ArrayList<String> school_ids;
    NotificationsAdapter adapter;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        lib = new Jawnie_Lib(this);

        Context appContext = this.getApplication();

        SharedPreferences preferences = getSharedPreferences("CYPHER_DATA",MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();



        // get_notifications sends user_id, so it must be read first.
        user_id = lib.get_user_dets("client_id");
        lstNotifications = findViewById(R.id.lstNotifications);
        swipeContainer = findViewById(R.id.swiperefresh);


        lstNotifications.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Only allow pull-to-refresh when the list is scrolled to the very top
                if (lstNotifications.getChildAt(0) != null) {
                    // For example, if item 0 is first but its top is at -40, the list is partly
                    // scrolled and refresh stays off until the top reaches 0. With no rows,
                    // getChildAt(0) is null and the enabled state is left as it was.
                    swipeContainer.setEnabled(lstNotifications.getFirstVisiblePosition() == 0 && lstNotifications.getChildAt(0).getTop() == 0);
                }
            }
        });
        lib = new Jawnie_Lib(this);




            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

            // lat and lon are set to "" only when both permissions are missing; otherwise they
            // stay null until a location arrives.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Allow location permission for this app for better services", Toast.LENGTH_SHORT).show();

                lat = "";
                lon = "";
            }else{
                // This activity-scoped listener is dropped when the activity stops, and a null
                // location leaves lat and lon unset.
                fusedLocationClient.getLastLocation()
                        .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                // Got last known location. In some rare situations this can be null.
                                if (location != null) {

                                    lat = String.valueOf(location.getLatitude());
                                    lon = String.valueOf(location.getLongitude());

                                }

                            }
                        });
            }
            // Runs at once, not after the location lookup completes.
            get_notifications();

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each pull calls get_notifications on the UI thread, since it turns the spinner on.
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        get_notifications();
                    }
                });

            }
        });

    }


    private void get_notifications() {
        // processFinish turns the spinner off when the reply arrives.
        swipeContainer.setRefreshing(true);
        RequestParams params = new RequestParams();
        // Only client_id is sent; lat and lon are not part of the request.
        params.put("client_id",user_id);


        // The tag comes back as tag_res and selects the get_notifications branch; replies under
        // any other tag change nothing but the spinner.
        new Jawnie_Lib.AsyncAccessServer(this, params, this, "get_notifications",false).execute();

    }



    @Override
    public void processFinish(final String output, final String tag_res) {

        // Done before parsing, so the spinner stops even when the reply is not valid JSON.
        swipeContainer.setRefreshing(false);
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {

            @Override
            public void run() {
                try {
                    JSONObject jOut = new JSONObject(output);

                    String status = jOut.getString("status");
                    String status_message = jOut.getString("message");




                    if (tag_res == "get_notifications") {


                        if (status.equals("ERR")) {
                            // An ERR reply shows the server's message in a dialog and keeps the
                            // current list.
                            lib.showDiag("School Addition Failed",status_message);


                        } else if (status.equals("SUCC")) {

                            final ArrayList<String> header = new ArrayList<String>();
                            final ArrayList<String> mobile_nots_id = new ArrayList<String>();
                            final ArrayList<String> body = new ArrayList<String>();
                            final ArrayList<String> category = new ArrayList<String>();
                            final ArrayList<String> external_id = new ArrayList<String>();

                            final ArrayList<String> created_at = new ArrayList<String>();
                            final ArrayList<String> created_by_id = new ArrayList<String>();
                            final ArrayList<String> updated_at = new ArrayList<String>();
                            final ArrayList<String> updated_by_id = new ArrayList<String>();


                            JSONArray jNotifications = jOut.getJSONArray("notifications");
                            // Elements are read in array order. One missing key throws
                            // JSONException for the whole reply, so the error dialog shows and the
                            // old list stays.
                            for(int i=0;i<jNotifications.length();i++) {
                                JSONObject jNotification= jNotifications.getJSONObject(i);

                                // header, body and category each get one entry per element, which
                                // keeps the three lists index-aligned for the adapter.
                                header.add(jNotification.getString("header"));
                                mobile_nots_id.add(jNotification.getString("mobile_nots_id"));
                                body.add(jNotification.getString("body"));
                                category.add(jNotification.getString("category"));
                                external_id.add(jNotification.getString("external_id"));

                            }
                            // A fresh adapter per reply replaces the rows, so a refresh never
                            // duplicates them.
                            adapter = new NotificationsAdapter(Notifications.this, header, body, category);
                            lstNotifications.setAdapter(adapter);



                        }
                    }

                } catch (JSONException e) {
                    // Shows the parser's message, e.g. when a key such as header is missing from
                    // an element.
                    lib.showDiag("Json Error ll: ",e.getMessage().toString());
                    e.printStackTrace();

                }

            }
        });
    }


}
