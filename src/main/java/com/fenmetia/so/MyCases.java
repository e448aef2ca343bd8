/*
 * Lists the consultation tickets of the user whose id lib.get_user_id() returns, and opens a chat
 * for the ticket tapped. onCreate sends that id to the server under the tag
 * "get_my_tickets_consultant". processFinish takes the response text and its tag, moves to the
 * main thread, parses the JSON and, on status "SUCC", fills parallel lists that it hands to
 * InboxAdapter. The click listener reads the same ticket_ids list to pass the chosen ticket to
 * ConsultantChat.
 */
package com.fenmetia.so;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCases extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {
    Jawnie_Lib lib;
    String categories = "";
    ListView lstTickets;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_cases);
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        lib = new Jawnie_Lib(this);

        lstTickets = findViewById(R.id.lstConsultations);


        RequestParams params  = new RequestParams();
        // The server selects tickets by this client id.
        params.put("client", lib.get_user_id());
        // processFinish compares against this same tag string to tell which request the output
        // belongs to.
        new Jawnie_Lib.AsyncAccessServer(this, params, this, "get_my_tickets_consultant", true).execute();



    }

    @Override
    public void processFinish(final String output, final String tag_res) {
        // Posting to the main looper lets the list and dialogs be changed on the UI thread,
        // whatever thread calls processFinish.
        Handler h = new Handler(Looper.getMainLooper()
        );

        h.post(new Runnable()
        {


            @Override
            public void run() {

                try{
                    // The reply must be a JSON object carrying "status" and "message"; a missing
                    // key throws JSONException, which skips the rest and shows the parser's
                    // message.
                    JSONObject json_messages_data = new JSONObject(output);
                    //Read individual element
                    final String status = json_messages_data.getString("status");
                    final String msg = json_messages_data.getString("message");

                    // Only the ticket request is handled here; an "ERR" reply leaves the list as
                    // it was.
                    if (tag_res == "get_my_tickets_consultant"){
                        if (status.equals("ERR")){

                        }
                        else if (status.equals("SUCC")){
                            // One list per column, all filled in the same loop, so index i in
                            // every list describes the i-th ticket in "data".
                            ArrayList<String> item_names = new ArrayList<String>();
                            // ticket_ids is final because the click listener below captures it.
                            final ArrayList<String> ticket_ids = new ArrayList<String>();
                            ArrayList<String> seens = new ArrayList<String>();
                            ArrayList<String> description = new ArrayList<String>();
                            ArrayList<String> date_created = new ArrayList<String>();
                            ArrayList<String> timestamp = new ArrayList<String>();
                            ArrayList<String> status_ = new ArrayList<String>();
                            ArrayList<String> last_message = new ArrayList<String>();
                            ArrayList<String> last_message_time= new ArrayList<String>();
                            ArrayList<String> last_message_sender_photo= new ArrayList<String>();
                            ArrayList<String> profile_photo= new ArrayList<String>();

                            JSONArray messages_array = json_messages_data.getJSONArray("data");

                            for (int i = 0; i <  messages_array.length(); i++) {

                                // Each ticket needs the keys title, tickets_id, seen, description,
                                // status_ and timestamp; one missing key aborts the whole list
                                // through the JSONException handler.
                                JSONObject individual_item =  messages_array.getJSONObject(i);

                                item_names.add(individual_item.getString("title"));
                                ticket_ids.add(individual_item.getString("tickets_id"));
                                seens.add(individual_item.getString("seen"));
                                description.add(individual_item.getString("description"));
                                date_created.add(individual_item.getString("description"));
                                last_message.add(individual_item.getString("timestamp"));
                                status_.add(individual_item.getString("status_"));
                                last_message_time.add(individual_item.getString("timestamp"));
                                last_message_sender_photo.add(individual_item.getString("seen"));
                                timestamp.add(individual_item.getString("seen"));
                                profile_photo.add(individual_item.getString("seen"));
                            }


                            InboxAdapter adapter= new InboxAdapter(MyCases.this, item_names, description, date_created,  status_,seens, ticket_ids, last_message_time, last_message_sender_photo, timestamp, profile_photo);
                            lstTickets.setAdapter(adapter);

                            lstTickets.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                    Intent intent = new Intent(MyCases.this,ConsultantChat.class);
                                    // The list position indexes ticket_ids directly, which holds
                                    // because rows follow the order of "data".
                                    intent.putExtra("ticket_id",ticket_ids.get(position));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);

                                }

                            });

                        }

                    }
                } catch (JSONException e) {
                    // The dialog shows the exception text, such as which key was not found.
                    lib.showDiag("Jsosn Error : ", e.getMessage().toString());
                    e.printStackTrace();
                }



            }

        });

    }
}
