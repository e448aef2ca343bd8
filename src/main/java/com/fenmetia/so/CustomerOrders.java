/*
 * Shows server search results in a list and opens ViewOrder with the fields of the tapped row.
 * onCreate reads client_id from shared preferences, wires up the search box and sends an empty
 * get_search request to load a first list. Each submitted query then sends another get_search
 * request with the search text and the client id. processFinish handles every reply on the main
 * thread. It parses the data array into parallel lists, stores the ids in order_ids, builds a new
 * CustomListAdapterSearch and sets a click listener over that reply's lists.
 */
package com.fenmetia.so;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerOrders extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {
    ListView list;
    /**
     * Ids of the listed results in row order. Each successful reply replaces the whole list, and
     * the click handler reads it.
     */
    ArrayList<String> order_ids = new ArrayList<>();
    SearchView listProductsFilter;
    Jawnie_Lib lib;
    /**
     * Read once in onCreate. It is NONE when the preference was never stored, and it is sent as is
     * with each submitted search.
     */
    private String client_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_orders);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        lib = new Jawnie_Lib(this);

        // getSupportActionBar is non-null here because setSupportActionBar ran just above. The up
        // arrow is handled by onSupportNavigateUp.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // MODE_PRIVATE limits this preferences file to this app.
        SharedPreferences pref = getSharedPreferences("CYPHER_DATA", MODE_PRIVATE);
        client_id = pref.getString("client_id", "NONE");

        list = findViewById(R.id.list);
        listProductsFilter = findViewById(R.id.listProductsFilter);
        listProductsFilter.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                RequestParams requestParams = new RequestParams();
                requestParams.put("search", s);
                requestParams.put("client", client_id);
                new Jawnie_Lib.AsyncAccessServer(CustomerOrders.this, requestParams, CustomerOrders.this, "get_search", true).execute();
                // Returning false lets the SearchView also perform its default submit action after
                // the request is sent.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Typing alone sends nothing. Only a submit queries the server.
                return false;
            }
        });

        // The first load sends neither search nor client, so the initial list is whatever the
        // server returns for an empty get_search request.
        RequestParams requestParams = new RequestParams();
        new Jawnie_Lib.AsyncAccessServer(this, requestParams, CustomerOrders.this, "get_search", true).execute();
    }

    @Override
    public void processFinish(final String output, final String tag_res) {
        // Posting to the main looper keeps the adapter and listener changes on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                try {
                    // These are parallel lists indexed by row, like order_ids. The click handler
                    // reads all of them at the same position.
                    final ArrayList<String> name = new ArrayList<>();
                    final ArrayList<String> lookingFor = new ArrayList<>();
                    final ArrayList<String> prices = new ArrayList<>();
                    final ArrayList<String> quantity = new ArrayList<>();
                    final ArrayList<String> location = new ArrayList<>();
                    final ArrayList<String> phone = new ArrayList<>();
                    final ArrayList<String> photos = new ArrayList<>();
                    final ArrayList<String> time = new ArrayList<>();

                    JSONObject jObject = new JSONObject(output);
                    // Both status and message are required. A reply missing either one throws and
                    // shows the Json Error dialog.
                    String status = jObject.getString("status");

                    String msg = jObject.getString("message");

                    if (tag_res == "get_search") {
                        if (status.equals("ERR")) {
                            // An ERR reply shows the server's message and leaves the current list
                            // and order_ids unchanged.
                            lib.showDiag("Error Occurred", msg);
                        } else if (status.equals("SUCC")) {
                            msg.replace("\\\"", "\"");

                            JSONArray jsonArray = jObject.getJSONArray("data");
                            // ids must line up with the rows of this result only
                            ArrayList<String> ids = new ArrayList<>();
                            // Each element needs every key read below. One missing key aborts the
                            // whole result and keeps the previous adapter and its ids.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                lookingFor.add(jsonObject.getString("looking_for"));
                                photos.add(jsonObject.getString("photo"));
                                prices.add(jsonObject.getString("price"));
                                quantity.add(jsonObject.getString("quantity"));
                                location.add(jsonObject.getString("location"));
                                phone.add(jsonObject.getString("contact"));
                                ids.add(jsonObject.getString("looking_for_id"));
                                time.add(jsonObject.getString("time"));
                                name.add(jsonObject.getString("name"));
                            }
                            order_ids = ids;
                            // The argument order follows the adapter's constructor: quantity fills
                            // its category_ slot. name is not passed,
                            // but the click handler still sends it on.
                            CustomListAdapterSearch customListAdapter = new CustomListAdapterSearch(CustomerOrders.this, lookingFor, prices, quantity, location, photos, phone, time);
                            // Each reply gets a fresh adapter, so the list shows only the rows of
                            // this reply.
                            list = findViewById(R.id.list);
                            list.setAdapter(customListAdapter);
                            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(final AdapterView<?> parent, final View view, int position, long id) {

                                    Intent i = new Intent(CustomerOrders.this, ViewOrder.class);
                                    // order_ids is read when the tap happens rather than captured.
                                    // It therefore holds the ids of the latest successful reply.
                                    // The other extras come from the lists of the reply that set
                                    // this listener, which is also the latest one, because each
                                    // reply replaces the listener.
                                    i.putExtra("product_id", order_ids.get(position));
                                    i.putExtra("looking_for", lookingFor.get(position));
                                    i.putExtra("price", prices.get(position));
                                    i.putExtra("quantity", quantity.get(position));
                                    i.putExtra("location", location.get(position));
                                    i.putExtra("phone", phone.get(position).toString());
                                    i.putExtra("photo", photos.get(position));
                                    i.putExtra("name", name.get(position));
                                    i.putExtra("time", time.get(position));

                                    // The activity is started from the application context, which
                                    // is outside any activity task, and that requires
                                    // FLAG_ACTIVITY_NEW_TASK.
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    getApplicationContext().startActivity(i);
                                }
                            });


                        }
                    }

                } catch (JSONException e) {
                    // The dialog shows the JSONException message, which names the missing key or
                    // the text that failed to parse.
                    lib.showDiag("Json Error : ", e.getMessage().toString());
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation simply finishes this activity, which returns to the screen that started
        // it.
        finish();
        return true;
    }
}
