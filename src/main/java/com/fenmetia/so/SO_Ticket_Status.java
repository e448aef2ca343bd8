/*
 * Lists the user's orders or support tickets, chosen by the mode string in the starting intent.
 * onCreate sets the title from the mode and requests the list, sending the mode as both key and
 * value along with the user index. processFinish reads the array stored under that same mode key
 * and passes parallel lists to SO_My_Tickets_Adapter for the ListView, so the mode field ties the
 * request and the reply together.
 */
package com.fenmetia.so;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SO_Ticket_Status extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {
    Jawnie_Lib lib;
    /**
     * Set from the intent in onCreate and read again when the reply arrives, so it must not change
     * between the two.
     */
    String mode = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_so__ticket__status);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        lib = new Jawnie_Lib(this);
        Intent in = getIntent();
        // The starting intent must carry a mode extra; without one this is null and the equals
        // calls below throw.
        mode = in.getStringExtra("mode");

        String title = "";

        // Four modes have titles; any other mode leaves the title empty but still sends the
        // request.
        if(mode.equals("my_product_orders")){
            title = "My Product Orders";
        }
        if(mode.equals("my_promo_orders")){
            title = "My Promotions Orders";
        }

        if(mode.equals("my_recharge_orders")){
            title = "My Recharge Orders";
        }
        if(mode.equals("tickets")){
            title = "My Support tickets";
        }

        this.setTitle(title);

        // The mode doubles as the request key and its value
        RequestParams params = new RequestParams();
        params.put(mode,mode);

        String user_index = lib.get_user_dets("user_index");
        params.put("user_index",user_index);
        new Jawnie_Lib.AsyncAccessServer(SO_Ticket_Status.this, params  ,this ,"get_data" , true).execute();
    }

    @Override
    public void processFinish(final String output, final String tag_res) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject dets = new JSONObject(output);
                    String status = dets.getString("status");
                    String message = dets.getString("message");
                    if (tag_res == "get_data") {

                        if (status.equals("ERR")) {
                            lib.showDiag("School Addition Failed", message);
                        } else if (status.equals("SUCC")) {

                            ArrayList<String> scripttime_array = new ArrayList<>();
                            ArrayList<String> status_array = new ArrayList<>();
                            ArrayList<String> desc_array = new ArrayList<>();
                            ArrayList<String> rechorder_array = new ArrayList<>();

                            // The list sits under the mode key, so mode tickets reads
                            // dets.getJSONArray("tickets").
                            JSONArray dataResults = dets.getJSONArray(mode);
                            for (int i = 0; i < dataResults.length(); i++) {
                                JSONObject resultobj = dataResults.getJSONObject(i);

                                // Each entry must have scripttime, t_status and
                                // problem_description; a missing key sends the whole reply to the
                                // JSONException dialog.
                                String scripttime = resultobj.getString("scripttime");
                                String t_status = resultobj.getString("t_status");
                                String problem_description = resultobj.getString("problem_description");

                                scripttime_array.add(scripttime);
                                status_array.add(t_status);
                                desc_array.add(problem_description);
                                // Only recharge orders add an id, so rechorder_array stays empty
                                // in other modes while the other three lists grow together, index
                                // i in each describing entry i.
                                if(mode.equals("my_recharge_orders")) {

                                    String recharge_orders_id = resultobj.getString("recharge_orders_id");
                                    rechorder_array.add(recharge_orders_id);
                                }
                            }

                            ListView listView = findViewById(R.id.list);
                             // A new adapter replaces the list on each reply and also receives the
                             // mode and the recharge order ids.
                             listView.setAdapter(new SO_My_Tickets_Adapter(SO_Ticket_Status.this, scripttime_array, status_array, desc_array , mode,rechorder_array));

                        }

                    }

                }catch (JSONException ex){
                    // Parse errors appear as a dialog and are also printed to the log.
                    lib.showDiag("Json Error : ", ex.getMessage().toString());
                    ex.printStackTrace();
                }
            }
        });
    }
}
