/*
 * Activity screen that sends written feedback about a school. onCreate reads the stored client id,
 * wires the submit button, tries to get the last known device location, and sends a get_data
 * request whose reply fills the school spinner. Submitting sends an add_feedback request with the
 * school name, text, location and user id. processFinish handles both replies by tag and clears
 * the form after a successful submit.
 */
package com.fenmetia.so;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddFeedback extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse
{
    Spinner spinSchool;

    EditText txtFeedback;

    Button btnAddFeedback;

    Jawnie_Lib lib;

    private TextView dateView;

    private int year, month, day;

    String mode;

    private Calendar calendar;

    private DatePicker datePicker;

    /**
     * Taken from the form on each submit click; user_id is loaded once from preferences.
     */
    String school,feedback,user_id;

    int PERMISSION_ALL = 1;

    String[] PERMISSIONS = {android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION};

    private FusedLocationProviderClient fusedLocationClient;

    /**
     * Empty strings when location permission is denied; otherwise null until the last-location
     * callback gets a non-null fix.
     */
    String lat,lon;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_feedback);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        SharedPreferences mSharedPreferences = getSharedPreferences("CYPHER_DATA", MODE_PRIVATE);
        SharedPreferences.Editor mEditor=  mSharedPreferences.edit();
        // Falls back to "NONE" when no client_id is stored in CYPHER_DATA.
        user_id=mSharedPreferences.getString("client_id","NONE");

        calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);

        spinSchool =findViewById(R.id.spinSchool);
        txtFeedback = findViewById(R.id.txtFeedback);

        btnAddFeedback = findViewById(R.id.btnAddFeedback);

        btnAddFeedback.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The spinner has no selected item until get_data fills its adapter, so this check
                // stops the lookup below from failing on null.
                if (spinSchool.getSelectedItem() == null) {
                    lib.showDiag("Error","Enter at least the school and the feedback");
                    return;
                }
                school = spinSchool.getItemAtPosition(spinSchool.getSelectedItemPosition()).toString();
                feedback = txtFeedback.getText().toString();

                // Both fields are required; position 0 is the blank placeholder, so leaving it
                // selected fails this check just as empty feedback text does.
                if (school.trim().equals("") || feedback.trim().equals("")){
                    lib.showDiag("Error","Enter at least the school and the feedback");
                } else{

                    RequestParams rp = new RequestParams();

                    rp.add("school", school);
                    rp.add("feedback", feedback);
                    rp.add("lon",lon);
                    rp.add("lat",lat);
                    rp.add("userid",user_id);

                    // processFinish matches the tag "add_feedback" to handle the reply.
                    new Jawnie_Lib.AsyncAccessServer(AddFeedback.this,rp,AddFeedback.this,"add_feedback",true).execute();
                }
            }
        });

        lib = new Jawnie_Lib(this);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Location is skipped only when both permissions are missing; only a toast is shown and no
        // permission request is made.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            Toast.makeText(this,"Allow location permission for this app for better services", Toast.LENGTH_SHORT).show();
            lat = "";
            lon = "";
        } else {

            // Runs later and only fills lat and lon when a cached fix exists.
            fusedLocationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (location != null)
                    {
                        lat = String.valueOf(location.getLatitude());
                        lon = String.valueOf(location.getLongitude());
                    }
                }
            });
        }

        // Only the schools list is requested; the get_data branch expects a schools array in the
        // reply.
        RequestParams rp = new RequestParams();
        rp.put("schools","");
        new Jawnie_Lib.AsyncAccessServer(AddFeedback.this, rp, this, "get_data", true).execute();
    }

    /**
     * Clears the text and puts the spinner back on its blank first entry after a successful
     * submit.
     */
    private void clear_controls(){

        txtFeedback.setText("");
        spinSchool.setSelection(0);
    }

    @Override
    public void processFinish(final String output, final String tag_res)
    {
        // The reply is handled on the main looper because it changes views and shows dialogs.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable()
        {
            public void run() {

                try {

                    // status and message are required string fields; if either is missing, or the
                    // reply is not JSON, the catch shows the parser's message. Any status other
                    // than ERR or SUCC is ignored.
                    JSONObject obj = new JSONObject(output);

                    String status = obj.getString("status");
                    String msg = obj.getString("message");

                    if (tag_res == "add_feedback") {

                        if (status.equals("ERR"))
                        {
                            lib.showDiag("Cost Addition Failed", msg);

                        } else if (status.equals("SUCC"))
                        {
                            Toast.makeText(AddFeedback.this,msg, Toast.LENGTH_SHORT).show();
                            clear_controls();
                        }
                    }

                    if (tag_res == "get_data") {

                        if (status.equals("ERR"))
                        {
                            lib.showDiag("School Addition Failed", msg);

                        } else if (status.equals("SUCC")) {

                            final List<String> list = new ArrayList<>();

                            // A blank first entry keeps any school from being selected by default;
                            // unlike the cost screen, no list of school ids is kept.
                            list.add("");
                            JSONArray jarr = obj.getJSONArray("schools");
                            for (int i = 0; i < jarr.length(); i++){
                                JSONObject item = jarr.getJSONObject(i);

                                list.add(item.getString("school_name"));
                            }

                            final ArrayAdapter<String> adapter = new ArrayAdapter<>(AddFeedback.this, R.layout.support_simple_spinner_dropdown_item, list);

                            spinSchool.setAdapter(adapter);
                        }
                    }

                } catch (JSONException e) {
                    lib.showDiag("Json Error : ", e.getMessage().toString());
                    e.printStackTrace();
                }
            }
        });
    }

}
