/*
 * Shows the signed-in client's book library as a list, first from a JSON copy kept in shared
 * preferences and then from the server. onCreate renders the cached "my_library" array, then wires
 * search, pull-to-refresh and a main-looper timer; each of these sends a "get_kb_library" request,
 * and the timer calls getBooks at once and then every three minutes. Every server reply reaches
 * processFinish, which posts its work to the main looper and picks a branch by the request tag. A
 * fresh array is stored back into the cache and the adapter is rebuilt. product_ids is the state
 * shared with the click handlers: a row's position indexes it to find the book to open or remove.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request this activity starts reports back through processFinish, which tells the two kinds
 * apart by the tag each was built with: "get_kb_library" or "remove_my_library".
 */
public class MyLibrary extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse{

    //==============================================================================================
    ImageView imgPic;
    TextView txtCategory;
    String cat_name,cat_id;
    String pic;
    GridView gridCategories;

    // ListView/Adapter
    ListView list;
    /**
     * Created in onCreate; supplies URLGEN, the prefix put before each decoded photo path,
     * get_user_id for the reload and removal requests, and showDiag for error dialogs.
     */
    Jawnie_Lib lib;
    /**
     * Read once in onCreate from the "CYPHER_DATA" preferences, falling back to the literal
     * "NONE"; only a submitted search sends it, while getBooks and removal send lib.get_user_id()
     * instead.
     */
    private String client_id;
    SearchView listProductsFilter;
    /**
     * Assigned in onCreate only after the cache render and the search listener are set up; each
     * later use comes from the timer, a refresh, a submitted query or a reply.
     */
    SwipeRefreshLayout swipeContainer;
    /**
     * Holds each row's product id in list order, so a row's position is also its index here. It is
     * filled anew on every render (from a reply, only once every row was read), and click handlers
     * read it at click time, so they always see the list shown.
     */
    ArrayList<String> product_ids = new ArrayList<>();

    /**
     * Set true in onCreate before the first timed request, and set back to false when a
     * "get_kb_library" reply with readable status and message arrives, whatever that status is.
     */
    boolean updating = false;
    int count = 1;


    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    //==============================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_library);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        lib = new Jawnie_Lib(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //get the currently logged in client id
        SharedPreferences settings = getSharedPreferences("CYPHER_DATA", MODE_PRIVATE);
        client_id = settings.getString("client_id","NONE");

        Intent it= this.getIntent();
        pic =it.getStringExtra("pic");
        list=findViewById(R.id.list);

        gridCategories=findViewById(R.id.gridCategories);
        listProductsFilter = findViewById(R.id.listProductsFilter);



        // A submitted query asks the server for the library filtered by that text. The reply comes
        // back under the same "get_kb_library" tag as a plain reload, so it replaces both the
        // shown list and the cached copy.
        listProductsFilter.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                RequestParams rp = new RequestParams();
                rp.put("search",query);
                rp.put("client",client_id);
                swipeContainer.setRefreshing(true);
                new Jawnie_Lib.AsyncAccessServer(MyLibrary.this,rp, MyLibrary.this,  "get_kb_library",false).execute();
                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone sends nothing; only a submit starts a request.
                return  false;
            }
        });

        SharedPreferences sp = MyLibrary.this.getSharedPreferences("CYPHER_DATA", MODE_PRIVATE);
        // Holds the JSON text of the "data" array from the last successful reply, written by
        // processFinish, so rows can show before any request finishes.
        String libraryCache = sp.getString("my_library","NONE");
        if (!libraryCache.equals("NONE")){
            JSONArray jsonarr;

            try {
                jsonarr = new JSONArray(libraryCache);
                ArrayList<String> titles = new ArrayList<String>();
                ArrayList<String> photos = new ArrayList<String>();
                ArrayList<String> prices   = new ArrayList<String>();
                ArrayList<String> cats   = new ArrayList<String>();
                ArrayList<String> locations   = new ArrayList<String>();
                ArrayList<String> times   = new ArrayList<String>();

                // Cleared and then appended row by row. If a row fails to parse, the ids read so
                // far stay in the list and no adapter is set.
                product_ids.clear();

                // The six lists and product_ids grow in step, one entry per array element, so
                // index i in each belongs to the same book; KBListAdapter receives them in this
                // order.
                for (int i = 0; i < jsonarr.length(); i++) {
                    JSONObject jsonobj = jsonarr.getJSONObject(i);
                    Log.i("DATA : ", jsonobj.getString("product_name") + " ID : " + i);

                    titles.add(jsonobj.getString("product_name"));
                    // The photo value is URL-decoded as UTF-8 and then appended to lib.URLGEN to
                    // form the address the adapter loads.
                    String photoURL = URLDecoder.decode(jsonobj.getString("photo"), "UTF-8");
                    photos.add(lib.URLGEN + photoURL);
                    prices.add(jsonobj.getString("product_price"));
                    cats.add(jsonobj.getString("category"));
                    locations.add(jsonobj.getString("location"));
                    product_ids.add(jsonobj.getString("product_id"));
                    times.add(jsonobj.getString("time"));
                }

                KBListAdapter listAdapter = new KBListAdapter(MyLibrary.this, titles,prices,cats,locations,photos,times);
                list.setAdapter(listAdapter);

                // Rows drawn from the cache open the book straight away; once a reply renders,
                // this listener is replaced by one that offers a menu to read or remove.
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        Intent it=new Intent(MyLibrary.this, ViewBook.class);
                        // position indexes product_ids as it stands at click time; for example,
                        // tapping the third row reads product_ids.get(2).
                        it.putExtra("product_id",product_ids.get(position));
                        // The start goes through the application context rather than the activity,
                        // which is why FLAG_ACTIVITY_NEW_TASK is set; Android expects that flag
                        // for activity starts from outside an activity context.
                        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplicationContext().startActivity(it);
                    }
                });

            } catch (JSONException e) {
                // A malformed cache is only logged; onCreate carries on, and the timed reload
                // below still asks for fresh data.
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }


        //swipe

        swipeContainer = findViewById(R.id.swiperefresh);




        //handler added to run get products every after 3 mins
        updating = true;
        // Created on the main thread, so this handler posts to the main looper and getBooks runs
        // there.
        handler = new Handler();
        runnableCode = new Runnable() {
            @Override
            public void run() {
                // Runs once now and then every 3 * 60 * 1000 = 180000 ms, three minutes, because
                // each run posts itself again, until onDestroy removes it.
                getBooks();
                // Repeat
                handler.postDelayed(runnableCode, 3* 60 * 1000);
            }
        };

        // post only queues the first run, so getBooks first runs after onCreate returns, when
        // swipeContainer is already assigned.
        handler.post(runnableCode);



        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Runnable t = new Runnable() {
                    @Override
                    public void run() {
                        getBooks();
                    }
                };
                // onRefresh arrives on the UI thread, so runOnUiThread runs the reload at once.
                runOnUiThread(t);
            }
        });



        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount) {
                // Holds the pixel top of the first visible child, or 0 for an empty list. For
                // example, a row scrolled 12 px up gives -12 and turns pull-to-refresh off, while
                // 0 turns it back on.
                int topRowVerticalPosition = (list == null || list.getChildCount() == 0) ?
                        0 :
                        list.getChildAt(0).getTop();
                swipeContainer.setEnabled(topRowVerticalPosition >= 0);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the three-minute loop; because the runnable re-posts itself, it would otherwise
        // keep calling getBooks after the activity is gone.
        handler.removeCallbacks(runnableCode);
    }
    /**
     * Both fields are set in onCreate. The runnable re-posts itself through handler, and onDestroy
     * removes it by reference, so runnableCode must remain the same object.
     */
    Handler handler;
    Runnable runnableCode;

    private static final float SHAKE_THRESHOLD_GRAVITY = 2.7F;
    private static final int SHAKE_SLOP_TIME_MS = 500;
    private static final int SHAKE_COUNT_RESET_TIME_MS = 3000;

    private float x1, x2, x3;
    private static final float ERROR = (float) 7.0;

    private Sensor mAccelerometer;
    private SensorManager mSensorManager;

    private boolean init;




    /**
     * Shows the refresh spinner and asks for the full, unfiltered library of lib.get_user_id();
     * processFinish stops the spinner when the reply comes in.
     */
    public void getBooks(){
        swipeContainer.setRefreshing(true);
        RequestParams rp = new RequestParams();
        rp.put("client",lib.get_user_id());
        new Jawnie_Lib.AsyncAccessServer(MyLibrary.this,rp, MyLibrary.this,  "get_kb_library",false).execute();
    }


    //async======================================================================




    @Override
    public void processFinish(final String output, final String tag_res) {
        // Parsing and every view change happen in a runnable posted to this main-looper handler,
        // so they run on the main thread whichever thread calls this method.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // The spinner stops for every reply, including removals and failures, before the body is
        // parsed.
        swipeContainer.setRefreshing(false);

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {

                try {
                    JSONObject jsonobj = new JSONObject(output);
                    // Every reply must carry "status" and "message". If either is missing,
                    // getString throws and the catch shows a JSON error dialog, skipping both
                    // branches.
                    String status = jsonobj.getString("status");
                    String message =jsonobj.getString("message");

                    if(tag_res == "remove_my_library"){
                        // An ERR reply to a removal shows nothing; only SUCC gives feedback.
                        if (status.equals("ERR")) {
                        }
                        else if (status.equals("SUCC")){
                            Toast.makeText(MyLibrary.this,"Book has been removed. Please contact sales if you need to restore the book",Toast.LENGTH_SHORT).show();
                            // Reloads so that the removed book drops out of both the list and the
                            // cache.
                            getBooks();
                        }

                    }

                    else if(tag_res == "get_kb_library"){
                        updating = false;
                        if (status.equals("ERR")) {
                            // On ERR the list and the cache stay as they were.
                            lib.showDiag("Error",message);
                        }
                        else if (status.equals("SUCC")){
                            String result=message.replace("\\\"","\"");
                            // "data" is read as an array before anything is cached, so a reply
                            // whose data is not an array throws here and keeps the old cache.
                            JSONArray jsonarr = jsonobj.getJSONArray("data");


                            SharedPreferences sp = MyLibrary.this.getSharedPreferences("CYPHER_DATA", MODE_PRIVATE);

                            SharedPreferences.Editor editor = sp.edit();
                            // Stores the array's JSON text, which onCreate parses back with new
                            // JSONArray on the next launch; commit writes it synchronously before
                            // the list is rebuilt.
                            editor.putString("my_library", jsonobj.getString("data"));
                            editor.commit();

                            ArrayList<String> titles = new ArrayList<String>();
                            ArrayList<String> photos = new ArrayList<String>();
                            ArrayList<String> prices   = new ArrayList<String>();
                            ArrayList<String> cats   = new ArrayList<String>();
                            ArrayList<String> locations   = new ArrayList<String>();
                            ArrayList<String> times   = new ArrayList<String>();

                            // A bad row throws before product_ids is swapped, so the old ids keep
                            // matching the old adapter, even though the cache above already holds
                            // the new array.
                            ArrayList<String> ids = new ArrayList<String>();



                            for (int i = 0; i < jsonarr.length(); i++) {
                                JSONObject jsonobj2 = jsonarr.getJSONObject(i);
                                Log.i("DATA : ", jsonobj2.getString("product_name") + " ID : " + i);

                                titles.add(jsonobj2.getString("product_name"));
                                String photoURL = URLDecoder.decode(jsonobj2.getString("photo"), "UTF-8");
                                photos.add(lib.URLGEN + photoURL);
                                prices.add(jsonobj2.getString("product_price"));
                                cats.add(jsonobj2.getString("category"));
                                locations.add(jsonobj2.getString("location"));
                                ids.add(jsonobj2.getString("product_id"));
                                times.add(jsonobj2.getString("time"));
                            }
                            product_ids = ids;

                            KBListAdapter listAdapter = new KBListAdapter(MyLibrary.this, titles,prices,cats,locations,photos,times);
                            list.setAdapter(listAdapter);

                            // Replaces the open-directly listener from the cache render; a tap now
                            // anchors a popup menu to the tapped row.
                            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                                    PopupMenu popup = new PopupMenu(MyLibrary.this, view);
                                //Inflating the Popup using xml file
                                popup.getMenuInflater().inflate(R.menu.my_library_menu, popup.getMenu());
                                popup.show();

                                //registering popup with OnMenuItemClickListener
                                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                    public boolean onMenuItemClick(MenuItem item) {
                                        int i = item.getItemId();
                                        if (i == R.id.read) {
                                            Intent it=new Intent(MyLibrary.this, ViewBook.class);
                                            // product_ids is read when the menu item is chosen,
                                            // not when the row was tapped; for position 2 this is
                                            // index 2 of whatever list is current at that moment.
                                            it.putExtra("product_id",product_ids.get(position));
                                            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            getApplicationContext().startActivity(it);
                                        }
                                        if (i == R.id.remove) {
                                            RequestParams rp2 = new RequestParams();
                                            rp2.put("client", lib.get_user_id());
                                            rp2.put("book", product_ids.get(position));
                                            // Sends the client and the book id under the
                                            // "remove_my_library" tag; on SUCC, processFinish
                                            // shows a toast and reloads.
                                            new Jawnie_Lib.AsyncAccessServer(MyLibrary.this, rp2, MyLibrary.this, "remove_my_library", true).execute();

                                        }
                                        // Returning true marks every menu click as handled,
                                        // whether or not it matched an item.
                                        return true;
                                    }
                                });


                                }
                            });



                        }
                    }

                }
                catch (JSONException e) {
                    // Shows the parser's message in a dialog. An UnsupportedEncodingException from
                    // photo decoding is only logged, which leaves the old list on screen.
                    lib.showDiag("Json Error : ", e.getMessage().toString());
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        };
        // Queued, so the list changes only after any work already waiting on the main looper.
        mainHandler.post(myRunnable);
    }

}
