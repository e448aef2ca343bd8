/*
 * Lists community members fetched from the server and opens a member's profile when a row is
 * tapped. onCreate reads the saved client id and wires search and pull-to-refresh. It also looks
 * up the last known location, starts a get_users request and meanwhile shows any list cached under
 * "community_cache" in the "CYPHER_DATA" preferences. Each request goes through
 * Jawnie_Lib.AsyncAccessServer with this activity as the callback, so results arrive in
 * processFinish, which rewrites the cache and rebuilds the CommunityAdapter and its click handler.
 * The swipe spinner is turned on by each request and off by each response.
 */
package com.fenmetia.so;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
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

public class Community extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {

    /**
     * Shared helper, used here to show the dialogs raised from processFinish.
     */
    Jawnie_Lib lib;
    SwipeRefreshLayout swipeContainer;
    ListView lstCommunity;
    GridView grdMyProducts;
    CommunityAdapter adapter;
    EditText txtStartDate,txtEndDate,txtNoOfTrees,txtSpecies,txtSearch;
    String start_date,end_date,no_of_trees,species,school,search_term,user_id;
    private int year;
    private int month;
    private int day;
    String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    int PERMISSION_ALL = 1;
    /**
     * Empty strings when neither location permission is held; otherwise filled from the last known
     * location once it arrives, and left unset if that location is null.
     */
    String lat,lon;
    /**
     * Picks which date field myDateListener writes to; it is compared with "start_date" and
     * "end_date".
     */
    String mode;
    Spinner spinSchool;
    ArrayList<String> school_ids;
    private FusedLocationProviderClient fusedLocationClient;
    CalendarView calStartDate,calEndDate;
    Button btnSearch,btnAddProject;
    SearchView txtSearchCommunity;
    private Calendar calendar;
    private TextView dateView;

    private DatePicker datePicker;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.getApplication();
        // Same preference file that holds the list cache read further down and written in
        // processFinish.
        SharedPreferences saved_values = getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = saved_values.edit();
        // With no saved "client_id", the literal "NONE" is what gets sent as client_id in
        // get_users.
        user_id = saved_values.getString("client_id", "NONE");
        txtSearchCommunity = findViewById(R.id.txtSearchCommunity);
        txtSearchCommunity.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // The spinner goes on here and processFinish turns it off when the reply comes.
                swipeContainer.setRefreshing(true);
                RequestParams rp = new RequestParams();
                // Only the search term is sent, not client_id, and the tag stays "get_users", so
                // search results replace the list and the cache just as a normal load does.
                rp.put("search_term", s);
                new Jawnie_Lib.AsyncAccessServer(Community.this,rp,Community.this,"get_users",false).execute();
                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Typing sends nothing; a request goes out only on submit.
                return false;
            }
        });
        lstCommunity = findViewById(R.id.lstCommunity);
        swipeContainer = findViewById(R.id.swiperefresh);
        lstCommunity.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is only enabled while the list is scrolled to the very top
                if (lstCommunity.getChildAt(0) != null) {
                    int topRowVerticalPosition = lstCommunity.getChildAt(0).getTop();
                    // For example, with the first row at position 0 but scrolled so its top is
                    // -12, refresh is disabled. When the list is empty, getChildAt(0) is null and
                    // the enabled state is left as it was.
                    swipeContainer.setEnabled((lstCommunity.getFirstVisiblePosition() == 0 && topRowVerticalPosition == 0));
                }
            }
        });
        lib = new Jawnie_Lib(Community.this);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // The toast shows only when both fine and coarse are missing; holding either one leads to
        // the location lookup.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(Community.this,"Allow location permission for this app for better services",Toast.LENGTH_SHORT).show();
            lat = "";
            lon = "";
        }
        else{
            // getLastLocation answers asynchronously, so lat and lon may still be unset when
            // get_users below runs.
            fusedLocationClient.getLastLocation()
                .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            lat = String.valueOf(location.getLatitude());
                            lon  = String.valueOf(location.getLongitude());
                        }
                    }
                });
        }
        // The request starts before the cache is read below; its reply arrives later through
        // processFinish, which then replaces the cached list.
        get_users();
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // get_users touches the refresh view, so it runs on the main looper.
                new Handler(Looper.getMainLooper()).post(
                        new Runnable() {
                            public void run() {
                                get_users();
                            }
                        }
                );
            }
        });
        final Context ctx = getApplicationContext();
        SharedPreferences prefs = ctx.getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE);
        // "NONE" marks an empty cache; otherwise the value is the raw "clients" JSON array saved
        // by processFinish.
        String cc = prefs.getString("community_cache","NONE");
        if(!cc.equals("NONE")){
            try {

                ArrayList<String> itemname = new ArrayList<String>();
                final ArrayList<String> client_ids = new ArrayList<String>();
                final ArrayList<String> photos = new ArrayList<String>();
                final ArrayList<String> pers = new ArrayList<String>();
                final ArrayList<String> views = new ArrayList<String>();
                final ArrayList<String> prices_ = new ArrayList<String>();
                final ArrayList<String> lons = new ArrayList<String>();
                final ArrayList<String> lats = new ArrayList<String>();
                final ArrayList ratings = new ArrayList<String>();
                final ArrayList<String> verified = new ArrayList<String>();


                JSONArray jsonArray = new JSONArray(cc);
                JSONObject jsonObject = null;

                // Each entry needs all ten keys; a missing one throws, and the catch below drops
                // the whole cache, leaving the list empty until the server answers.
                for (int l = 0; l < jsonArray.length(); l++){

                    jsonObject = jsonArray.getJSONObject(l);
                    itemname.add(jsonObject.getString("full_name"));
                    client_ids.add(jsonObject.getString("clients_id"));
                    photos.add(jsonObject.getString("photo"));
                    pers.add(jsonObject.getString("farmer"));
                    views.add(jsonObject.getString("county"));
                    // Keys pair with lists exactly as written here: "timestamp" goes into lons and
                    // "lon" into prices_.
                    lons.add(jsonObject.getString("timestamp"));
                    prices_.add(jsonObject.getString("lon"));
                    lats.add(jsonObject.getString("lat"));
                    ratings.add(jsonObject.getString("gender"));
                    verified.add(jsonObject.getString("verified"));
                }

                // Arguments bind to the adapter's parameters by position, so "farmer" lands in its
                // prices_, "county" in pers, "lon" in views, "lat" in locations and "timestamp" in
                // ratings, which the rows then display.
                adapter = new CommunityAdapter(Community.this, itemname, pers, views, prices_, photos, client_ids, lats, lons,verified);

                lstCommunity.setAdapter(adapter);
                lstCommunity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent in = new Intent(Community.this, ClientProfile.class);
                        // The tapped position indexes client_ids from this same parse, so the
                        // profile opened matches the row while this adapter is shown.
                        in.putExtra("client_id", client_ids.get(position));
                        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(in);
                    }
                });
            }
            catch (Exception e){}
        }
    }

    /**
     * Loads the list for the saved user; the reply is handled by processFinish under tag
     * "get_users". Setting the spinner here also covers pull-to-refresh, which calls this method.
     */
    private void get_users(){
        swipeContainer.setRefreshing(true);
        RequestParams rp = new RequestParams();
        rp.put("client_id", user_id);
        new Jawnie_Lib.AsyncAccessServer(Community.this,rp,Community.this,"get_users",false).execute();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only id 999 builds a dialog; any other id returns null, so nothing is shown.
        if (id == 999) {
            return new DatePickerDialog(this, myDateListener, year, month, day);
        }
        return null;
    }





    private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker arg0, int arg1, int arg2, int arg3) {

            // Written as day/month/year from the activity's fields, e.g. day 5, month 2, year 2021
            // gives "5/2/2021".
            if(mode == "start_date"){
                txtStartDate.setText(day+"/"+month+"/"+year);
            }

            if(mode == "end_date"){
                txtEndDate.setText(day+"/"+month+"/"+year);
            }

        }
    };

    /**
     * Empties the form inputs and moves the spinner back to its first entry.
     */
    private void clear_controls(){
        txtNoOfTrees.setText("");
        txtSpecies.setText("");
        txtEndDate.setText("");
        txtStartDate.setText("");
        spinSchool.setSelection(0);
    }







    @Override
    public void processFinish(final String output, final String tag_res) {

        // This runs on the calling thread, before the posted parsing below.
        swipeContainer.setRefreshing(false);
        // Parsing and adapter changes are posted to the main looper because they touch views.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                try {
                    // The reply must be a JSON object with "status" and "message"; a missing key
                    // throws JSONException and reaches the error dialog below.
                    final JSONObject obj = new JSONObject(output);
                    String response = obj.getString("status");
                    String message = obj.getString("message");
                    if (tag_res == "get_users"){
                        // "ERR" shows the server's message; a status other than "ERR" or "SUCC"
                        // changes nothing.
                        if (response.equals("ERR")) {
                            lib.showDiag("School Addition Failed", message);
                        }
                        else if (response.equals("SUCC")) {

                            try{
                                final Context ctx = getApplicationContext();
                                SharedPreferences prefs = ctx.getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                // Caches the raw "clients" array so the next onCreate can show it
                                // before the server answers. commit writes synchronously, and a
                                // failure here is ignored while the list still updates.
                                editor.putString("community_cache",obj.getString("clients"));
                                editor.commit();
                            }
                            catch (Exception e){}


                            ArrayList<String> itemname = new ArrayList<String>();
                            final ArrayList<String> client_ids = new ArrayList<String>();
                            final ArrayList<String> photos = new ArrayList<String>();
                            final ArrayList<String> pers = new ArrayList<String>();
                            final ArrayList<String> views = new ArrayList<String>();
                            final ArrayList<String> prices_ = new ArrayList<String>();
                            final ArrayList<String> lons = new ArrayList<String>();
                            final ArrayList<String> lats = new ArrayList<String>();
                            final ArrayList ratings = new ArrayList<String>();
                            final ArrayList<String> verified = new ArrayList<String>();

                            // Same parse as the cache path in onCreate; here a missing key aborts
                            // the update and reaches the JSONException dialog, leaving the
                            // previous adapter in place.
                            JSONArray jsonArray = obj.getJSONArray("clients");
                            JSONObject jsonObject = null;

                            for (int l = 0; l < jsonArray.length(); l++){
                                jsonObject = jsonArray.getJSONObject(l);
                                itemname.add(jsonObject.getString("full_name"));
                                client_ids.add(jsonObject.getString("clients_id"));
                                photos.add(jsonObject.getString("photo"));
                                pers.add(jsonObject.getString("farmer"));
                                views.add(jsonObject.getString("county"));
                                lons.add(jsonObject.getString("timestamp"));
                                prices_.add(jsonObject.getString("lon"));
                                lats.add(jsonObject.getString("lat"));
                                ratings.add(jsonObject.getString("gender"));
                                verified.add(jsonObject.getString("verified"));
                            }
                            // A new adapter replaces the old one on each successful reply, so any
                            // filter state held by the old adapter is dropped.
                            adapter = new CommunityAdapter(Community.this, itemname, pers, views, prices_, photos, client_ids, lats, lons,verified);
                            lstCommunity.setAdapter(adapter);
                            lstCommunity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    Intent in = new Intent(Community.this, ClientProfile.class);
                                    in.putExtra("client_id", client_ids.get(position));
                                    in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(in);
                                }
                            });
                        }
                    }

                } catch (JSONException e) {
                    // Shows the parse error's message in a dialog.
                    lib.showDiag("Json Error ll: ",e.getMessage().toString());
                    e.printStackTrace();
                }
            }
        });
    }
}
