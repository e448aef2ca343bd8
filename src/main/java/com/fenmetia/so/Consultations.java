/*
 * Lists the signed-in client's open support tickets and opens a chat for the one tapped. onCreate
 * sends the client id to the server under the tag get_open_tickets, with this activity as the
 * callback. processFinish then parses the JSON reply on the main thread into parallel per-row
 * lists and hands them to an InboxAdapter. A tap sends that row's ticket id to ConsultantChat.
 * Each reply builds its own lists and listener, so a tap reads the rows and ids of the reply that
 * set it.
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

public class Consultations extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {
    Jawnie_Lib lib;
    ListView lstTickets;

    String categories = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consultations);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // lib must exist before the request, because the client id comes from it and processFinish
        // later uses it for the error dialog.
        lib = new Jawnie_Lib(this);

        lstTickets = findViewById(R.id.lstConsultations);

        RequestParams requestParams = new RequestParams();
        requestParams.put("client", lib.get_user_id());
        // The request runs asynchronously. Its reply comes back through processFinish with the tag
        // given here, and that tag is how the callback tells which request answered.
        new Jawnie_Lib.AsyncAccessServer(Consultations.this, requestParams, this, "get_open_tickets", true).execute();
    }

    @Override
    public void processFinish(final String output, final String tag_res) {
        // The work is posted to the main looper, so the ListView is only touched on the UI thread,
        // whatever thread delivered the reply.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                try {
                    final ArrayList<String> title = new ArrayList<>();
                    final ArrayList<String> ticket_ids = new ArrayList<>();
                    final ArrayList<String> seen_ = new ArrayList<>();
                    final ArrayList<String> description_ = new ArrayList<>();
                    final ArrayList<String> message = new ArrayList<>();
                    final ArrayList<String> timestamp_ = new ArrayList<>();
                    final ArrayList<String> time = new ArrayList<>();
                    final ArrayList<String> status_ = new ArrayList<>();
                    final ArrayList<String> last_seen = new ArrayList<>();
                    final ArrayList<String> photo_ = new ArrayList<>();
                    final ArrayList<String> km = new ArrayList<>();

                    // A reply that is malformed or lacks status throws JSONException. That skips
                    // the list update and shows a dialog instead.
                    JSONObject jObject = new JSONObject(output);
                    String status = jObject.getString("status");

                    // The value is not used. A reply without a message key still throws, though,
                    // and ends in the error dialog.
                    jObject.getString("message");

                    if (tag_res == "get_open_tickets") {
                        if (status.equals("ERR")) {

                        } else if (status.equals("SUCC")) {

                            // Element i of data fills index i of every list, so all the lists stay
                            // the same length and line up by row.
                            JSONArray jsonArray = jObject.getJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {

                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                title.add(jsonObject.getString("title"));
                                ticket_ids.add(jsonObject.getString("tickets_id"));
                                seen_.add(jsonObject.getString("seen"));
                                description_.add(jsonObject.getString("description"));
                                message.add(jsonObject.getString("description"));
                                timestamp_.add(jsonObject.getString("timestamp"));
                                status_.add(jsonObject.getString("status_"));
                                time.add(jsonObject.getString("timestamp"));
                                last_seen.add(jsonObject.getString("seen"));
                                km.add(jsonObject.getString("seen"));
                                photo_.add(jsonObject.getString("seen"));


                            }

                            // The lists are passed by position, so their order here must match the
                            // InboxAdapter constructor's parameters.
                            InboxAdapter customListAdapter = new InboxAdapter(Consultations.this, title, description_, message, status_, seen_, ticket_ids, time, last_seen, km, photo_);
                            lstTickets.setAdapter(customListAdapter);
                            // Each successful reply sets a new listener that replaces the old one,
                            // so taps follow the lists of the latest reply.
                            lstTickets.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                    Intent intent = new Intent(Consultations.this, ConsultantChat.class);
                                    // position indexes ticket_ids, which holds this reply's ids
                                    // in row order.
                                    intent.putExtra("ticket_id", ticket_ids.get(position));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }
                            });
                        }

                    }

                } catch (
                        JSONException e) {
                    // On a parse failure the list keeps whatever adapter it had before.
                    lib.showDiag("Jsosn Error : ", e.getMessage().toString());
                    e.printStackTrace();
                }
            }
        });
    }
}
