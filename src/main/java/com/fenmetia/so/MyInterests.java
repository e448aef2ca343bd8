/*
 * Lets the client tick the interests they hold and saves that choice to the server. onCreate
 * requests the full interest list together with the client's current picks under the tag
 * "get_interests". processFinish turns a successful reply into Country rows, each pre-checked when
 * the client already has that interest. Ticking a row writes straight into its Country object, and
 * the save button reads those objects back to send the checked names under "save_interests". Both
 * replies are handled in processFinish on the main thread and reported through lib.showDiag.
 */
package com.fenmetia.so;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyInterests extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {
    Jawnie_Lib lib;
    MyCustomAdapter dataAdapter = null;
    String user_id;
    Button btnSaveInterests;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_interests);
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        lib = new Jawnie_Lib(this);

        //Get Client Id
        SharedPreferences userdet = getApplication().getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = userdet.edit();

        // When no id has been stored, the literal "NONE" is sent as the client.
        user_id = userdet.getString("client_id", "NONE");

        RequestParams p = new RequestParams();
        p.put("client", user_id);

        // The reply comes back to processFinish with this tag, which builds the list from it.
        new Jawnie_Lib.AsyncAccessServer(this, p, this, "get_interests", true).execute();


        //Find Save Selected Button
        btnSaveInterests = findViewById(R.id.btnSaveInterests);
        btnSaveInterests.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StringBuffer responseText = new StringBuffer();
                responseText.append("The following were selected...\n");

                // dataAdapter is set only by displayListView after a successful load, so a tap
                // before that, or after a failed load, stops here.
                if (dataAdapter == null) {
                    lib.showDiag("Error", "Your interests have not loaded yet");
                    return;
                }
                // This is the adapter's own list, holding the same Country objects that the
                // checkboxes update, so it reflects what the user ticked.
                ArrayList<Country> countryList = dataAdapter.countryList;
                RequestParams p = new RequestParams();

                for(int i=0;i<countryList.size();i++){
                    Country country = countryList.get(i);
                    if(country.isSelected()){
                        responseText.append("\n" + country.getName());

                        // The key uses the row index, not a running count: with rows 0 and 2
                        // ticked out of three, the params are interests[0] and interests[2].
                        p.put("interests["+i+"]", country.getName());

                    }
                }

                p.put("client", user_id);
                // Sent under "save_interests" so that processFinish reports the outcome instead of
                // rebuilding the list.
                new Jawnie_Lib.AsyncAccessServer(MyInterests.this, p, MyInterests.this, "save_interests", true).execute();
            }
        });
    }



    @Override
    public void processFinish(final String output, final String tag_res) {
        // Posting to the main looper keeps list and dialog changes on the UI thread, whatever
        // thread calls processFinish.
        Handler h = new Handler(Looper.getMainLooper()
        );

        h.post(new Runnable()
        {


            @Override
            public void run() {

                try{
                    JSONObject json_messages_data = new JSONObject(output);
                    //Read individual element
                    final String status = json_messages_data.getString("status");
                    final String msg = json_messages_data.getString("message");

                    if (tag_res == "get_interests"){
                        if (status.equals("ERR")){
                            lib.showDiag("Failed to get interests", msg);
                        }
                        else if (status.equals("SUCC")){
                            // "data" holds every available interest and "client_data" the ones the
                            // client already has; a missing key throws and is reported by the
                            // handler below.
                            JSONArray results = json_messages_data.getJSONArray("data");
                            JSONArray client_interests =  json_messages_data.getJSONArray("client_data");

                            displayListView(results, client_interests);

                        }

                    }
                    else if (tag_res == "save_interests"){
                        if (status.equals("ERR")){
                            lib.showDiag("Failed to get interests", msg);
                        }
                        else if (status.equals("SUCC")){
                            lib.showDiag("Interests Updated", msg);

                        }

                    }

                } catch (JSONException e) {
                    lib.showDiag("Json Error : ", e.getMessage().toString());
                    e.printStackTrace();
                }



            }

        });

    }


    private void displayListView(JSONArray results, JSONArray client_interests) throws JSONException {

        //array list of countrys
        ArrayList<Country> countryList = new ArrayList<Country>();

        for (int i = 0; i < results.length(); i++) {

            // The "interest" value names the row and is searched for as text in the serialized
            // client array: with client_data [{"interest":"Music"}], "Music" is checked but "Music
            // Lessons" is not, because a closing quote must follow the name.
            JSONObject individual_item = results.getJSONObject(i);

            // an interest is checked when the client's interests already contain it
            boolean checked = client_interests.toString().contains("\"interest\":\"" +individual_item.getString("interest")+"\"");
            Country country = new Country("ACTIVE", individual_item.getString("interest"), checked);
            countryList.add(country); //add each coutry to the array

        }


        //MyCustomAdapter custom initiation
        dataAdapter = new MyCustomAdapter(this,
                R.layout.country_info, countryList);
        // Each successful load replaces dataAdapter, so saving reads only the latest rows.
        ListView listView = findViewById(R.id.listView1);
        // Assign adapter to ListView
        listView.setAdapter(dataAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Country country = (Country) parent.getItemAtPosition(position);
            }

        });

    }

    /**
     * Binds Country rows to a checkbox list, keeping each row's checkbox and its Country in step
     * so that ticks survive view recycling.
     */
    private class MyCustomAdapter extends ArrayAdapter<Country> {

        private ArrayList<Country> countryList;

        public MyCustomAdapter(Context context, int textViewResourceId,
                               ArrayList<Country> countryList) {
            super(context, textViewResourceId, countryList);
            // The adapter keeps its own ArrayList, but it holds the same Country objects, so ticks
            // recorded on them are what the save button reads.
            this.countryList = new ArrayList<Country>();
            this.countryList.addAll(countryList);
        }

        /**
         * Caches a row's two views so that a recycled row skips findViewById.
         */
        private class ViewHolder {
            TextView code;
            CheckBox name;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            Log.v("ConvertView", String.valueOf(position));

            // A row view is inflated, and its listener attached, only when no recycled view is
            // offered.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.country_info, null);

                holder = new ViewHolder();
                holder.code = convertView.findViewById(R.id.code);
                holder.name = convertView.findViewById(R.id.checkBox1);
                convertView.setTag(holder);

                holder.name.setOnClickListener( new View.OnClickListener() {
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v ;
                        // The listener reads the Country from the checkbox tag instead of
                        // capturing one, because the same checkbox is rebound to other rows as the
                        // list scrolls.
                        Country country = (Country) cb.getTag();
                        country.setSelected(cb.isChecked());
                    }
                });
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            Country country = countryList.get(position);
            holder.code.setText(" (" +  country.getCode() + ")");
            holder.name.setText(country.getName());
            // Checked state is restored from the model on every bind; otherwise a recycled
            // checkbox would keep the previous row's tick.
            holder.name.setChecked(country.isSelected());
            // Re-tagging on every bind points the listener at the Country now shown in this row.
            holder.name.setTag(country);

            return convertView;

        }

    }
}
