/*
 * Lists the books of one category named in the starting intent, with a search box and
 * pull-to-refresh. onCreate first shows any copy of that category saved in shared preferences
 * under the category name, then starts a three-minute fetch loop. Fetches, searches and refreshes
 * all go through Jawnie_Lib.AsyncAccessServer with the tag get_kb. processFinish saves each good
 * reply under the same key before it rebuilds the list. product_ids is shared by both list
 * builders and the click handlers, and maps a row position to the id passed to ViewBook.
 */
package com.fenmetia.so;

import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Books extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {
    GridView gridCategories;
    TextView txtCategory;
    ListView list;
    /**
     * Kept in step with the adapter rows, so a click at position i opens the book with the id
     * product_ids.get(i).
     */
    ArrayList<String> product_ids = new ArrayList<>();
    private String client_id;
    String cat_id;
    String cat_name;
    SwipeRefreshLayout swipeContainer;
    boolean updating = false;
    SearchView listProductsFilter;
    int count = 1;
    Runnable runnableCode;
    Handler handler;
    Jawnie_Lib lib;
    String pic;
    ImageView imgPic;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private static final float SHAKE_THRESHOLD_GRAVITY = 2.7F;


    private static final int SHAKE_SLOP_TIME_MS = 500;
    private static final int SHAKE_COUNT_RESET_TIME_MS = 3000;

    private static final float ERROR = (float) 7.0;
    private float x1,x2,x3;
    private boolean init;
    @Override
    public boolean onSupportNavigateUp(){
        // The up arrow finishes this activity and returns to whatever screen is below it.
        finish();
        return  true;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_books);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        lib = new Jawnie_Lib(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        SharedPreferences sharedPref = getSharedPreferences("CYPHER_DATA", this.MODE_PRIVATE);
        client_id = sharedPref.getString("client_id", "NONE");
        pic = getIntent().getStringExtra("pic");
        // The starting intent must carry an id extra; if it is absent, toString on null throws
        // here.
        cat_id = getIntent().getStringExtra("id").toString();
        cat_name = getIntent().getStringExtra("cat_name");
        setTitle("Books" + " - " +  cat_name);
        list = findViewById(R.id.list);
        gridCategories = findViewById(R.id.gridCategories);
        listProductsFilter = findViewById(R.id.listProductsFilter);

        listProductsFilter.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A search uses the same get_kb tag as a normal fetch. Its reply therefore
                // replaces both the list and the copy saved under the category name.
                RequestParams data = new RequestParams();
                data.put("search", query);
                data.put("client", Books.this.client_id);

                swipeContainer.setRefreshing(true);
                Jawnie_Lib.AsyncAccessServer a = new Jawnie_Lib.AsyncAccessServer(Books.this, data, Books.this, "get_kb", false);
                a.execute();
                // Returning false also lets the SearchView carry out its default submit action.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });
        SharedPreferences sharedPreferences = getSharedPreferences("CYPHER_DATA", this.MODE_PRIVATE);
        // The key is the category name, the same key processFinish writes. "NONE" means nothing is
        // saved yet, so the list stays empty until the first fetch returns.
        String categories = sharedPreferences.getString(cat_name, "NONE");
        if(!categories.equals("NONE")){
            JSONArray arr;
            try {
                arr = new JSONArray(categories);
                ArrayList<String> names = new ArrayList<>();
                ArrayList<String> photos = new ArrayList<>();
                ArrayList<String> prices = new ArrayList<>();
                ArrayList<String> categories_list = new ArrayList<>();
                ArrayList<String> locations = new ArrayList<>();
                ArrayList<String> times = new ArrayList<>();
                product_ids.clear();

                for(int i = 0; i < arr.length(); i++){
                    JSONObject obj = arr.getJSONObject(i);
                    Log.i("DATA : ", obj.getString("product_name") + " ID : " + i);
                    names.add(obj.getString("product_name"));
                    // Each stored photo path is URL-decoded as UTF-8 and then prefixed with
                    // lib.URLGEN.
                    photos.add(lib.URLGEN + URLDecoder.decode(obj.getString("photo"), "UTF-8"));
                    prices.add(obj.getString("product_price"));
                    categories_list.add(obj.getString("category"));
                    locations.add(obj.getString("location"));
                    product_ids.add(obj.getString("product_id"));
                    times.add(obj.getString("time"));

                }
                // KBListAdapter takes names, prices, categories, locations, photos and times in
                // this order.
                KBListAdapter adapter=new KBListAdapter(this, names, prices, categories_list,locations, photos, times);
                list.setAdapter(adapter);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        Intent intent = new Intent(Books.this, ViewBook.class);
                        intent.putExtra("product_id", product_ids.get(i));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Books.this.getApplicationContext().startActivity(intent);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
        // This must be assigned before runnableCode is posted, because getBooks calls
        // setRefreshing on it.
        swipeContainer = findViewById(R.id.swiperefresh);
        updating = true;
        handler = new Handler();
        runnableCode = new Runnable() {
            @Override
            public void run() {
                Books.this.getBooks();
                // Rescheduling happens after getBooks, so an exception there stops the 3-minute
                // loop; onDestroy stops it too.
                handler.postDelayed(runnableCode, 180000);
            }
        };
        // post runs the first fetch once the main thread is free after onCreate, then the loop
        // repeats every 180000 ms.
        handler.post(runnableCode);

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // onRefresh already runs on the UI thread, so runOnUiThread calls getBooks at
                // once.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Books.this.getBooks();

                    }
                });

            }
        });
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

                // Pull-to-refresh is enabled only while the first visible child's top is at or
                // below the list's top edge, or while the list has no children.
                int topRowVerticalPosition =
                        (list == null || list.getChildCount() == 0) ?
                                0 : list.getChildAt(0).getTop();
                swipeContainer.setEnabled(topRowVerticalPosition >= 0);
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending runnableCode ends the three-minute loop.
        handler.removeCallbacks(runnableCode);
    }

    /**
     * Shows the refresh spinner and asks for this category's books; processFinish stops the
     * spinner when a reply arrives.
     */
    public void getBooks() {
        swipeContainer.setRefreshing(true);
        RequestParams data = new RequestParams();
        // The server key cat_id is sent the category name, the same value used as the storage key.
        data.put("cat_id", cat_name);
        Jawnie_Lib.AsyncAccessServer a = new Jawnie_Lib.AsyncAccessServer(Books.this, data, Books.this, "get_kb", false);
        a.execute();

    }
    @Override
    public void processFinish(final String output, final String tag_res) {
        final Handler handler = new Handler(Looper.getMainLooper());
        // The spinner is stopped before parsing, so it also stops when the reply is an error or
        // bad JSON.
        swipeContainer.setRefreshing(false);
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject(output);
                    String status = json.getString("status");
                    String message = json.getString("message");

                    if (tag_res == "get_kb") {
                        updating = false;
                        if (status.equals("ERR")) {
                            lib.showDiag("Error", message);
                        } else if (status.equals("SUCC")) {
                            message = message.replace("\\\"", "\"");
                            JSONArray arr = json.getJSONArray("data");
                            SharedPreferences.Editor editor = Books.this.getSharedPreferences("CYPHER_DATA", MODE_PRIVATE).edit();
                            // Stores the raw data array under the category name, which onCreate
                            // reads to show rows before the first fetch returns; commit writes it
                            // synchronously.
                            editor.putString(cat_name, json.getString("data"));
                            editor.commit();
                            ArrayList<String> names = new ArrayList<>();
                            ArrayList<String> photos = new ArrayList<>();
                            ArrayList<String> prices = new ArrayList<>();
                            ArrayList<String> categories = new ArrayList<>();
                            ArrayList<String> locations = new ArrayList<>();
                            ArrayList<String> times = new ArrayList<>();
                            // The ids replace product_ids only once every row was read, so a failed
                            // reply leaves the rows shown with their own ids.
                            ArrayList<String> ids = new ArrayList<>();

                            for(int i = 0; i < arr.length(); i++){
                                JSONObject obj = arr.getJSONObject(i);
                                Log.i("DATA : ", obj.getString("product_name") + " ID : " + i);
                                names.add(obj.getString("product_name"));
                                photos.add(lib.URLGEN + URLDecoder.decode(obj.getString("photo"), "UTF-8"));
                                prices.add(obj.getString("product_price"));
                                categories.add(obj.getString("category"));
                                locations.add(obj.getString("location"));
                                ids.add(obj.getString("product_id"));
                                times.add(obj.getString("time"));

                            }
                            product_ids = ids;
                            KBListAdapter adapter=new KBListAdapter(Books.this, names, prices, categories, locations, photos, times);
                            list.setAdapter(adapter);
                            // The listener reads the product_ids field when clicked, so it uses
                            // the ids of the latest successful reply.
                            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                    Intent intent = new Intent(Books.this, ViewBook.class);
                                    intent.putExtra("product_id", product_ids.get(i));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    Books.this.getApplicationContext().startActivity(intent);
                                }
                            });

                        }
                    }

                }
                catch (JSONException e) {
                    // Bad JSON or a missing key shows a dialog and leaves the current list and
                    // saved copy unchanged.
                    lib.showDiag("Json Error : ", e.getMessage().toString());
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
