/*
 * Lists the products the signed-in client has put up, first from a cached JSON array in shared
 * preferences and then from a "get_my_products" request. onCreate reads client_id, wires scrolling
 * and pull-to-refresh, tries to read the last known location into lat and lon, sends the first
 * request, then renders the cache. Because replies are handled on the main looper, the cached rows
 * show first and the reply replaces them. processFinish routes each reply by its tag: a product
 * list is cached and rebound with a per-row menu to edit in Sell or delete, and a successful
 * deletion triggers another fetch. A date-picker dialog writes a formatted date into one of two
 * fields, chosen by mode.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import androidx.appcompat.widget.PopupMenu;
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

/**
 * Both request kinds started here come back through processFinish, told apart by tag:
 * "get_my_products" or "remove_my_product".
 */
public class MyProducts extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse{
    //===============================================
    Button btnAddProject;
    ListView lstMyProducts;
    GridView grdMyProducts;
    MyProductsAdaptor adapter;
    SwipeRefreshLayout swipeContainer;
    /**
     * Taken from the "client_id" preference, or "NONE" when it is absent, and sent by
     * get_products; deletion sends lib.get_user_id() instead.
     */
    String user_id;
    EditText txtNoOfTrees, txtSpecies, txtStartDate, txtEndDate;
    Spinner spinSchool;
    /**
     * mode selects which field myDateListener fills: "start_date" or "end_date".
     */
    String school,no_of_trees,species,start_date,end_date,mode;
    ArrayList<String> school_ids;
    Jawnie_Lib lib;
    /**
     * Set to empty strings when neither location permission is granted. Otherwise they stay null
     * until getLastLocation succeeds with a non-null fix, which comes after onCreate returns, or
     * never.
     */
    String lat,lon;
    private FusedLocationProviderClient fusedLocationClient;
    int PERMISSION_ALL = 1;
    String[] PERMISSIONS = {
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION
    };
    CalendarView calEndDate,calStartDate;

    private  TextView dateView;
    private Calendar calendar;
    private DatePicker datePicker;
    /**
     * Together with month and day, seeds the dialog built in onCreateDialog and makes up the text
     * written by myDateListener.
     */
    private int year;
    private int month;
    private int day;

    //===============================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_project);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        SharedPreferences settings = getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        user_id = settings.getString("client_id","NONE");


        lstMyProducts=findViewById(R.id.lstMyProducts);
        swipeContainer = findViewById(R.id.swiperefresh);


        lstMyProducts.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Does nothing while the list has no rows, so the earlier enabled state stays.
                // Refresh is allowed only with row 0 flush at the top: position 0 with top 0
                // enables it, while position 0 with top -8, or position 3 with top 0, disables it.
                if (lstMyProducts.getChildAt(0) != null) {
                    swipeContainer.setEnabled(lstMyProducts.getFirstVisiblePosition() == 0 &&
                            lstMyProducts.getChildAt(0).getTop() == 0);
                }
            }
        });

        lib = new Jawnie_Lib(this);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(MyProducts.this);


        // Takes the toast branch only when both fine and coarse location are refused; having
        // either one lets getLastLocation run.
        if ((ActivityCompat.checkSelfPermission(MyProducts.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                ActivityCompat.checkSelfPermission(MyProducts.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {
            Toast.makeText(MyProducts.this, "Allow location permission for this app for better services", Toast.LENGTH_SHORT).show();

            lat ="";
            lon = "";

        }
        else {

            // Asynchronous; the success listener is tied to this activity, so the Task API drops
            // it if the activity stops before the location arrives.
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(MyProducts.this, new OnSuccessListener<Location>() {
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




        // The request starts before the cache is rendered, but its rendering is posted to the main
        // looper and so runs after onCreate, replacing the cached rows.
        get_products();



        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        get_products();
                    }
                });
            }
        });

        SharedPreferences sp = getApplicationContext().getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE);
        String cache_summary = sp.getString("my_products_cache","NONE");

        // The cache is the JSON text of the last "my_products" array saved by processFinish. Any
        // failure while reading it, even one bad row, is swallowed and leaves the list without an
        // adapter.
        if (!cache_summary.equals("NONE")){
            try {
                ArrayList<String> product_name = new ArrayList<String>();
                ArrayList<String> product_id = new ArrayList<String>();
                ArrayList<String> products_image = new ArrayList<String>();
                ArrayList<String> product_price = new ArrayList<String>();
                ArrayList<String> product_per = new ArrayList<String>();
                ArrayList<String> time = new ArrayList<String>();
                ArrayList<String> views = new ArrayList<String>();

                JSONArray jsonArray = new JSONArray(cache_summary);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonobj = jsonArray.getJSONObject(i);
                    product_name.add(jsonobj.getString("product_name"));


                    // The id key here is "products_id"; a row missing any of the seven keys makes
                    // getString throw.
                    product_id.add(jsonobj.getString("products_id"));
                    products_image.add(jsonobj.getString("photo"));
                    product_price.add(jsonobj.getString("product_price"));
                    product_per.add(jsonobj.getString("per"));
                    time.add(jsonobj.getString("timestamp"));
                    views.add(jsonobj.getString("views"));

                }
                // No click listener is set for cached rows; the per-row menu appears only after a
                // reply is rendered.
                adapter = new MyProductsAdaptor(MyProducts.this, product_name,product_price,product_per,views,products_image,product_id,time);
                lstMyProducts.setAdapter(adapter);
            }
            catch (Exception ex){}
        }



    }

    /**
     * Shows the spinner and requests this client's products; processFinish stops the spinner and
     * renders the reply.
     */
    private void get_products() {
        swipeContainer.setRefreshing(true);
        RequestParams rp = new RequestParams();
        rp.put("client_id",user_id);
        new Jawnie_Lib.AsyncAccessServer(MyProducts.this,rp, MyProducts.this,"get_my_products",false).execute();
    }

    private DatePickerDialog.OnDateSetListener myDateListener = new
            DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker arg0,
                                      int arg1, int arg2, int arg3) {

                    // mode selects the target field; for any other value of mode, neither branch
                    // writes anything.
                    if (mode == "start_date"){
                        // Written as day/month/year without zero padding.
                        txtStartDate.setText(day + "/" + month + "/" + year);

                    }
                    if (mode == "end_date"){
                        txtEndDate.setText(day + "/" + month + "/" + year);
                    }


                }
            };


    @Override
    protected Dialog onCreateDialog(int id) {
        // Only id 999 builds a dialog: a DatePickerDialog seeded with year, month and day that
        // reports to myDateListener. Any other id returns null.
        if (id == 999) {
            return new DatePickerDialog(this, myDateListener, year, month, day);
        }
        return null;
    }

    /**
     * Resets the form: empties the four text fields and moves the spinner back to its first entry.
     */
    private void clear_controls(){
        txtNoOfTrees.setText("");
        txtSpecies.setText("");
        txtEndDate.setText("");
        txtStartDate.setText("");
        spinSchool.setSelection(0);
    }






//===========================================================================================================================================================================ASYNC SERVER

    @Override
    public void processFinish(final String output, final String tag_res) {
        // The spinner stops for every reply, removals and failures included, before the body is
        // parsed.
        swipeContainer.setRefreshing(false);
        // Parsing and all view changes happen in the runnable posted through this main-looper
        // handler.
        Handler mainHandler = new Handler(Looper.getMainLooper());


        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {

                try {
                    JSONObject jsonobj = new JSONObject(output);
                    String status = jsonobj.getString("status");
                    // Both keys are required; a reply missing either throws, and the catch shows
                    // the JSON error dialog.
                    String message =jsonobj.getString("message");

                    // A failed deletion gives no feedback; only SUCC shows a toast and fetches the
                    // list again.
                    if(tag_res == "remove_my_product"){
                        if (status.equals("SUCC")){
                            Toast.makeText(MyProducts.this,"Product has been deleted",Toast.LENGTH_SHORT).show();
                            get_products();
                        }
                    }

                    // This is a plain if rather than else-if, but a tag can match only one of the
                    // two literals.
                    if(tag_res == "get_my_products"){
                        if (status.equals("ERR")) {
                            // Shows the server's message under a fixed title; the list and the
                            // cache are left unchanged.
                            lib.showDiag("School Addition Failed",message);
                        }
                        else if (status.equals("SUCC")){
                            // Caching sits in its own try, so a failure to store the array does
                            // not stop the list below from rendering.
                            try {

                                SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedpreferences.edit();

                                // Stores the array's JSON text, which onCreate parses with new
                                // JSONArray next time; commit writes it before the list is
                                // rebuilt.
                                editor.putString("my_products_cache", jsonobj.getString("my_products"));
                                editor.commit();
                            }
                            catch (Exception ex){}


                            ArrayList<String> product_name = new ArrayList<String>();
                            ArrayList<String> product_id = new ArrayList<String>();
                            ArrayList<String> products_image = new ArrayList<String>();
                            ArrayList<String> product_price = new ArrayList<String>();
                            ArrayList<String> product_per = new ArrayList<String>();
                            ArrayList<String> time = new ArrayList<String>();
                            ArrayList<String> views = new ArrayList<String>();

                            // The seven lists grow in step, one entry per row, so a row position
                            // is the same index in each, product_id included.
                            JSONArray jsonArray = jsonobj.getJSONArray("my_products");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonobj2 = jsonArray.getJSONObject(i);
                                product_name.add(jsonobj2.getString("product_name"));

                                product_id.add(jsonobj2.getString("products_id"));
                                products_image.add(jsonobj2.getString("photo"));
                                product_price.add(jsonobj2.getString("product_price"));
                                product_per.add(jsonobj2.getString("per"));
                                time.add(jsonobj2.getString("timestamp"));
                                views.add(jsonobj2.getString("views"));

                            }
                            adapter = new MyProductsAdaptor(MyProducts.this, product_name,product_price,product_per,views,products_image,product_id,time);
                            lstMyProducts.setAdapter(adapter);


                            // The listener captures this reply's product_id list, so a tap maps to
                            // the rows it was built with until the next reply replaces the
                            // listener.
                            lstMyProducts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                                    PopupMenu popup = new PopupMenu(MyProducts.this, view);
                                    //Inflating the Popup using xml file
                                    popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());
                                    popup.show();

                                    //registering popup with OnMenuItemClickListener
                                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                        public boolean onMenuItemClick(MenuItem item) {
                                            int i = item.getItemId();
                                            if (i == R.id.edit_product) {

                                                Intent intent = new Intent(MyProducts.this, Sell.class);
                                                // For example, the menu for position 2 edits the
                                                // product at product_id index 2; Sell receives it as
                                                // the "product_id" extra.
                                                intent.putExtra("product_id", product_id.get(position));
                                                startActivity(intent);
                                            }
                                            if (i == R.id.delete_product) {
                                                RequestParams rp = new RequestParams();
                                                rp.put("client", lib.get_user_id());
                                                rp.put("product", product_id.get(position));
                                                // Sends the client and the product id under the
                                                // "remove_my_product" tag; on SUCC, processFinish
                                                // shows a toast and refetches.
                                                new Jawnie_Lib.AsyncAccessServer(MyProducts.this, rp, MyProducts.this, "remove_my_product", true).execute();

                                            }
                                            // Returning true marks every menu click as handled.
                                            return true;
                                        }
                                    });


                                }
                            });








                        }
                    }

                }
                catch (JSONException e) {
                    // A JSON error from either branch shows its message in a dialog and is logged;
                    // the list on screen stays as it was.
                    lib.showDiag("Json Error : ", e.getMessage().toString());
                    e.printStackTrace();
                }
            }
        };
        // Queued behind any work already waiting on the main looper.
        mainHandler.post(myRunnable);
    }











//===========================================================================================================================================================================ASYNC SERVER END
}
