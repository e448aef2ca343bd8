/*
 * Home screen fragment that shows connection status, a measured download speed, the user's plan
 * usage and a clickable plan list. onCreateView writes the network status, starts the speed test
 * and the user-data request, wires two labels and requests plans. Server requests go through
 * AsyncAccessServer with tags "my_data" and "get_data", and processFinish handles replies on the
 * main thread by tag. get_speed times an OkHttp download, shows a quality rating and sends the
 * speed under "user_speed". Every callback draws into the view field set in onCreateView.
 */
package com.fenmetia.so;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SO_Home_Fragment extends Fragment implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {

    /**
     * Inflated root kept for callbacks that run after onCreateView returns; every label, list and
     * card lookup goes through it.
     */
    View view;
    Jawnie_Lib lib;
    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_so__home, container, false);

        lib = new Jawnie_Lib(getContext());


        // Connectivity is checked once, when the view is created.
        if(lib.haveNetworkConnection() == true){
            TextView l = view.findViewById(R.id.lblNetworkStatus);
            l.setText("Status : Active");
        }else{
            TextView l = view.findViewById(R.id.lblNetworkStatus);
            l.setText("Status : In-Active");
        }
        // The speed test and user data are requested first, then the plans below; each runs
        // asynchronously and fills its own views when its reply comes in.
        get_speed();

        get_my_data();

        //lblMyTickets
        TextView lblMyTickets = view.findViewById(R.id.lblMyTickets);
        lblMyTickets.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent i = new Intent(getActivity(),SO_Ticket_Status.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("mode", "tickets");
                startActivity(i);
            }});
        //lblStatus
        TextView lblStatus = view.findViewById(R.id.lblStatus);
        lblStatus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Makes the dashboard card visible again (the "my_activity" reply hides it), then
                // reruns the speed test and the user-data request.
                view.findViewById(R.id.cdDashboard).setVisibility(View.VISIBLE);
                get_speed();
                get_my_data();
                }});

        //=================================== get plans ===============================================
        RequestParams params = new RequestParams();

        // Request for the plan list; its reply is handled by the "get_data" branch of
        // processFinish, which fills the list and opens SO_View_Plan on a click.
        params.put("plans", "");

        Jawnie_Lib.AsyncAccessServer get_plans = new Jawnie_Lib.AsyncAccessServer(this, params, getActivity(), "get_data", true);
        get_plans.execute();

        return view;

    }

    /**
     * Asks the server for the current user's account details under the "my_data" tag, keyed by the
     * user index read through lib; the reply fills the plan name, expiry date, remaining days and
     * progress ring.
     */
    private void get_my_data(){
        RequestParams params = new RequestParams();
        params.put("user_index", this.lib.get_user_dets("user_index"));
        Jawnie_Lib.AsyncAccessServer get_user_dets = new Jawnie_Lib.AsyncAccessServer(this, params, getActivity(), "my_data", true);
        get_user_dets.execute();
    }
    /**
     * Measures download speed by timing one fetch of a test file. The clock starts just before the
     * call is enqueued and stops after the whole body is read, so connection setup and headers
     * count toward the time. The result is shown as a quality label and a speed, then sent to the
     * server under "user_speed". Failures are only printed.
     */
    private void get_speed(){
        OkHttpClient client = new OkHttpClient();
        // One-element arrays let the anonymous callback below store values, since inner classes
        // can only capture effectively final locals.
        final long[] file_size = new long[1];
        final long[] finish = new long[1];

        // Test file downloaded to measure the connection speed, served below the server address
        final String url = lib.URLGEN + "uploads/logo-3.png";
        final Request request = new Request.Builder().url(url).build();

        final long startTime = System.currentTimeMillis();

        client.newCall(request).enqueue(new Callback() {

            @Override public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }
            @Override public void onResponse(Call call, Response response) throws IOException {



                // Any status outside 200–299 throws from the callback instead of updating the
                // labels.
                if (!response.isSuccessful()) {throw new IOException("Unexpected code " + response);
                } else {

                    // Response headers are only written to the log.
                    Headers responseHeaders = response.headers();
                    for (int i = 0, size = responseHeaders.size(); i < size; i++) {
                        Log.d("SPEED_TAG", responseHeaders.name(i) + ": " + responseHeaders.value(i));
                    }
                    InputStream input = response.body().byteStream();
                    try {

                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                        // this is storage overwritten on each iteration with bytes
                        int bufferSize = 1024;
                        byte[] data = new byte[bufferSize];

                        // we need to know how may bytes were read to write them to the byteBuffer
                        int len = 0;
                        // Reads the body in 1024-byte chunks until read returns -1 at end of
                        // stream; the buffer's final size is the byte count used for the speed.
                        while ((len = input.read(data)) != -1) {
                            buffer.write(data, 0, len);
                        }
                        buffer.toByteArray();
                        file_size[0] = buffer.size();
                    } finally {
                        // Closing in finally releases the stream even if a read fails midway.
                        input.close();
                    }

                    finish[0] = System.currentTimeMillis();
                    // Elapsed wall-clock time in whole milliseconds; dividing by 1000 gives
                    // seconds, e.g. 250 ms becomes 0.25 s.
                    final double diffInMillis = Math.floor(finish[0] - startTime);
                    final double diffInSecs = diffInMillis/1000;


                    // The speed is the downloaded kilobytes divided by elapsed seconds. For example,
                    // 1024 KB in 2.0 s gives 512, which is AVERAGE, and in 0.5 s gives 2048, which is
                    // GOOD.
                    final int kilobytePerSec = (int)Math.round(file_size[0] / 1024.0 / (diffInSecs));

                    // The user may have left the screen while the file was downloading.
                    if (getActivity() == null) return;
                    // OkHttp runs enqueue callbacks on a background thread, so the label updates
                    // are handed to the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Thresholds are inclusive: 150 or less is POOR, 151 to 550 is
                            // AVERAGE, above 550 is GOOD. For example, 51200 bytes in 250 ms is 50
                            // KB / 0.25 s = 200, so AVERAGE.
                            if(kilobytePerSec <= 150){
                                TextView l = view.findViewById(R.id.lblQuality);
                                l.setText("Quality : POOR");
                            }else if(kilobytePerSec <= 550){
                                TextView l = view.findViewById(R.id.lblQuality);
                                l.setText("Quality : AVERAGE");
                            }else{
                                TextView l = view.findViewById(R.id.lblQuality);
                                l.setText("Quality : GOOD");
                            }

                            TextView lblSpeed = view.findViewById(R.id.lblSpeed);
                            lblSpeed.setText("Speed : " + kilobytePerSec + " kbps");

                        }
                    });



                    final double fileSize = file_size[0];
                    // Bytes per millisecond, used only in the log below; the same 51200 bytes in
                    // 250 ms gives 204.8.
                    double bandwidth = (fileSize / diffInMillis);

                    RequestParams params = new RequestParams();
                    Log.d("SPEED_TAG", "Time taken in secs: " + diffInSecs);
                    Log.d("SPEED_TAG", "kilobyte per sec: " + kilobytePerSec);
                    Log.d("SPEED_TAG", "Download Speed: " + bandwidth);
                    Log.d("SPEED_TAG", "File size: " + file_size[0]);

                    // The rounded kilobytes-per-second value from above is what the server
                    // receives.
                    params.put("user_index", lib.get_user_dets("user_index"));
                    params.put("speed", kilobytePerSec);
                    // SO_Home_Fragment.this is needed because a bare this here would be the OkHttp
                    // Callback, not the fragment that receives the reply.
                    Jawnie_Lib.AsyncAccessServer send_speed = new Jawnie_Lib.AsyncAccessServer(SO_Home_Fragment.this, params, getActivity(), "user_speed", false);
                    send_speed.execute();
                }
            }
        });
    }



    @Override
    public void processFinish(final String output, final String tag_res) {
        // Posting to the main looper puts all view and dialog updates below on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The fragment may have been detached before the task runs; the reply is then
                // dropped.
                if (getActivity() == null) return;
                try {
                    JSONObject jObj = new JSONObject(output);
                    // Both keys are read before any branch, so a reply missing either one goes to
                    // the JSONException handler.
                    String status = jObj.getString("status");
                    String message = jObj.getString("message");
                    // This branch does not check status; it reads the account fields directly.
                    if (tag_res == "my_data") {
                        String mydate = jObj.getString("user_expiry_date");
                        String myplan = jObj.getString("product_name");
                        String remaining_days = jObj.getString("remaining_days");
                        String duration = jObj.getString("duration");
                        ProgressBar pb = view.findViewById(R.id.circularProgressbar);

                        // The progress ring shows days used out of the plan duration: duration 30
                        // with 12 remaining gives max 30 and progress 18.
                        int dur = Integer.parseInt(duration);
                        int rem = Integer.parseInt(remaining_days);
                        int used = dur-rem;
                        pb.setMax(dur);
                        pb.setProgress(used);

                        TextView myexpdate = view.findViewById(R.id.txtAccountExpiryDate);
                        myexpdate.setText(mydate);

                        TextView l = view.findViewById(R.id.lblPlanName);
                        l.setText(myplan);

                        TextView m = view.findViewById(R.id.lblRemainingDays);
                        // The newline puts "days remaining" on the line under the number.
                        m.setText(remaining_days + "\n days remaining");

                    }
                    // Replaces the list with activity rows whose date, invoice number, amount and
                    // status share an index, and hides the dashboard card.
                    if (tag_res == "my_activity") {
                        final ArrayList<String> dates = new ArrayList<String>();
                        final ArrayList<String> invoice_nos = new ArrayList<String>();
                        final ArrayList<String> amounts = new ArrayList<String>();
                        final ArrayList<String> statuses = new ArrayList<String>();
                        //===============================================================
                        JSONArray my_activity = jObj.getJSONArray("my_activity");

                        for (int i = 0; i < my_activity.length(); i++) {
                            JSONObject jObj2 = my_activity.getJSONObject(i);

                            //==================
                            dates.add(jObj2.getString("date"));
                            invoice_nos.add(jObj2.getString("invoice_no"));
                            amounts.add(jObj2.getString("amount"));
                            statuses.add(jObj2.getString("t_status"));

                        }

                        ListView listview = view.findViewById(R.id.list);
                        SO_My_Activity_Adapter adapter = new SO_My_Activity_Adapter(getActivity(), dates,invoice_nos,amounts,statuses);
                        listview.setAdapter(adapter);
                        // Clears item clicks so the plan click handler set by the "get_data"
                        // branch does not fire on activity rows.
                        listview.setOnItemClickListener(null);

                        view.findViewById(R.id.cdDashboard).setVisibility(View.GONE);
                    }

                    // Both this branch and "my_activity" set the adapter on the same list, so
                    // whichever reply is handled last decides what it shows.
                    if (tag_res == "get_data") {
                        if (status.equals("ERR")) {
                            lib.showDiag("School Addition Failed", message);
                        } else if (status.equals("SUCC")) {

                            //===============================================================
                            final ArrayList<String> names = new ArrayList<String>();
                            final ArrayList<String> photos = new ArrayList<String>();
                            final ArrayList<String> description = new ArrayList<String>();
                            // The four lists stay aligned by plan index; only names, photos and
                            // descriptions go to the adapter, while plans_id is kept for the click
                            // handler.
                            final ArrayList<String> plans_id = new ArrayList<String>();
                            //===============================================================
                            JSONArray plans = jObj.getJSONArray("plans");

                            for (int i = 0; i < plans.length(); i++) {
                                JSONObject jObj2 = plans.getJSONObject(i);

                                //==================
                                names.add(jObj2.getString("name"));
                                photos.add(jObj2.getString("photo"));
                                description.add(jObj2.getString("description"));
                                plans_id.add(jObj2.getString("plans_id"));
                            }

                            ListView listview = view.findViewById(R.id.list);
                            SO_Plans_Adapter adapter = new SO_Plans_Adapter(getActivity(), names,photos,description);
                            listview.setAdapter(adapter);
                            // The clicked position indexes the same lists, so the intent carries
                            // the selected plan's name, description, id and photo to SO_View_Plan.
                            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                                    // Open the selected plan
                                    Intent i = new Intent(getContext(),SO_View_Plan.class);
                                    i.putExtra("name", names.get(position));
                                    i.putExtra("description", description.get(position));
                                    i.putExtra("plans_id", plans_id.get(position));
                                    i.putExtra("photo", photos.get(position));
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(i);
                                }
                            });
                            // Shows the dashboard card, which the "my_activity" branch hides.
                            view.findViewById(R.id.cdDashboard).setVisibility(View.VISIBLE);

                        }
                    }

                } catch (JSONException e) {
                    // The parser's message is shown in a dialog and the stack trace is printed.
                    lib.showDiag("Json Error : ", e.getMessage().toString());

                    e.printStackTrace();
                }
            }});
    }
}
