/*
 * Shows knowledge-base categories in a grid and keeps them up to date. onCreateView first fills
 * the grid from a JSON array cached in the CYPHER_DATA preferences. It then starts a main-thread
 * Handler loop that calls getCategories at once and then every 180000 ms (3 minutes) until
 * onDestroyView. Each reply arrives in processFinish, which saves the reply's data array as the
 * new cache, rebuilds the adapter from it and sets a click listener that opens the Books screen
 * for the tapped category. The cat_ids field ties the latest list to those clicks.
 */
package com.fenmetia.so;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the server callback, so each request made here reports back through processFinish on
 * this fragment.
 */
public class LibraryFragment extends Fragment implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {
    View rootView;
    GridView gridview;
    SearchView listProductsFilter;
    Jawnie_Lib lib;
    private String client_id;
    private boolean init;
    /**
     * Category ids in grid order, so index n belongs to the tile at position n. It is filled from
     * the cache in onCreateView and replaced by each successful reply.
     */
    ArrayList<String> cat_ids = new ArrayList<String>();
    ListView list;
    /**
     * Set true when the refresh loop starts and set false when any category reply arrives, before
     * that reply's status is checked.
     */
    boolean updating = false;
    int count = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.content_library, container, false);
        lib = new Jawnie_Lib(getActivity());
        client_id = getActivity().getSharedPreferences("CYPHER_DATA", getActivity().MODE_PRIVATE).getString("client_id", "NONE");


        gridview = rootView.findViewById(R.id.grdLibrary);

        // Holds the JSON text of the last successful reply's data array, written by processFinish.
        // The default NONE means nothing has been cached yet.
        String cats_cache = getActivity().getSharedPreferences("CYPHER_DATA", getActivity().MODE_PRIVATE)
                .getString("cats_cache", "NONE");

        if (!cats_cache.equals("NONE")) {
            //show cache
            try {
                // Each element must have name, photo, description, id and ebooks. A missing key
                // throws JSONException, which shows a toast and sets no adapter, leaving cat_ids
                // holding only the rows read before the failure.
                JSONArray jsonArray = new JSONArray(cats_cache);
                ArrayList<String> product_names = new ArrayList<>();
                ArrayList<String> product_images = new ArrayList<>();
                ArrayList<String> descriptions = new ArrayList<>();
                ArrayList<String> ebooks = new ArrayList<>();
                // cat_ids is a field, so it is emptied before refilling. Item clicks read it
                // by grid position, so it must keep the same order and length as the adapter
                // lists.
                cat_ids.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jo = jsonArray.getJSONObject(i);
                    product_names.add(jo.getString("name"));
                    // The photo value is URL-decoded as UTF-8 and appended to lib.URLGEN. For
                    // example, an encoded path a%2Fb.jpg becomes URLGEN followed by a/b.jpg.
                    product_images.add(lib.URLGEN + URLDecoder.decode(jo.getString("photo"), "UTF-8"));
                    descriptions.add(jo.getString("description"));
                    cat_ids.add(jo.getString("id"));
                    ebooks.add(jo.getString("ebooks"));
                }

                LibraryAdapter galleryAdapter = new LibraryAdapter(getActivity(), product_names, product_images, descriptions, ebooks);
                // No click listener is set on this path, so cached tiles respond to taps only
                // after a server reply installs one.
                gridview.setAdapter(galleryAdapter);
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), "Error : " + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            } catch (UnsupportedEncodingException e) {
                // Java always supports UTF-8, so this branch is not expected to run.
                e.printStackTrace();
            }

        }

        updating = true;

        //get products
        handler = new Handler();
        // The runnable queues itself again after each request, so requests repeat until
        // onDestroyView removes it. The first one goes out immediately through post().
        runnableCode = new Runnable() {
            @Override
            public void run() {
                getCategories();
                // postDelayed takes milliseconds, so 180000 means the next request is queued 3
                // minutes after this one is sent.
                handler.postDelayed(runnableCode, 180000);
            }
        };
        handler.post(runnableCode);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the queued runnable ends the loop, so no new request starts once the view is
        // gone.
        handler.removeCallbacks(runnableCode);
    }

    /**
     * Both are assigned in onCreateView and used by onDestroyView to stop the refresh loop.
     */
    Handler handler;
    Runnable runnableCode;

    String pic;
    /**
     * Sends a request with no parameters under the tag get_kb_categories. The reply comes back
     * through processFinish with that tag.
     */
    public void getCategories(){
        RequestParams requestParams = new RequestParams();

        new Jawnie_Lib.AsyncAccessServer(LibraryFragment.this, requestParams, getActivity(), "get_kb_categories", false).execute();
    }

    @Override
    public void processFinish(final String output, final String tag_res) {
        // Posting to the main looper keeps the grid and dialog work on the UI thread, whatever
        // thread delivers the reply.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String status;
                String message;
                try {
                    JSONObject jsonObj = new JSONObject(output);
                    // Both status and message are required. If either is missing, the
                    // JSONException branch shows a Json Error dialog.
                    status = jsonObj.getString("status");
                    message = jsonObj.getString("message");
                    if (tag_res == "get_kb_categories") {
                            updating = false;
                            if (status.equals("ERR")) {
                                lib.showDiag("Error", message);
                            } else if (status.equals("SUCC")) {
                                message = message.replace("\\\"", "\"");
                                JSONArray events = jsonObj.getJSONArray("data");

                                try {
                                    // The array's JSON text is saved so the next onCreateView can
                                    // show it before contacting the server. commit writes
                                    // synchronously. Any failure here, such as no attached
                                    // activity, is ignored so the grid still updates.
                                    getActivity().getSharedPreferences("CYPHER_DATA", getActivity().MODE_PRIVATE)
                                            .edit().putString("cats_cache", jsonObj.getString("data"))
                                            .commit();
                                } catch (Exception ex) {
                                }


                                ArrayList<String> product_names = new ArrayList<String>();
                                ArrayList<String> product_images = new ArrayList<String>();
                                ArrayList<String> descriptions = new ArrayList<String>();
                                ArrayList<String> ebooks = new ArrayList<String>();
                                ArrayList<String> ids = new ArrayList<String>();
                                for (int i = 0; i < events.length(); i++) {
                                    JSONObject jo = events.getJSONObject(i);
                                    product_names.add(jo.getString("name"));
                                    product_images.add(lib.URLGEN + URLDecoder.decode(jo.getString("photo"), "UTF-8"));
                                    descriptions.add(jo.getString("description"));
                                    ids.add(jo.getString("id"));
                                    ebooks.add(jo.getString("ebooks"));
                                }
                                cat_ids = ids;

                                try {
                                    LibraryAdapter galleryAdapter = new LibraryAdapter(getActivity(), product_names, product_images, descriptions, ebooks);
                                    gridview.setAdapter(galleryAdapter);
                                    // The listener captures this reply's image and name lists. The
                                    // ids come from the cat_ids field, which the next refresh
                                    // replaces only once it has read every row.
                                    gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View v,
                                                                int position, long id) {

                                            Intent intent = new Intent(getContext(), com.fenmetia.so.Books.class);
                                            // All three lookups use the same position. For
                                            // example, tapping the third tile sends
                                            // cat_ids.get(2), product_images.get(2) and
                                            // product_names.get(2), which line up because one loop
                                            // filled all the lists.
                                            intent.putExtra("id", cat_ids.get(position));
                                            intent.putExtra("pic", product_images.get(position));
                                            intent.putExtra("cat_name", product_names.get(position));
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            getActivity().startActivity(intent);
                                        }
                                    });
                                } catch (Exception ex) {

                                }
                            }
                    }

                } catch (JSONException e) {
                    // A reply that isn't JSON, or that lacks a required key, lands here and shows
                    // the parser's message.
                    lib.showDiag("Json Error : ", e.getMessage().toString());
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }
        });


    }

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;

    private static final float SHAKE_THRESHOLD_GRAVITY = 2.7F;
    private static final int SHAKE_SLOP_TIME_MS = 500;
    private static final int SHAKE_COUNT_RESET_TIME_MS = 3000;
    private static final float ERROR = (float) 7.0;

    private float x1, x2, x3;

}
