/*
 * Runs a six-page installation acceptance form. Next and Back move the shared step counter, and
 * load_step shows only the matching page. The fields are prefilled from the user's details and the
 * spinners from cached session JSON; a "get_data" server request sent at the end of onCreate
 * refreshes them through processFinish. Submitting checks every field and both signatures, saves
 * each signature as a PNG, inserts a PENDING row into the local installation_acceptance_form table
 * and starts SO_Sync_Service. A self-reposting handler keeps the offline row count current. The
 * shared mode field tells the single date dialog which text box to fill.
 */
package com.fenmetia.so;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AsyncResponse so that processFinish receives the reply of the
 * Jawnie_Lib.AsyncAccessServer request started at the end of onCreate, tagged with its request
 * name.
 */
public class SO_Installation_Acceptance_Form extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse
{
    int PLACE_PICKER_REQUEST = 1;
    Jawnie_Lib lib;
    CalendarView calStartDate;
    CalendarView calEndDate;
    /**
     * Current page number. It stays within 1..max_step only because load_step hides Back on page 1
     * and Next on the last page, and the click handlers do no bounds check.
     */
    int step;
    SignaturePad spCustomer;
    SignaturePad spInstaller;
    /**
     * Absolute path returned by save_image for the customer signature, or empty when no save has
     * happened or the save failed.
     */
    String customer_sign_file = "";
    String technician_sign_file = "";
    /**
     * Opened in onCreate, reopened by the periodic refresh runnable, and used by the submit
     * handler for the insert.
     */
    SQLiteDatabase db;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Request code passed with the fine location permission request from the location button.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_FINE_LOCATION = 124;
    /**
     * Written by each date field's focus and click listeners just before showDialog(999), then
     * read by myDateListener to pick the EditText that gets the chosen date.
     */
    String mode;
    private Calendar calendar;
    /**
     * Today's date, captured once in onCreate and used as the initial date of the date picker
     * dialog.
     */
    private int year, month, day;
    /**
     * Must equal the number of page layouts that hide_all and load_step handle (one to six); it
     * also drives the "n/6" label and the hiding of Next.
     */
    int max_step = 6;
    Handler handler;

    /**
     * Shows only the page for the given step and sets the nav buttons and counter label. A step
     * outside 1..6 leaves every page hidden, but the label still updates.
     */
    private void load_step(int step)
    {
        // hide all the layouts
        hide_all();

        // Hiding Back on the first page is what keeps step from dropping below 1.
        if(step == 1)
        {
            Button btnBack = findViewById(R.id.btnBack);
            btnBack.setVisibility(View.GONE);
        }
        else
        {
            Button btnBack = findViewById(R.id.btnBack);
            btnBack.setVisibility(View.VISIBLE);
        }

        // Hiding Next on the last page keeps step from going past max_step; submission happens
        // from a button on that page instead.
        if(step == max_step)
        {
            Button btnNext = findViewById(R.id.btnNext);
            btnNext.setVisibility(View.GONE);
        }
        else
        {
            Button btnNext = findViewById(R.id.btnNext);
            btnNext.setVisibility(View.VISIBLE);
        }

        if(step == 1)
        {
            LinearLayout layOne = findViewById(R.id.one);
            layOne.setVisibility(View.VISIBLE);
        }

        if(step == 2)
        {
            LinearLayout layTwo = findViewById(R.id.two);
            layTwo.setVisibility(View.VISIBLE);
        }

        if(step == 3)
        {
            LinearLayout layThree = findViewById(R.id.three);
            layThree.setVisibility(View.VISIBLE);
        }

        if(step == 4)
        {
            LinearLayout layFour = findViewById(R.id.four);
            layFour.setVisibility(View.VISIBLE);
        }

        if(step == 5)
        {
            LinearLayout layFive = findViewById(R.id.five);
            layFive.setVisibility(View.VISIBLE);
        }

        if(step == 6)
        {
            LinearLayout laySix = findViewById(R.id.six);
            laySix.setVisibility(View.VISIBLE);
        }

        // For example, step 3 shows "3/6".
        TextView lblSteps = findViewById(R.id.lblSteps);
        lblSteps.setText(step+"/"+max_step);
    }


    /**
     * Must run before a page is shown so that exactly one page stays visible. It hides all six
     * page layouts whatever is currently showing.
     */
    private void hide_all()
    {
        LinearLayout one = findViewById(R.id.one);
        one.setVisibility(View.GONE);

        LinearLayout two = findViewById(R.id.two);
        two.setVisibility(View.GONE);

        LinearLayout three = findViewById(R.id.three);
        three.setVisibility(View.GONE);

        LinearLayout four = findViewById(R.id.four);
        four.setVisibility(View.GONE);

        LinearLayout five = findViewById(R.id.five);
        five.setVisibility(View.GONE);

        LinearLayout six = findViewById(R.id.six);
        six.setVisibility(View.GONE);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_so__installation__acceptance__form);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // lib provides session storage, user details, dialogs, the form table SQL and the server
        // request class used throughout this activity.
        lib = new Jawnie_Lib(this);

        // Shows page 1 and sets the counter to match before any click listener exists, so the
        // first Next click moves to page 2.
        load_step(1);
        step = 1;

        Button btnNext = findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // No bound check here; the button is hidden on the last page.
                step++;
                load_step(step);
            }
        });

        Button btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                step--;
                load_step(step);
            }
        });

        // Captured once, so the date dialog always opens on the day the activity was created, not
        // on a previously picked date.
        calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);

        TextView lblOfflineData = findViewById(R.id.lblOfflineData);
        lblOfflineData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the offline count label starts the sync service by hand, the same
                // service that submit starts.
                Intent in = new Intent(SO_Installation_Acceptance_Form.this,SO_Sync_Service.class);
                startService(in);
            }
        });

        final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );

        // Only prompts the user. onCreate carries on whether or not GPS is turned on, and the same
        // prompt appears again when locating.
        if (!manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) )
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setTitle("Permission Necessary");
            builder.setMessage("You need to enable location to proceed");
            builder.setPositiveButton("Enable Location", new DialogInterface.OnClickListener() {
                @TargetApi(16)
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                    }
                });
            AlertDialog alert = builder.create();
            alert.show();
        }


        // Cached city and service lists, stored as JSON arrays by an earlier get_data reply, fill
        // the spinners at once, before the server answers.
        String cities = lib.getSession("cities");
        load_spinner(cities, findViewById(R.id.spinCity));

        String services = lib.getSession("services");
        load_spinner(services, findViewById(R.id.spinPackage));

        EditText txtInstallationDate = findViewById(R.id.txtInstallationDate);
        // Both a focus listener and a click listener open the picker. The first tap on an
        // unfocused EditText only gives it focus, and later taps while it is focused only fire the
        // click.
        txtInstallationDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(hasFocus)
                {
                    mode = "installation_date";
                    // showDialog(999) reaches onCreateDialog, which builds the DatePickerDialog
                    // that all four date fields share.
                    showDialog(999);
                }
            }
        });

        txtInstallationDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                mode = "installation_date";
                showDialog(999);
            }
        });


        EditText txtAcceptDate = findViewById(R.id.txtAcceptDate);
        txtAcceptDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(hasFocus)
                {
                    mode = "accept_date";
                    showDialog(999);
                }
            }
        });

        txtAcceptDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                mode = "accept_date";
                showDialog(999);
            }
        });

        EditText txtCustomerAcceptDate = findViewById(R.id.txtCustomerAcceptDate);
        txtCustomerAcceptDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(hasFocus)
                {
                    // The mode key customer_sign routes the picked date into
                    // txtCustomerAcceptDate, the customer's acceptance date.
                    mode = "customer_sign";
                    showDialog(999);
                }
            }
        });

        txtCustomerAcceptDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                mode = "customer_sign";
                showDialog(999);
            }
        });

        EditText txtTechnicianAcceptDate = findViewById(R.id.txtTechnicianAcceptDate);
        txtTechnicianAcceptDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(hasFocus)
                {
                    // The mode key technician_sign routes the picked date into
                    // txtTechnicianAcceptDate.
                    mode = "technician_sign";
                    showDialog(999);
                }
            }
        });

        txtTechnicianAcceptDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                mode = "technician_sign";
                showDialog(999);
            }
        });

        Button btnSelectLocation = findViewById(R.id.btnSelectLocation);
        btnSelectLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Creates the fused location client on each tap; the field stays null until the
                // first tap.
                fusedLocationClient = LocationServices.getFusedLocationProviderClient(SO_Installation_Acceptance_Form.this);
                // Only when neither fine nor coarse location is granted does this ask for fine
                // location and end the click. The location lookup happens on a later tap once
                // permission is in place.
                if (ActivityCompat.checkSelfPermission(SO_Installation_Acceptance_Form.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(SO_Installation_Acceptance_Form.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                {
                    Toast.makeText(SO_Installation_Acceptance_Form.this,"Allow location permission for this app for better services",Toast.LENGTH_SHORT).show();

                    ActivityCompat.requestPermissions(SO_Installation_Acceptance_Form.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            MY_PERMISSIONS_REQUEST_READ_FINE_LOCATION);

                    return;

                }

                final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );

                // The GPS prompt is shown, but the lookup below still runs, so it may return a
                // stale or null last-known location.
                if (!manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) )
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SO_Installation_Acceptance_Form.this);
                    builder.setCancelable(true);
                    builder.setTitle("Permission Necessary");
                    builder.setMessage("You need to enable location to proceed");
                    builder.setPositiveButton("Enable Location", new DialogInterface.OnClickListener() {
                        @TargetApi(16)
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }

                Toast.makeText(SO_Installation_Acceptance_Form.this,"Locating you..",Toast.LENGTH_SHORT).show();
                // getLastLocation returns the cached fix without requesting a new one. The
                // listener is scoped to this activity, so it is dropped if the activity stops
                // first.
                fusedLocationClient.getLastLocation()
                        .addOnSuccessListener(SO_Installation_Acceptance_Form.this, new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location)
                            {
                                // Got last known location. In some rare situations this can be null.
                                if (location != null)
                                {
                                    // Logic to handle location object
                                    double latitude = location.getLatitude();
                                    // Coordinates go in as plain decimal strings from
                                    // String.valueOf, e.g. 6.5244 and 3.3792. Submit validation
                                    // only checks that they are not empty.
                                    double longitude = location.getLongitude();
                                    String lat = String.valueOf(latitude);
                                    String lon = String.valueOf(longitude);
                                    EditText txtLat = findViewById(R.id.txtLat);
                                    txtLat.setText(lat);

                                    EditText txtLon = findViewById(R.id.txtLon);
                                    txtLon.setText(lon);

                                    // Clears any "You have to fill in this" error that a failed
                                    // submit left on the coordinate fields.
                                    txtLat.setError(null);
                                    txtLon.setError(null);

                                }
                                else
                                {
                                // A null last location leaves both coordinate fields as they were.
                                Toast.makeText(SO_Installation_Acceptance_Form.this,"Failed to get your location. Try enabling location in the settings",Toast.LENGTH_SHORT).show();
                                }
                            }
                        });


            }
        });

        // Runtime permission checks exist only from API 23. Below that, storage permissions are
        // granted at install time.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            boolean isPermissionDenied = false;
            List<Integer> permissionCheckList = new ArrayList<>();
            // getPermissionList builds a new list on each call, so this loop rebuilds it every
            // iteration. It always holds the same two storage permissions.
            for(int i=0;i<getPermissionList().size();i++)
            {
                permissionCheckList.add(ContextCompat.checkSelfPermission(this,getPermissionList().get(i)));
            }

            // request the storage permissions if any of them is still denied
            for(int i=0 ; i<permissionCheckList.size(); i++)
            {
                if( PackageManager.PERMISSION_DENIED == permissionCheckList.get(i))
                {
                    isPermissionDenied = true;
                    break;
                }
            }

            if(isPermissionDenied)
            {
                // If even one storage permission is denied, both are requested together with
                // request code 101. They are needed because save_image writes the signature PNGs
                // to external storage.
                String[] permissionList = getPermissionList().toArray(new String[getPermissionList().size()]);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    requestPermissions(permissionList, 101);
                }
            }
        }

       // Signature pads read at submit time for emptiness and bitmaps, and cleared by the clear
       // buttons and clear_fields.
       spCustomer = findViewById(R.id.spCustomer);
       spInstaller = findViewById(R.id.spInstaller);

        EditText txtCustomerName = findViewById(R.id.txtCustomerName);
        // Prefills the customer block from the logged-in user's details. clear_fields blanks these
        // after a successful submit and they are not filled in again.
        txtCustomerName.setText(lib.get_user_dets("name"));

        EditText txtCustomerTel = findViewById(R.id.txtCustomerTel);
        txtCustomerTel.setText(lib.get_user_dets("mobile"));

        EditText txtCustomerAddress = findViewById(R.id.txtCustomerAddress);
        txtCustomerAddress.setText(lib.get_user_dets("address"));

        EditText txtCustomerIndexNo = findViewById(R.id.txtCustomerIndexNo);
        txtCustomerIndexNo.setText(lib.get_user_dets("user_index"));





        try
        {
            // Opens or creates the private database "so" and runs lib.create_form_db each time, so
            // the form table exists before the count query.
            db=this.openOrCreateDatabase("so", MODE_PRIVATE, null);
            db.execSQL(lib.create_form_db());
            // The offline count is found by loading every row of the form table and reading
            // getCount.
            Cursor offline = db.rawQuery("SELECT * from installation_acceptance_form",null);
            TextView lblOfflineNo = findViewById(R.id.lblOfflineData);
            lblOfflineNo.setText("Sync Data ("+ offline.getCount()+")");
            offline.close();
        }
        catch (Exception e)
        {
            // Any failure here, including a failed table creation, only shows a dialog; the label
            // keeps its layout text.
            lib.showDiag("Oops!",e.getMessage().toString());
        }


        // Created on the main thread in onCreate, so the posted runnable runs on the UI thread and
        // can update the label directly.
        handler = new Handler();
        // The first refresh runs 5 seconds after creation; the runnable then schedules itself
        // again.
        handler.postDelayed(new Runnable() {

            @Override
            public void run()
            {
                // Unlike the setup in onCreate, this block has no try/catch, so the statement from
                // lib.create_form_db and the query must succeed on every run, including when the
                // table already exists.
                db=openOrCreateDatabase("so", MODE_PRIVATE, null);
                db.execSQL(lib.create_form_db());
                Cursor offline = db.rawQuery("SELECT * from installation_acceptance_form",null);
                TextView lblOfflineNo = findViewById(R.id.lblOfflineData);
                lblOfflineNo.setText("Sync Data ("+ offline.getCount()+")");
                offline.close();

                // The runnable reposts itself, so the offline count is refreshed every 5 seconds
                // until onDestroy removes it, and picks up rows added by submit or changed elsewhere.
                handler.postDelayed(this, 5000);
            }
        }, 5000);


        Button btnClearCustomerSignature = findViewById(R.id.btnClearCustomerSignature);
        btnClearCustomerSignature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Clearing the pad makes isEmpty true again, so submit will demand a new customer
                // signature.
                spCustomer.clear();
            }
        });

        Button btnClearInstallerSignature = findViewById(R.id.btnClearInstallerSignature);
        btnClearInstallerSignature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                spInstaller.clear();
            }
        });

        Button btnSubmitForm = findViewById(R.id.btnSubmitForm);
        btnSubmitForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Checked before the values are read, because getSelectedItem().toString() below
                // would throw when a spinner has no adapter or no items, for example after
                // load_spinner hit bad JSON.
                if(((Spinner) findViewById(R.id.spinCity)).getSelectedItem() == null || ((Spinner) findViewById(R.id.spinPackage)).getSelectedItem() == null)
                {
                    show_error();
                    return;
                }

                // Values are read from every page at once, since hidden pages keep their views and
                // text.
                String customer_name = ((EditText) findViewById(R.id.txtCustomerName)).getText().toString();
                String customer_tel = ((EditText) findViewById(R.id.txtCustomerTel)).getText().toString();
                String customer_address = ((EditText) findViewById(R.id.txtCustomerAddress)).getText().toString();
                String city = ((Spinner) findViewById(R.id.spinCity)).getSelectedItem().toString();
                String customer_index_no = ((EditText) findViewById(R.id.txtCustomerIndexNo)).getText().toString();
                String customer_package = ((Spinner) findViewById(R.id.spinPackage)).getSelectedItem().toString();
                String device_serial_no = ((EditText) findViewById(R.id.txtDeviceSerial)).getText().toString();
                String device_model = ((EditText) findViewById(R.id.txtDeviceModel)).getText().toString();
                String customer_speed = ((EditText) findViewById(R.id.txtCustomerSpeed)).getText().toString();
                String device_mac = ((EditText) findViewById(R.id.txtDeviceMac)).getText().toString();
                String installation_date = ((EditText) findViewById(R.id.txtInstallationDate)).getText().toString();
                String sector_connected = ((EditText) findViewById(R.id.txtSectorConnected)).getText().toString();
                String gps_lat = ((EditText) findViewById(R.id.txtLat)).getText().toString();
                String gps_lon = ((EditText) findViewById(R.id.txtLon)).getText().toString();
                String acceptance_installation_date = ((EditText) findViewById(R.id.txtAcceptDate)).getText().toString();
                String accept_customer_name = ((EditText) findViewById(R.id.txtCustomerAcceptName)).getText().toString();
                String accept_customer_date = ((EditText) findViewById(R.id.txtCustomerAcceptDate)).getText().toString();
                String accept_installer_name = ((EditText) findViewById(R.id.txtTechnicianAcceptName)).getText().toString();
                String accept_installer_date = ((EditText) findViewById(R.id.txtTechnicianAcceptDate)).getText().toString();

                // Each radio set maps to a fixed string. A group allows one checked button, so at
                // most one of these assignments applies; unchecked groups leave "" and are
                // rejected below.
                String checklist_completed = "";
                if(((RadioButton) findViewById(R.id.rdYes)).isChecked())
                {
                    checklist_completed = "YES";
                }

                if(((RadioButton) findViewById(R.id.rdNo)).isChecked())
                {
                    checklist_completed = "NO";
                }

                String type_of_visit = "";
                if(((RadioButton) findViewById(R.id.rdNewInstallation)).isChecked())
                {
                    type_of_visit = "NEW INSTALLATION";
                }

                if(((RadioButton) findViewById(R.id.rdRevisit)).isChecked())
                {
                    type_of_visit = "REVISIT";
                }

                String system_type = "";
                if(((RadioButton) findViewById(R.id.rdSband)).isChecked())
                {
                    system_type = "Sband";
                }

                if(((RadioButton) findViewById(R.id.rdCband)).isChecked())
                {
                    system_type = "Cband";
                }

                if(((RadioButton) findViewById(R.id.rdCalix)).isChecked())
                {
                    system_type = "Calix";
                }

                // Checks run in page order and stop at the first empty field. The error mark may
                // sit on a page that is not showing, so show_error's general dialog is the only
                // thing the user sees at once.
                if(customer_name.equals(""))
                {
                    ((EditText) findViewById(R.id.txtCustomerName)).setError("You have to fill in this");
                    show_error();
                    return;
                }

                if(customer_index_no.equals(""))
                {
                    ((EditText) findViewById(R.id.txtCustomerIndexNo)).setError("You have to fill in this");
                    show_error();
                    return;
                }

                if(customer_tel.equals(""))
                {
                    ((EditText) findViewById(R.id.txtCustomerTel)).setError("You have to fill in this");
                    show_error();
                    return;
                }

                if(customer_address.equals(""))
                {
                    ((EditText) findViewById(R.id.txtCustomerAddress)).setError("You have to fill in this");
                    show_error();
                    return;
                }

                // Picking the blank first entry that load_spinner adds gives "" here, and
                // submission stops.
                if(city.equals(""))
                {
                    show_error();
                    return;
                }

                if(customer_package.equals(""))
                {
                    show_error();
                    return;
                }

                // -1 means no button in the group is checked.
                if(((RadioGroup) findViewById(R.id.rdGroupVisitation)).getCheckedRadioButtonId() == -1)
                {
                    show_error();
                    return;
                }

                if(device_serial_no.equals(""))
                {
                    ((EditText) findViewById(R.id.txtDeviceSerial)).setError("You have to fill in this");
                    show_error();
                    return;
                }

                if(device_model.equals(""))
                {
                    ((EditText) findViewById(R.id.txtDeviceModel)).setError("You have to fill in this");
                    show_error();
                    return;
                }

                if(customer_speed.equals(""))
                {
                    ((EditText) findViewById(R.id.txtCustomerSpeed)).setError("You have to fill in this");
                    show_error();
                    return;
                }

                if(device_mac.equals(""))
                {
                    ((EditText) findViewById(R.id.txtDeviceMac)).setError("You have to fill in this");
                    show_error();
                    return;
                }

                if(((RadioGroup) findViewById(R.id.rdGroupSystemType)).getCheckedRadioButtonId() == -1)
                {
                    show_error();
                    return;
                }

                if(installation_date.equals(""))
                {
                    ((EditText) findViewById(R.id.txtInstallationDate)).setError("You have to fill in this");
                    show_error();
                    return;
                }

                if(sector_connected.equals(""))
                {
                    ((EditText) findViewById(R.id.txtSectorConnected)).setError("You have to fill in this");
                    show_error();
                    return;
                }

                if(gps_lat.equals(""))
                {
                    ((EditText) findViewById(R.id.txtLat)).setError("You have to fill in this");
                    show_error();
                    return;
                }

                if(gps_lon.equals(""))
                {
                    ((EditText) findViewById(R.id.txtLon)).setError("You have to fill in this");
                    show_error();
                    return;
                }

                if(((RadioGroup) findViewById(R.id.rdGroupChecklist)).getCheckedRadioButtonId() == -1)
                {
                    show_error();
                    return;
                }

                if(acceptance_installation_date.equals(""))
                {
                    ((EditText) findViewById(R.id.txtAcceptDate)).setError("You have to fill in this");
                    show_error();
                    return;
                }

                if(accept_customer_name.equals(""))
                {
                    ((EditText) findViewById(R.id.txtCustomerAcceptName)).setError("You have to fill in this");
                    show_error();
                    return;
                }

                if(accept_customer_date.equals(""))
                {
                    ((EditText) findViewById(R.id.txtCustomerAcceptDate)).setError("You have to fill in this");
                    show_error();
                    return;
                }

                if(accept_installer_name.equals(""))
                {
                    ((EditText) findViewById(R.id.txtTechnicianAcceptName)).setError("You have to fill in this");
                    show_error();
                    return;
                }

                if(accept_installer_date.equals(""))
                {
                    ((EditText) findViewById(R.id.txtTechnicianAcceptDate)).setError("You have to fill in this");
                    show_error();
                    return;
                }

                // Signatures are checked last, after every text field and group, and get their own
                // dialogs instead of show_error.
                if(spCustomer.isEmpty())
                {
                    lib.showDiag("Oops!","The customer has to sign");
                    return;
                }

                if(spInstaller.isEmpty())
                {
                    lib.showDiag("Oops!","The technician has to sign");
                    return;
                }

                // save_image returns "" on failure, and the insert still goes ahead with an empty
                // path for that signature.
                customer_sign_file = save_image(spCustomer.getSignatureBitmap(),"CUST");
                technician_sign_file = save_image(spInstaller.getSignatureBitmap(),"TECH");


                // Only the time of day, e.g. 14:05:09, goes into the datetime column; no calendar
                // date is stored with it.
                Date currentTime = Calendar.getInstance().getTime();
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
                String curr_time = timeFormat.format(currentTime);

                try
                {
                    // 23 placeholders, the literal 'PENDING' for status, then 2 more, so 25 bound
                    // values. The array order must follow the column list, with
                    // accept_installer_name and type_of_visit after status. Bound arguments keep
                    // quotes in user text from breaking the statement.
                    db.execSQL("insert into installation_acceptance_form(" +
                            "customer_name, " +
                            "customer_tel, " +
                            "customer_address, " +
                            "city, " +
                            "customer_index_no, " +
                            "customer_package, " +
                            "device_serial_no," +
                            "device_model, " +
                            "customer_speed, " +
                            "device_mac, " +
                            "system_type, " +
                            "installation_date, " +
                            "sector_connected, " +
                            "lat, " +
                            "lon," +
                            "checklist, " +
                            "acceptance_date, " +
                            "accept_customer_name, " +
                            "customer_signature, " +
                            "accept_customer_date," +
                            "installer_signature, " +
                            "accept_installer_date, " +
                            "datetime, " +
                            "status, " +
                            "accept_installer_name, " +
                            "type_of_visit) " +
                            "values(" +
                            "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
                            "'PENDING'," +
                            "?, ?) ",
                            new Object[]{
                                    customer_name,
                                    customer_tel,
                                    customer_address,
                                    city,
                                    customer_index_no,
                                    customer_package,
                                    device_serial_no,
                                    device_model,
                                    customer_speed,
                                    device_mac,
                                    system_type,
                                    installation_date,
                                    sector_connected,
                                    gps_lat,
                                    gps_lon,
                                    checklist_completed,
                                    acceptance_installation_date,
                                    accept_customer_name,
                                    customer_sign_file,
                                    accept_customer_date,
                                    technician_sign_file,
                                    accept_installer_date,
                                    curr_time,
                                    accept_installer_name,
                                    type_of_visit}
                    );

                    // The fields are cleared only after a successful insert; if the insert throws,
                    // the catch shows the message and the user's input stays for another try.
                    lib.showDiag("Success","Form has been submitted");
                    clear_fields();
                }
                catch (Exception e)
                {
                    lib.showDiag("Oops!",e.getMessage());
                }


                RequestParams params = new RequestParams();
                params.put("user_index",lib.get_user_dets("user_index"));
                params.put("customer_name",customer_name);
                params.put("customer_tel",customer_tel);
                params.put("customer_address",customer_address);
                params.put("city",city);
                params.put("customer_index_no",customer_index_no);
                params.put("customer_package",customer_package);
                params.put("device_serial_no",device_serial_no);
                params.put("device_model",device_model);
                params.put("speed_customer_gets",customer_speed);
                params.put("device_mac",device_mac);
                params.put("system_type",system_type);
                params.put("installation_date",installation_date);
                params.put("sector_connected",sector_connected);
                params.put("gps_lat",gps_lat);
                params.put("gps_lon",gps_lon);
                params.put("checklist_completed",checklist_completed);
                params.put("acceptance_installation_date",acceptance_installation_date);
                params.put("accept_customer_name",accept_customer_name);
                params.put("accept_customer_date",accept_customer_date);
                params.put("accept_installer_name",accept_installer_name);
                params.put("accept_installer_date",accept_installer_date);
                params.put("customer_signature",customer_sign_file);
                params.put("installer_signature",technician_sign_file);

                if(!customer_sign_file.equals(""))
                {
                    try
                    {
                        params.put("customer_signature",new File(customer_sign_file));
                    }
                    catch (FileNotFoundException e)
                    {
                        e.printStackTrace();
                    }
                }

                if(!technician_sign_file.equals(""))
                {
                    try
                    {
                        params.put("installer_signature",new File(technician_sign_file));
                    }
                    catch (FileNotFoundException e)
                    {
                        e.printStackTrace();
                    }
                }

                // The sync service is started after every submit that gets past validation,
                // whether the insert succeeded or not.
                Intent in = new Intent(SO_Installation_Acceptance_Form.this,SO_Sync_Service.class);
                startService(in);

            }
        });

        // Asks the server for city and service lists under the request name get_data;
        // processFinish caches the reply and reloads the spinners.
        RequestParams params = new RequestParams();
        params.put("city","");
        params.put("services","");
        new Jawnie_Lib.AsyncAccessServer(this, params, this,"get_data",false).execute();

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops the self-reposting count refresh; otherwise it keeps firing after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    private void show_error()
    {
        lib.showDiag("Oops!","You need to fill in all the fields.");
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // One id, 999, serves all four date fields; the mode field, set just before showDialog,
        // decides where the chosen date goes.
        if (id == 999)
        {
            return new DatePickerDialog(this, myDateListener, year, month, day);
        }

        // Any other id gets no dialog.
        return null;
    }

    /**
     * Resets the text fields and both signature pads, and sets both spinners to index 0, the blank
     * entry load_spinner puts first. The radio groups keep their checked buttons.
     */
    private void clear_fields()
    {
        ((EditText) findViewById(R.id.txtCustomerName)).setText("");
        ((EditText) findViewById(R.id.txtCustomerTel)).setText("");
        ((EditText) findViewById(R.id.txtCustomerAddress)).setText("");
        ((Spinner) findViewById(R.id.spinCity)).setSelection( 0);
        ((EditText) findViewById(R.id.txtCustomerIndexNo)).setText("");
        ((Spinner) findViewById(R.id.spinPackage)).setSelection( 0);
        ((EditText) findViewById(R.id.txtDeviceSerial)).setText("");
        ((EditText) findViewById(R.id.txtDeviceModel)).setText("");
        ((EditText) findViewById(R.id.txtCustomerSpeed)).setText("");
        ((EditText) findViewById(R.id.txtDeviceMac)).setText("");
        ((EditText) findViewById(R.id.txtInstallationDate)).setText("");
        ((EditText) findViewById(R.id.txtSectorConnected)).setText("");
        ((EditText) findViewById(R.id.txtLat)).setText("");
        ((EditText) findViewById(R.id.txtLon)).setText("");
        ((EditText) findViewById(R.id.txtAcceptDate)).setText("");
        ((EditText) findViewById(R.id.txtCustomerAcceptName)).setText("");
        ((EditText) findViewById(R.id.txtCustomerAcceptDate)).setText("");
        ((EditText) findViewById(R.id.txtTechnicianAcceptName)).setText("");
        ((EditText) findViewById(R.id.txtTechnicianAcceptDate)).setText("");

        spInstaller.clear();
        spCustomer.clear();
    }

    /**
     * Doubles each single quote for use inside an SQL string literal, e.g. it's becomes it''s;
     * null passes through as null.
     */
    private static String escape(String a) {
        return a != null ? a.replaceAll("'", "''") : null;
    }

    /**
     * Writes day/month/year without zero padding, adding 1 to the zero-based month, so day 5 with
     * month index 2 gives text starting "5/3/".
     */
    private DatePickerDialog.OnDateSetListener myDateListener = new
                                                                        DatePickerDialog.OnDateSetListener()
    {
        // the callback received when the user "sets" the date in the dialog
        @Override
        public void onDateSet(DatePicker picker, int selectedYear, int selectedMonth, int selectedDay)
        {
            // Each branch fills the field tied to one mode key and clears the validation error on
            // it. A mode that matches no branch drops the picked date.
            if (mode == "installation_date")
            {
                final EditText txtInstallationDate = findViewById(R.id.txtInstallationDate);
                txtInstallationDate.setText(selectedDay+"/"+(selectedMonth+1)+"/"+selectedYear);
                txtInstallationDate.setError(null);
            }

            if (mode == "accept_date")
            {
                final EditText txtAcceptDate = findViewById(R.id.txtAcceptDate);
                txtAcceptDate.setText(selectedDay+"/"+(selectedMonth+1)+"/"+selectedYear);
                txtAcceptDate.setError(null);
            }

            if (mode == "customer_sign")
            {
                final EditText txtCustomerAcceptDate = findViewById(R.id.txtCustomerAcceptDate);
                txtCustomerAcceptDate.setText(selectedDay+"/"+(selectedMonth+1)+"/"+selectedYear);
                txtCustomerAcceptDate.setError(null);
            }

            if (mode == "technician_sign")
            {
                final EditText txtTechnicianAcceptDate = findViewById(R.id.txtTechnicianAcceptDate);
                txtTechnicianAcceptDate.setText(selectedDay+"/"+(selectedMonth+1)+"/"+selectedYear);
                txtTechnicianAcceptDate.setError(null);
            }
        }
    };

    /**
     * The two storage permissions that onCreate checks and requests, needed for the signature
     * files save_image writes.
     */
    private List<String> getPermissionList()
    {
        List<String> stringList = new ArrayList<>();
        stringList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        stringList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return  stringList;
    }


    /**
     * Writes the bitmap as a PNG in the external storage root and also adds it to the MediaStore
     * images. Returns the file's absolute path, or "" with an error dialog if any step throws.
     */
    public String save_image(Bitmap bit,String ui_token)
    {
        Date dateCreate = new Date(0);
        String fileName="";
        SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
        // The name is the current time in milliseconds followed by the token, so a customer
        // signature becomes something like 123456789CUST.png, and the two signatures get different
        // names even when saved in the same millisecond.
        fileName = System.currentTimeMillis()+ui_token;
        String file_path = "";
        try
        {
            String path=Environment.getExternalStorageDirectory().toString();
            OutputStream fOutputStream=null;
            File file=new File(path,fileName+".png");

            fOutputStream=new FileOutputStream(file);
            // PNG is lossless, so Bitmap.compress ignores the quality value 85.
            bit.compress(Bitmap.CompressFormat.PNG,85,fOutputStream);
            fOutputStream.flush();
            fOutputStream.close();
            // Adds the image to the device's MediaStore images, which also stores a copy through
            // the content resolver; the returned path still points to the file written above.
            MediaStore.Images.Media.insertImage(getContentResolver(),file.getAbsolutePath(),file.getName(),file.getName());

            // Set only after every step has succeeded, so any exception leaves the "" default as
            // the return value.
            file_path = file.getAbsolutePath();

        }
        catch (Exception e)
        {
            e.printStackTrace();
            lib.showDiag("Oops",e.getMessage());
        }

        return file_path;
    }


    /**
     * Expects a JSON array of objects, each with a "name" string, e.g. [{"name":"Lagos"}] gives
     * entries "" and "Lagos". Bad JSON or a missing name leaves the spinner's current adapter in
     * place.
     */
    private void load_spinner(String items_json, Spinner spinner)
    {
        try
        {
            JSONArray array = new JSONArray(items_json);
            List<String> names = new ArrayList<>();
            // The blank first entry is the default selection, so the user must pick a real item or
            // submit validation fails.
            names.add("");
            for(int i=0 ; i<array.length(); i++)
            {
                JSONObject item = array.getJSONObject(i);
                names.add(item.getString("name"));

            }
            ArrayAdapter<String> adapter = new ArrayAdapter(this, R.layout.support_simple_spinner_dropdown_item,names);
            spinner.setAdapter(adapter);

        }

        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Receives the server reply text and the request name. The work is posted to the main looper
     * because the call may arrive off the UI thread, while dialogs, views and spinners must be
     * touched on it.
     */
    @Override
    public void processFinish(final String output,final String res)
    {
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Every reply is first shown as a raw dialog, before it is parsed.
                lib.showDiag("VERBOSE",output);

                try
                {
                    // The reply must be a JSON object with string status and message keys; if
                    // either is missing, a JSONException leads to the error dialog below.
                    JSONObject object = new JSONObject(output);
                    String status = object.getString("status");
                    String message = object.getString("message");
                    // Replies tagged installation_acceptance_form only show the server message;
                    // ERR and SUCC pick the dialog title and any other status shows nothing.
                    if(res.equals("installation_acceptance_form"))
                    {
                        if(status.equals("ERR"))
                        {
                            lib.showDiag("Oops!",message);
                        }

                        else if(status.equals("SUCC"))
                        {
                            lib.showDiag("Completed",message);
                        }
                    }

                    if(res == "get_data")
                    {
                        if(status.equals("ERR"))
                        {
                            lib.showDiag("School Addition Failed",message);
                        }

                        else if(status.equals("SUCC"))
                        {
                            List<String> dvs = new ArrayList<>();
                            dvs.add("");

                            // The lists are cached in the session so the next onCreate can fill
                            // the spinners before the server answers.
                            lib.setSession("cities",object.getString("city"));
                            lib.setSession("services",object.getString("services"));

                            // Reloading sets a new adapter on each spinner, so a selection made
                            // before the reply arrives goes back to the blank first entry.
                            load_spinner(object.getString("city"), findViewById(R.id.spinCity));
                            load_spinner(object.getString("services"), findViewById(R.id.spinPackage));

                        }
                    }
                }
                catch (JSONException e)
                {
                    // Shows the parse error text; the raw reply was already displayed above.
                    lib.showDiag("Json Erssror : ",e.getMessage().toString());
                    e.printStackTrace();
                }

            }
        });
    }
}
