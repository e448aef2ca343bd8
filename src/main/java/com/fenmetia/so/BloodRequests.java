/*
 * Shows the list of blood requests and lets the user post a new one. onCreate reads the stored
 * client id and blood group, presets the blood group spinner from it, and starts a main-thread
 * loop that asks the server for the list, while the submit button sends a new request. Both calls
 * create a Jawnie_Lib.AsyncAccessServer with this activity as its AsyncResponse and a tag, and
 * processFinish branches on that tag. processFinish either shows a dialog or rebuilds the list
 * from parallel per-field lists. Tapping a row opens BloodRequest with that row's fields as
 * extras.
 */
package com.fenmetia.so;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The handler and emptyShown fields are shared between the poll loop started in onCreate,
 * onDestroy and processFinish; they are all used only on the main thread.
 */
public class BloodRequests extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse{
    ListView lstBloodRequests;
    Button btnSubmitRequest, btnAddBloodRequest;
    Spinner spinUrgency, spinBloogGroup;
    EditText txtDescriptionRequest;
    String urgency;
    String description;
    String blood_group;
    String client_id;
    String my_blood_group;
    Jawnie_Lib lib;
    LinearLayout ltRequestBlood;
    Handler handler;
    /**
     * Starts false, so the very first empty result shows the dialog; a non-empty result sets it
     * back to false, so a later empty list shows it once more.
     */
    boolean emptyShown;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blood_requests);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        lib = new Jawnie_Lib(this);
        lstBloodRequests = findViewById(R.id.lstBloodRequests);
        // Both reads fall back to "NONE" when the key is absent, and a "NONE" client id is still
        // sent as is with every request.
        SharedPreferences sharedPref = getSharedPreferences("CYPHER_DATA", this.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPref.edit();
        client_id = sharedPref.getString("client_id", "NONE");
        my_blood_group = sharedPref.getString("blood_group", "NONE");
        ltRequestBlood = findViewById(R.id.lt_request_blood);
        spinUrgency = findViewById(R.id.spinUrgency);
        spinBloogGroup = findViewById(R.id.spinBloodGroup);
        txtDescriptionRequest = findViewById(R.id.txtDescription);
        // The cast needs the spinner's adapter to be an ArrayAdapter, since getPosition looks the
        // stored group up among its entries.
        ArrayAdapter myAdap = (ArrayAdapter) spinBloogGroup.getAdapter();
        // getPosition returns -1 when the stored group (or "NONE") is not one of the spinner
        // entries; the first entry is then kept selected.
        int spinnerPosition = myAdap.getPosition(my_blood_group);
        spinBloogGroup.setSelection(Math.max(spinnerPosition, 0));
        btnSubmitRequest = findViewById(R.id.btnSubmitRequest);
        btnSubmitRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selected entries' text is sent as is, so the server receives the labels
                // shown in the spinners.
                urgency = spinUrgency.getItemAtPosition(spinUrgency.getSelectedItemPosition()).toString();
                blood_group = spinBloogGroup.getItemAtPosition(spinBloogGroup.getSelectedItemPosition()).toString();
                description = txtDescriptionRequest.getText().toString();
                // Only an exactly empty description is refused; one made only of spaces passes and
                // is posted.
                if(description.equals("")){
                    txtDescriptionRequest.setError("Provide a description");
                }
                else {
                    RequestParams data = new RequestParams();
                    data.put("client", client_id);
                    data.put("blood_group", blood_group);
                    data.put("description", description);
                    // Every new request starts with the status SEARCHING, and client_id ties it to
                    // this user.
                    data.put("request_status", "SEARCHING");
                    data.put("urgency", urgency);
                    // The reply comes back through processFinish under the tag request_blood.
                    Jawnie_Lib.AsyncAccessServer a = new Jawnie_Lib.AsyncAccessServer(BloodRequests.this, data, BloodRequests.this, "request_blood", true);
                    a.execute();
                }
            }
        });
        btnAddBloodRequest  = findViewById(R.id.btnAddBloodRequest);
        btnAddBloodRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This only reveals the request form; processFinish hides it again after a
                // successful post.
                ltRequestBlood.setVisibility(View.VISIBLE);

            }
        });
        // The posted runnable also runs almost at once. So the list is fetched twice at start,
        // then every 15000 ms, until onDestroy removes it.
        get_requests();
        handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {

                try {
                    get_requests();
                }catch (Exception ex){}
                finally {
                    // Rescheduling sits in finally, so an exception from one fetch does not end
                    // the 15-second loop. onDestroy removes the callback.
                    handler.postDelayed(this, 15000);
                }

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending callback and message on this handler, which is what
        // stops the poll loop posted in onCreate.
        handler.removeCallbacksAndMessages(null);
    }
    /**
     * Asks for the request list of this client. It is called at start, by the poll and after a
     * successful post, and each reply arrives in processFinish under the tag get_blood_requests.
     */
    private void get_requests(){
        RequestParams data = new RequestParams();
        data.put("client", client_id);
        Jawnie_Lib.AsyncAccessServer a = new Jawnie_Lib.AsyncAccessServer(this, data, this, "get_blood_requests", false);
        a.execute();
    }
    @Override
    public void processFinish(final String output, final String tag_res) {
        // Posting to the main looper keeps all view and field changes on the UI thread, whatever
        // thread calls processFinish.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {

                    // The reply must be JSON carrying both status and message; bad JSON or a
                    // missing key goes to the catch below, which shows a dialog.
                    JSONObject json = new JSONObject(output);
                    String status = json.getString("status");
                    String message = json.getString("message");
                    if(tag_res == "request_blood") {
                        // Status values other than ERR and SUCC fall through both branches and
                        // change nothing.
                        if (status.equals("ERR")) {
                            lib.showDiag("Request not posted", message);

                        } else if (status.equals("SUCC")) {
                            // Fetches again at once, so the new request shows without waiting up
                            // to 15 seconds for the next poll.
                            get_requests();
                            Toast.makeText(BloodRequests.this, "Your request has been posted", Toast.LENGTH_SHORT).show();
                            ltRequestBlood.setVisibility(View.GONE);

                        }
                    }
                    if(tag_res == "get_blood_requests") {
                        if (status.equals("ERR")) {
                                // A failing poll shows this dialog on each reply, so it can come
                                // back every 15 seconds while the server keeps returning ERR.
                                lib.showDiag("Fetching Failed",message);
                        } else if (status.equals("SUCC")) {
                            String results = json.getString("results");
                            // A results value of "0" empties the list. The dialog shows on the
                            // first empty fetch, not again on each 15-second poll after it.
                            if(results.equals("0")){
                                lstBloodRequests.setAdapter(null);
                                if (!emptyShown) {
                                    lib.showDiag("Oops","No blood requests");
                                }
                                emptyShown = true;
                            }
                            else {
                                emptyShown = false;
                                // Each item in data must be an object with all nine keys read
                                // below. One missing key throws before setAdapter, so the list
                                // shown before stays in place.
                                JSONArray arr = json.getJSONArray("data");
                                // The nine lists are filled in step, so index i in each of them
                                // describes the same request.
                                ArrayList<String> name = new ArrayList<>();
                                ArrayList<String> blood_group = new ArrayList<>();
                                ArrayList<String> phone = new ArrayList<>();
                                ArrayList<String> description = new ArrayList<>();
                                ArrayList<String> location = new ArrayList<>();
                                ArrayList<String> urgency = new ArrayList<>();
                                ArrayList<String> time = new ArrayList<>();
                                ArrayList<String> ids = new ArrayList<>();
                                ArrayList<String> clients = new ArrayList<>();

                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject obj = arr.getJSONObject(i);
                                    name.add(obj.getString("name"));
                                    blood_group.add(obj.getString("blood_group"));
                                    phone.add(obj.getString("phone"));
                                    description.add(obj.getString("description"));
                                    location.add(obj.getString("location"));
                                    urgency.add(obj.getString("urgency"));
                                    time.add(obj.getString("time"));
                                    ids.add(obj.getString("id"));
                                    clients.add(obj.getString("client_id"));

                                }
                                // The adaptor gets six of the lists; ids, phone and clients are
                                // kept only for the click handler below.
                                BloodRequestsListAdaptor bloodRequestsListAdaptor = new BloodRequestsListAdaptor(BloodRequests.this, name, description, time, urgency, location, blood_group);
                                lstBloodRequests.setAdapter(bloodRequestsListAdaptor);
                                // The listener captures this fetch's lists, and every fetch sets a
                                // new adapter and a new listener together, so a clicked position
                                // reads the same request the row shows.
                                lstBloodRequests.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                        Intent intent = new Intent(BloodRequests.this, BloodRequest.class);
                                        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is
                                        // started through the application context rather than this
                                        // activity.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.putExtra("request_id", ids.get(i));
                                        intent.putExtra("name", name.get(i));
                                        intent.putExtra("blood_group",blood_group.get(i));
                                        intent.putExtra("phone",phone.get(i));
                                        intent.putExtra("description",description.get(i));
                                        intent.putExtra("location",location.get(i));
                                        intent.putExtra("urgency",urgency.get(i));
                                        intent.putExtra("time", time.get(i));
                                        intent.putExtra("client_id", clients.get(i));
                                        BloodRequests.this.getApplicationContext().startActivity(intent);
                                    }
                                });
                            }
                        }

                    }
                }
                catch (JSONException e) {
                    // A parse failure from either tag ends here with a dialog, and the list is
                    // left as it was.
                    lib.showDiag("Json Errorl : ", e.getMessage().toString());
                    e.printStackTrace();
                }
            }
        });
    }
}
