/*
 * Shows the marketplace products in a grid inside a fragment, caching the last server reply in
 * shared preferences so the grid can be filled before the network answers. onCreateView inflates
 * the layout, reads the stored client id, wires search and pull-to-refresh, records the last known
 * location, starts a request through get_products, and draws any cached products. Each request
 * uses the tag "get_market_products", so search and reload replies both arrive in processFinish.
 * processFinish stores the product array in the cache and rebuilds the grid, and a tap on a cell
 * opens ViewProduct with that product's id.
 */
package com.fenmetia.so;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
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
 * The fragment passes itself to Jawnie_Lib.AsyncAccessServer as the reply listener, so results
 * come back through processFinish.
 */
public class MarketFragment extends Fragment implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {

    EditText txtNoOfTrees, txtSpecies, txtStartDate, txtEndDate;
    Spinner spinSchool;
    ListView lstMyProducts;
    GridView grdMyProducts;
    /**
     * gridMarket is the view that receives the adapter and the taps. lstMyProducts is only looked
     * up from the layout.
     */
    GridView gridMarket;
    CalendarView calStartDate, calEndDate;
    Button btnAddProject, btnSearch;
    /**
     * lat and lon become empty strings when both location permissions are denied, and stay null
     * when the last known location is null.
     */
    String no_of_trees, species, school, start_date, end_date, lat, lon;
    ArrayList<String> school_ids;
    MarketProductsAdapter adapter;
    SearchView txtSearchMarket;
    /**
     * user_id holds the stored client id, or "NONE" if there is none, and get_products sends it as
     * client_id.
     */
    String user_id, search_term;
    SwipeRefreshLayout swipeContainer;
    Jawnie_Lib lib;
    /**
     * rootView is the inflated layout. All view lookups go through it, and onCreateView returns
     * it.
     */
    View rootView;

    private FusedLocationProviderClient fusedLocationClient;

    private TextView dateView;
    private DatePicker datePicker;
    private Calendar calendar;
    private int year, month, day;
    String mode;
    EditText txtSearch;

    int PERMISSION_ALL = 1;
    String[] PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Writes the year, month and day fields as day/month/year into the start or end date box,
     * depending on mode.
     */
    private DatePickerDialog.OnDateSetListener myDateListener = new
            DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker arg0,
                                      int arg1, int arg2, int arg3) {
                    if(mode == "start_date"){
                        txtStartDate.setText(day+"/"+month+"/"+year);
                    }

                    if(mode == "end_date"){
                        txtEndDate.setText(day+"/"+month+"/"+year);
                    }

                }
            };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment


        rootView = inflater.inflate(R.layout.content_market, container, false);

        // get user id from cypher data shred pref
        SharedPreferences cypher_data = getActivity().getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefs_editor = cypher_data.edit();
        // Falling back to "NONE" lets the first request go out before any client id is stored.
        user_id = cypher_data.getString("client_id", "NONE");

        txtSearchMarket = rootView.findViewById(R.id.txtSearchMarket);
        txtSearchMarket.setOnQueryTextListener( new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submitted query sends only search_term, without client_id. The reply shares
                // the full-list tag, so processFinish shows it as the whole grid and caches it in
                // place of the last full list.
                swipeContainer.setRefreshing(true);
                RequestParams params = new RequestParams();
                params.put("search_term", query);

                // Get list of market products
                new Jawnie_Lib.AsyncAccessServer(MarketFragment.this, params, getActivity(), "get_market_products", false).execute();
                // Returning false lets the SearchView also run its default handling of the
                // submitted query.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Nothing is sent while typing; the server is only asked once the query is
                // submitted.
                return false;
            }
        });

        lstMyProducts = rootView.findViewById(R.id.lstMyProducts);
        gridMarket = rootView.findViewById(R.id.gridMarket);
        // The refresh view must be found before get_products runs below, since get_products sets
        // it refreshing at once.
        swipeContainer = rootView.findViewById(R.id.swiperefresh);
        gridMarket.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // Only allow pull-to-refresh when the grid is scrolled to the very top
                if (gridMarket.getChildAt(0) != null) {
                    // Example: first visible position 0 but the first cell's top at -30 px means
                    // the grid is partly scrolled, so refresh stays off until the top reaches
                    // exactly 0.
                    swipeContainer.setEnabled(gridMarket.getFirstVisiblePosition() == 0 && gridMarket.getChildAt(0).getTop() == 0);
                }
            }
        });

        // lib is built on the hosting activity and shows the dialogs in processFinish.
        lib = new Jawnie_Lib(getActivity());

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());

        // Check the location permission
        if (ActivityCompat.checkSelfPermission( getContext(), Manifest.permission.ACCESS_FINE_LOCATION  ) != PackageManager.PERMISSION_GRANTED
                // ACCESS_COARSE_LOCATION permission denied ?
                && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getContext() , "Allow location permission for this app for better services", Toast.LENGTH_SHORT).show();
            // Empty strings mark "no location" on this path.
            lat = ""; lon = "";
        }else{
            // The listener is tied to the hosting activity, and lat and lon are filled only when
            // the asynchronous lookup returns a non-null location.
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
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

        // The request begins before the cached grid is drawn below. Its reply is applied through a
        // runnable posted to the main looper, so it replaces the cached adapter when handled.
        get_products();
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Posting to the main looper runs get_products on the UI thread, since it updates
                // the refresh view.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        get_products();
                    }
                });
            }
        });

        // Get previous results
        String cached_market_products = getActivity().getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE).getString("market_products_cache","NONE");
        if(!cached_market_products.equals("NONE")){
            try {
                // These lists stay index-aligned: position i in each one belongs to the same
                // product object.
                ArrayList<String> product_names = new ArrayList<String>();
                final ArrayList<String> product_ids = new ArrayList<String>();
                ArrayList<String> product_photos = new ArrayList<String>();
                ArrayList<String> product_prices = new ArrayList<String>();
                ArrayList<String> product_pers = new ArrayList<String>();
                ArrayList<String> product_timestamp = new ArrayList<String>();
                ArrayList<String> product_views = new ArrayList<String>();
                ArrayList<String> product_publisher_address = new ArrayList<String>();
                ArrayList<String> product_publisher_ratings = new ArrayList<String>();
                ArrayList<String> product_isverified = new ArrayList<String>();

                JSONArray market_products = new JSONArray(cached_market_products);

                // Each cached object needs all ten keys. One missing key throws, and the catch
                // below skips drawing the whole cache.
                for (int i = 0; i < market_products.length(); i++) {
                    JSONObject products = market_products.getJSONObject(i);
                    product_names.add(products.getString("product_name"));
                    product_ids.add(products.getString("products_id"));
                    product_photos.add(products.getString("photo"));
                    product_prices.add(products.getString("product_price"));
                    product_pers.add(products.getString("per"));
                    product_timestamp.add(products.getString("timestamp"));
                    product_views.add(products.getString("views"));
                    product_publisher_address.add(products.getString("address"));
                    product_publisher_ratings.add(products.getString("ratings"));
                    product_isverified.add(products.getString("verified"));
                }

                // With three cached products, each list holds three entries and the grid shows
                // three cells in array order.
                adapter = new MarketProductsAdapter(getActivity(), product_names, product_prices, product_pers, product_views, product_photos, product_ids, product_publisher_address, product_publisher_ratings, product_isverified);
                gridMarket.setAdapter(adapter);
                // product_ids is final so the listener can capture it. A tap on cell 2 opens the
                // product whose id came from the third array element.
                gridMarket.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                        Intent intent = new Intent(getActivity(), ViewProduct.class);
                        intent.putExtra("product_id", product_ids.get(position));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });

            } catch (Exception ex){
            }
        }



        return rootView;

    }

    /**
     * get_products requests the product list for the stored client id, with the spinner shown
     * until processFinish stops it.
     */
    private void get_products() {
        swipeContainer.setRefreshing(true);

        RequestParams params = new RequestParams();
        params.put("client_id", user_id);
        // Get list of market products
        new Jawnie_Lib.AsyncAccessServer(MarketFragment.this, params, getActivity(), "get_market_products", false).execute();

    }

    /**
     * Clears the form's text boxes and resets the spinner to its first entry.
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
        // The spinner is stopped first, so it clears even if the reply fails to parse.
        swipeContainer.setRefreshing(false);
        // Parsing and grid updates are posted to the main looper so views are changed only on the
        // UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject(output);
                    String status = json.getString("status");
                    // A reply missing status or message throws a JSONException, which skips all
                    // handling and shows the error dialog.
                    String message = json.getString("message");

                    if(tag_res == "get_market_products"){
                        if(status.equals("ERR")){
                            // An "ERR" status shows the server's message in a dialog. A status
                            // other than "ERR" or "SUCC" leaves the grid as it is.
                            lib.showDiag("School Addition Failed", message);
                        }else if(status.equals("SUCC")){
                            try {
                                SharedPreferences.Editor prefs_editor = getActivity().getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE).edit();
                                // The product array is cached under the key onCreateView reads.
                                // commit writes it synchronously before the grid is rebuilt.
                                prefs_editor.putString("market_products_cache", json.getString("market_products"));
                                prefs_editor.commit();
                            } catch (Exception ex){ }

                            // Get list of products for market products
                            ArrayList<String> product_names = new ArrayList<String>();
                            final ArrayList<String> product_ids = new ArrayList<String>();
                            ArrayList<String> product_photos = new ArrayList<String>();
                            ArrayList<String> product_prices = new ArrayList<String>();
                            ArrayList<String> product_pers = new ArrayList<String>();
                            ArrayList<String> product_timestamp = new ArrayList<String>();
                            ArrayList<String> product_views = new ArrayList<String>();
                            ArrayList<String> product_publisher_address = new ArrayList<String>();
                            ArrayList<String> product_publisher_ratings = new ArrayList<String>();
                            ArrayList<String> product_isverified = new ArrayList<String>();

                            // If "market_products" or any product key is missing, a JSONException
                            // leaves the old grid in place and shows the error dialog.
                            JSONArray market_products = json.getJSONArray("market_products");

                            for (int i = 0; i < market_products.length(); i++) {
                                JSONObject products = market_products.getJSONObject(i);
                                product_names.add(products.getString("product_name"));
                                product_ids.add(products.getString("products_id"));
                                product_photos.add(products.getString("photo"));
                                product_prices.add(products.getString("product_price"));
                                product_pers.add(products.getString("per"));
                                product_timestamp.add(products.getString("timestamp"));
                                product_views.add(products.getString("views"));
                                product_publisher_address.add(products.getString("address"));
                                product_publisher_ratings.add(products.getString("ratings"));
                                product_isverified.add(products.getString("verified"));
                            }

                            // Any exception while building or attaching the adapter is swallowed
                            // here, leaving the previous grid contents in place.
                            try {
                                adapter = new MarketProductsAdapter(getActivity(), product_names, product_prices, product_pers, product_views, product_photos, product_ids, product_publisher_address, product_publisher_ratings, product_isverified);
                                gridMarket.setAdapter(adapter);
                                // The tap listener is replaced with one that indexes this reply's
                                // product ids.
                                gridMarket.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                                        Intent intent = new Intent(getActivity(), ViewProduct.class);
                                        intent.putExtra("product_id", product_ids.get(position));
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    }
                                });
                            } catch (Exception ex){
                            }
                        }
                    }

                } catch (JSONException e) {
                    // The parser's message is shown in a dialog and the stack trace is printed to
                    // the log.
                    lib.showDiag("Json Error ll: ", e.getMessage().toString());
                    e.printStackTrace();
                }
            }
        });

    }


}
