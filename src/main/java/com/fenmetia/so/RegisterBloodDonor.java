/*
 * Signs up a new user: the form fields, spinner choices and any last-known coordinates are sent to
 * the server under the "register" tag, and processFinish handles the reply. On success the
 * returned client_id and the entered name go into the "CYPHER_DATA" preferences that PlaceOrder
 * reads, TakePhoto opens with the id, and this screen finishes. Location is read once, either in
 * onCreate if permission is already held or in onRequestPermissionsResult once it is granted. lon
 * and lat keep whatever that lookup produced when the button is pressed. A dialog offers the
 * location settings when GPS is off, but registration does not wait on it.
 */
package com.fenmetia.so;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterBloodDonor extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {

    EditText txtEmail, txtName, txtPhone, txtCounty, txtPassword;
    Spinner spinFarmer, spinGender, spinCountry;
    Jawnie_Lib lib;

    String name, phone, country, farmer, county, gender, status, password, status_main;
    Button btnRegister;
    private FusedLocationProviderClient fusedLocationClient;

    /**
     * lon and lat start empty, so the request carries empty strings when no fix has arrived; email
     * is refilled from the form on each click.
     */
    String lon = "", lat = "", imei = "", email = "";

    /**
     * Request code for the permission prompt below, checked again in onRequestPermissionsResult.
     */
    int PERMISSION_ALL = 1;
    String[] PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_blood_donor);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        lib = new Jawnie_Lib(this);

        LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Only the GPS provider is checked. The Exit button has no listener, so it just closes the
        // dialog and the screen stays open.
        boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!enabled) {
            new AlertDialog.Builder(this)
                    .setTitle("You need to enable your GPS")
                    .setMessage("Please enable GPS to connect with clients and farmers around you")
                    .setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton("Exit", null)
                    .show();
        }


        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        //get location
        if (ActivityCompat.checkSelfPermission(RegisterBloodDonor.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(RegisterBloodDonor.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The prompt appears only when both location permissions are missing; with either one
            // granted, the last location is read straight away.
            Toast.makeText(this, "Allow permission to access location to connect with clients and farmers", Toast.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
        } else {
            // Passing the activity ties the listener to it, so it is removed when the activity
            // stops. A null location, such as when no fix is cached, leaves lat and lon empty.
            fusedLocationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (location != null) {
                        // Logic to handle location object

                        lat = String.valueOf(location.getLatitude());
                        lon = String.valueOf(location.getLongitude());


                    }
                }
            });
        }

        txtEmail = findViewById(R.id.txtEmailRegister);
        txtName = findViewById(R.id.txtNameRegistration);
        txtPhone = findViewById(R.id.txtPhoneRegistration);
        txtPassword = findViewById(R.id.txtPasswordRegistration);
        spinFarmer = findViewById(R.id.spinFarmer);
        spinCountry = findViewById(R.id.spinCountryRegistration);
        txtCounty = findViewById(R.id.txtCounty);
        spinGender = findViewById(R.id.spinGenderRegistration);
        btnRegister = findViewById(R.id.btnRegisterRegistration);

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Texts are not trimmed, so a field holding only spaces passes the empty checks
                // below. Spinner values are the selected items' strings.
                name = txtName.getText().toString();
                phone = txtPhone.getText().toString();
                country = spinCountry.getItemAtPosition(spinCountry.getSelectedItemPosition()).toString();
                county = txtCounty.getText().toString();
                gender = spinGender.getItemAtPosition(spinGender.getSelectedItemPosition()).toString();
                farmer = spinFarmer.getItemAtPosition(spinFarmer.getSelectedItemPosition()).toString();
                password = txtPassword.getText().toString();
                email = txtEmail.getText().toString();

                // Checks run in order and stop at the first empty field, so one error is marked
                // per click; for example, an empty name and phone flags only the name.
                if (name.equals("")){
                    txtName.setError("Provide your name");
                }else if (phone.equals("")){
                    txtPhone.setError("Provide a reachable phone number");
                }else if (password.equals("")){
                    txtPassword.setError("Provide a password");
                }else if (email.equals("")){
                    txtEmail.setError("Provide an Email");
                }

                else if (farmer.equals("") || gender.equals("") || county.equals("")){
                    // Spinner choices fail here only when the selected item's text is empty;
                    // county is a free-text field.
                    lib.showDiag("Error","Fill in all the details");
                }
                else {
                    RequestParams pars = new RequestParams();
                    // These keys are what the "register" request carries; lon and lat may be empty
                    // as noted above.
                    pars.put("full_name", name);
                    pars.put("phone", phone);
                    pars.put("gender", gender);
                    pars.put("farmer",farmer);
                    pars.put("lon", lon);
                    pars.put("lat", lat);
                    pars.put("country", country);
                    pars.put("county", county);
                    pars.put("email", email);
                    pars.put("status", status);
                    pars.put("password", password);


                    // The "register" tag routes the reply to the matching branch in processFinish.
                    Jawnie_Lib.AsyncAccessServer run = new Jawnie_Lib.AsyncAccessServer(RegisterBloodDonor.this, pars, RegisterBloodDonor.this, "register", true);
                    run.execute();
                }

            }
        });


    }


    /**
     * Runs the reply handling on the main looper so the dialog, toast and activity start happen on
     * the UI thread. Non-JSON text or a missing key raises JSONException, which is shown in a
     * dialog.
     */
    @Override
    public void processFinish(final String output, final String tag_res){
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                try {
                    JSONObject res = new JSONObject(output);

                    final String message, status;
                    status = res.getString("status");
                    message = res.getString("message");

                    if (tag_res == "register"){

                        if (status.equals("ERR")){
                            lib.showDiag("Registration Failed", message);
                        }else if (status.equals("SUCC")){
                            Toast.makeText(RegisterBloodDonor.this, "Registration successful", Toast.LENGTH_SHORT).show();
                            // If "client_id" is missing, the JSONException skips everything below,
                            // so nothing is saved and the screen stays open.
                            final String client_id;

                            //Store the client details
                            client_id = res.getString("client_id");
                            SharedPreferences prefs = RegisterBloodDonor.this.getSharedPreferences(
                                    "CYPHER_DATA", Context.MODE_PRIVATE);
                            final SharedPreferences.Editor editor = prefs.edit();
                            // These are the keys PlaceOrder reads; name is the value captured at
                            // the last click. commit writes synchronously, so the id is saved
                            // before the next screen starts.
                            editor.putString("client_id", client_id);
                            editor.putString("name",name);
                            editor.commit();

                            Intent intent = new Intent(RegisterBloodDonor.this, TakePhoto.class);
                            // The start goes through the Application context, which is not an
                            // activity, so FLAG_ACTIVITY_NEW_TASK is required.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("client_id", client_id);
                            RegisterBloodDonor.this.getApplication().startActivity(intent);
                            // Closing this screen keeps the back button from returning to the
                            // finished form.
                            finish();



                        }

                    }

                } catch (JSONException e) {
                    lib.showDiag("Json Error : ",e.getMessage().toString());
                    e.printStackTrace();
                }
            }
        });
    }



    /**
     * Returns false at the first permission not granted; for example, fine granted but coarse
     * denied gives false. A null context or array, or an empty list, skips the loop and returns
     * true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Once location is allowed, the location is fetched as onCreate does when it was allowed
        // already.
        if (requestCode == PERMISSION_ALL && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            // The grant state is read again with checkSelfPermission instead of from grantResults,
            // so either location permission is enough, matching onCreate.
            fusedLocationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (location != null) {
                        lat = String.valueOf(location.getLatitude());
                        lon = String.valueOf(location.getLongitude());
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 400 with RESULT_OK is handled: the account name under "authAccount"
        // fills the email field. Other results are ignored.
        if (requestCode == 400 && resultCode == RESULT_OK) {
            String _email = data.getStringExtra("authAccount");
            txtEmail.setText(_email);

        }
    }
}
