/*
 * Activity screen that records a cost entry against a school. onCreate reads the stored client id,
 * wires the date field and submit button, tries to get the last known device location, and sends a
 * get_data request whose reply fills the school and category spinners. Submitting sends an
 * add_cost request with the form values, location and user id. Both replies come back through
 * processFinish, which picks a branch by tag and resets the form after a successful add. A submit
 * can only pass validation once get_data has filled the spinners.
 */
package com.fenmetia.so;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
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

public class AddCost extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse
{
    Spinner spinSchool,spinCategory;

    EditText txtAmount,txtCostDate,txtRemarks;

    Button btnAddCost;

    /**
     * Shows every error dialog on this screen; it is assigned in onCreate after the click
     * listeners are set, which is still before any click can run.
     */
    Jawnie_Lib lib;

    private TextView dateView;

    /**
     * Today's date, read once in onCreate and used as the starting date of the picker dialog.
     */
    private int year, month, day;

    String mode;

    private Calendar calendar;

    private DatePicker datePicker;

    String school,category,amount,cost_date,remarks,user_id;

    int PERMISSION_ALL = 1;

    String[] PERMISSIONS = {android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION};

    private FusedLocationProviderClient fusedLocationClient;

    /**
     * Set to empty strings when location permission is denied; otherwise null until the
     * last-location callback gets a non-null fix, so a submit before then sends them still null.
     */
    String lat,lon;

    /**
     * Server ids of the schools, in the same order as the school spinner entries but offset by one
     * because the spinner list starts with a blank entry: with two schools, spinner position 2
     * matches school_ids index 1.
     */
    ArrayList<String> school_ids;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_cost);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The client id stored under client_id in CYPHER_DATA, or "NONE" if it was never saved; it
        // is sent as both agent and userid.
        SharedPreferences mSharedPreferences = getSharedPreferences("CYPHER_DATA", MODE_PRIVATE);
        SharedPreferences.Editor mEditor=  mSharedPreferences.edit();
        user_id=mSharedPreferences.getString("client_id","NONE");

        calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);

        spinSchool =findViewById(R.id.spinSchool);
        spinCategory = findViewById(R.id.spinCategory);
        txtAmount = findViewById(R.id.txtAmount);
        txtCostDate = findViewById(R.id.txtCostDate);
        txtRemarks = findViewById(R.id.txtRemarks);

        btnAddCost = findViewById(R.id.btnAddCost);

        // Tapping the date field opens dialog 999 rather than accepting typed input;
        // myDateListener writes the chosen date back into the field.
        txtCostDate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mode="start_date";
                showDialog(999);
            }
        });

        btnAddCost.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Before get_data has filled the adapters the spinners have no selected item, so
                // this guard stops the lookups below from failing on null.
                if (spinSchool.getSelectedItem() == null || spinCategory.getSelectedItem() == null) {
                    lib.showDiag("Error","Enter at least the school and the cost amount");
                    return;
                }
                school = spinSchool.getItemAtPosition(spinSchool.getSelectedItemPosition()).toString();
                category	= spinCategory.getItemAtPosition(spinCategory.getSelectedItemPosition()).toString();
                amount = txtAmount.getText().toString();
                cost_date = txtCostDate.getText().toString();
                remarks = txtRemarks.getText().toString();

                // Position 0 of the school list is a blank placeholder, so leaving it selected
                // fails this check; category and date are not checked here and may be sent blank.
                if (school.trim().equals("") || amount.trim().equals("")){
                    lib.showDiag("Error","Enter at least the school and the cost amount");
                } else{

                    RequestParams rp = new RequestParams();

                    rp.add("school", school);
                    rp.add("category", category);
                    rp.add("amount", amount);
                    rp.add("cost_date",cost_date);
                    rp.add("agent", user_id);
                    rp.add("lon",lon);
                    rp.add("lat",lat);
                    rp.add("userid",user_id);
                    rp.add("remarks", remarks);

                    // processFinish compares tag_res against the tag "add_cost" to send the reply
                    // to the add branch.
                    new Jawnie_Lib.AsyncAccessServer(AddCost.this,rp,AddCost.this,"add_cost",true).execute();
                }
            }
        });

        lib = new Jawnie_Lib(this);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Location is skipped only when both fine and coarse permission are missing; either one is
        // enough. Only a toast is shown and no permission request is made.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            Toast.makeText(this,"Allow location permission for this app for better services", Toast.LENGTH_SHORT).show();
            lat = "";
            lon = "";
        } else {

            // The callback runs later and only fills lat and lon when a cached fix exists.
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

        // One call asks for both lookup lists; the get_data branch of processFinish expects arrays
        // named schools and cost_categories in the reply.
        RequestParams rp = new RequestParams();

        rp.put("cost_categories","");
        rp.put("schools","");
        new Jawnie_Lib.AsyncAccessServer(AddCost.this, rp, this, "get_data", true).execute();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // 999 is the cost date picker dialog
        if (id == 999)
            return new DatePickerDialog(this, myDateListener, year, month, day);

        return null;
    }

    private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener()
    {
        // Formats the date as day/month/year with no zero padding, e.g. day 7 with picker month 0
        // gives "7/1/" followed by the year; the submit click sends this text as cost_date.
        @Override
        public void onDateSet(DatePicker picker,
                              int selectedYear, int selectedMonth, int selectedDay)
        {
            // month from the picker is zero-based
            txtCostDate.setText(selectedDay+"/"+(selectedMonth + 1)+"/"+selectedYear);
        }
    };

    /**
     * Runs after a successful add; selecting index 0 puts each spinner back on its blank
     * placeholder, so submitting again without choosing a school fails validation.
     */
    private void clear_controls(){

        txtCostDate.setText("");
        txtRemarks.setText("");
        txtAmount.setText("");
        spinSchool.setSelection(0);
        spinCategory.setSelection(0);
    }

    /**
     * Receives the raw server reply and the tag given to the request; the work is posted to the
     * main looper because it updates views and shows dialogs.
     */
    @Override
    public void processFinish(final String output, final String tag_res)
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable()
        {
            public void run() {

                try {

                    // The reply must be a JSON object with string fields status and message, or
                    // the catch below shows the parser's message; a status other than ERR or SUCC
                    // does nothing.
                    JSONObject obj = new JSONObject(output);

                    String status = obj.getString("status");
                    String msg = obj.getString("message");

                    if (tag_res == "add_cost") {

                        if (status.equals("ERR"))
                        {
                            lib.showDiag("Cost Addition Failed", msg);

                        } else if (status.equals("SUCC"))
                        {
                            Toast.makeText(AddCost.this,msg, Toast.LENGTH_SHORT).show();
                            clear_controls();
                        }
                    }

                    if (tag_res == "get_data") {

                        if (status.equals("ERR"))
                        {
                            lib.showDiag("School Addition Failed", msg);

                        } else if (status.equals("SUCC")) {

                            // Each list starts with an empty string so nothing is selected by
                            // default; school_ids is rebuilt each time so it stays aligned with
                            // the new school list.
                            final List<String> list = new ArrayList<>();
                            school_ids = new ArrayList<>();

                            list.add("");
                            JSONArray jarr = obj.getJSONArray("schools");
                            for (int i = 0; i < jarr.length(); i++){
                                JSONObject item = jarr.getJSONObject(i);

                                list.add(item.getString("school_name"));
                                school_ids.add(item.getString("schools_id"));
                            }

                            final ArrayAdapter<String> adapter = new ArrayAdapter<>(AddCost.this, R.layout.support_simple_spinner_dropdown_item, list);

                            spinSchool.setAdapter(adapter);

                            final List<String> list2 = new ArrayList<>();

                            list2.add("");
                            // Only category names are kept; no id list is built for categories.
                            JSONArray jarr2 = obj.getJSONArray("cost_categories");
                            for (int i = 0; i < jarr2.length(); i++){
                                JSONObject item = jarr2.getJSONObject(i);

                                list2.add(item.getString("category_name"));
                            }

                            final ArrayAdapter<String> adapter2 = new ArrayAdapter<>(AddCost.this, R.layout.support_simple_spinner_dropdown_item, list2);

                            spinCategory.setAdapter(adapter2);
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
