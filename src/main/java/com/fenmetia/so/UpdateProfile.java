/*
 * Lets a signed-in user edit the profile kept in the CYPHER_DATA preferences and send it to the
 * server. onCreate loads the stored values into text fields and spinner selections. The button
 * handler reads them back into the activity's fields, checks the required text, and posts them
 * with the tag "update_profile". The reply arrives in processFinish, which switches to the main
 * thread and parses the JSON. On "SUCC" it writes the edited fields back to preferences, opens
 * Dashboard and closes this screen. The string fields are shared state: the values read on the
 * last submit are the ones saved on success.
 */
package com.fenmetia.so;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateProfile extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse{
    EditText txtName,txtEmail, txtPhone, txtPassword;
    /**
     * These fields hold the profile between load, submit and save. lon and lat keep their empty
     * initial values here, so the update always sends them as empty strings.
     */
    String client_id, name,blood_group,country,phone,locality,password,status,email,gender,lon="",lat="";
    Spinner spinGender, spinBloodGroup, spinCountry, spinLocality, spinStatus;
    Button btnUpdateProfile,btnRegister;
    /**
     * major_status copies status on each submit and is the value saved under "status" when the
     * update succeeds.
     */
    String imei="",major_status;
    Jawnie_Lib lib;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_profile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        lib = new Jawnie_Lib(this);

        //Retrieve the stored profile from shared preferences
        SharedPreferences cypher_data = getSharedPreferences("CYPHER_DATA", MODE_PRIVATE);
        SharedPreferences.Editor editor = cypher_data.edit();
        // Each missing key falls back to "NONE". client_id is sent unchanged in the update, so a
        // missing id goes to the server as the text "NONE".
        client_id = cypher_data.getString("client_id", "NONE");
        name = cypher_data.getString("name", "NONE");
        blood_group = cypher_data.getString("blood_group", "NONE");
        country = cypher_data.getString("country", "NONE");
        phone = cypher_data.getString("phone", "NONE");
        locality = cypher_data.getString("locality", "NONE");
        // The password is not kept on the device, so the field starts empty and the user types it.
        password = "";
        email = cypher_data.getString("email", "NONE");
        status=cypher_data.getString("status","NONE");
        gender=cypher_data.getString("gender","NONE");


        txtName = findViewById(R.id.txtNameRegistration);
        txtPhone = findViewById(R.id.txtPhoneRegistration);
        txtPassword = findViewById(R.id.txtPasswordRegistration);
        txtEmail = findViewById(R.id.txtEmailRegister);
        spinCountry = findViewById(R.id.spinCountryRegistration);
        spinLocality = findViewById(R.id.spinLocalityRegistration);
        spinGender = findViewById(R.id.spinGenderRegistration);

        spinBloodGroup = findViewById(R.id.spinBloodGroupRegistration);
        spinStatus = findViewById(R.id.spinStatus);

        //populate spinners

        ArrayAdapter<String> myAdap = (ArrayAdapter<String>) spinBloodGroup.getAdapter(); //cast to an ArrayAdapter
        int spinnerPositionBloodGroup = myAdap.getPosition(blood_group);
        spinBloodGroup.setSelection(spinnerPositionBloodGroup);

        //From User Profile
        myAdap = (ArrayAdapter<String>) spinCountry.getAdapter(); //cast to an ArrayAdapter
        int spinnerPositionCountry = myAdap.getPosition(country);
        spinCountry.setSelection(spinnerPositionCountry);

        //From User Profile
        myAdap = (ArrayAdapter<String>) spinLocality.getAdapter(); //cast to an ArrayAdapter
        int spinnerPositionLocality = myAdap.getPosition(locality);
        spinLocality.setSelection(spinnerPositionLocality);

//From User Profile
        myAdap = (ArrayAdapter<String>) spinGender.getAdapter(); //cast to an ArrayAdapter
        int spinnerPositionGender= myAdap.getPosition(gender);
        spinGender.setSelection(spinnerPositionGender);

//From User Profile
        myAdap = (ArrayAdapter<String>) spinStatus.getAdapter(); //cast to an ArrayAdapter
        int spinnerPositionStatus=myAdap.getPosition(status);
        spinStatus.setSelection(spinnerPositionStatus);

        // The field starts empty, and the validation below rejects an empty password, so every
        // update needs the password typed again.
        txtPassword.setText(password);
        txtEmail.setText(email);
        btnUpdateProfile = findViewById(R.id.btnUpdateProfile);

        txtName.setText(name);
        txtPhone.setText(phone);


        btnUpdateProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every input is read at click time into the shared fields, replacing the values
                // loaded in onCreate. Spinner values are taken as the text of the selected
                // position.
                name = txtName.getText().toString();
                phone = txtPhone.getText().toString();
                country = spinCountry.getItemAtPosition(spinCountry.getSelectedItemPosition()).toString();
                locality = spinLocality.getItemAtPosition(spinLocality.getSelectedItemPosition()).toString();
                gender = spinGender.getItemAtPosition(spinGender.getSelectedItemPosition()).toString();
                blood_group = spinBloodGroup.getItemAtPosition(spinBloodGroup.getSelectedItemPosition()).toString();
                password = txtPassword.getText().toString();
                email = txtEmail.getText().toString();
                status=spinStatus.getItemAtPosition(spinStatus.getSelectedItemPosition()).toString();
                major_status=status;

                //Form Validation
                if (name.equals("")) {
                    txtName.setError("Provide your name");
                } else if (phone.equals("")) {
                    txtPhone.setError("Provide a reachable phone number");
                } else if (password.equals("")) {
                    txtPassword.setError("Provide a password");
                } else if (email.equals("")) {
                    txtEmail.setError("Provide an Email");
                } else {
                    // These form keys are what the server reads. The password is sent as typed,
                    // and client_id is sent as loaded from preferences.
                    RequestParams params = new RequestParams();
                    params.put("name", name);
                    params.put("phone", phone);
                    params.put("gender", gender);
                    params.put("blood_group", blood_group);
                    params.put("lon", lon);
                    params.put("lat", lat);
                    params.put("country", country);
                    params.put("locality", locality);
                    params.put("email", email);
                    params.put("status", status);
                    params.put("password", password);
                    params.put("client_id", client_id);
                    // The tag "update_profile" is handed back as tag_res, which is how
                    // processFinish recognises this reply. The activity itself serves as the
                    // callback.
                    Jawnie_Lib.AsyncAccessServer updateRequest = new Jawnie_Lib.AsyncAccessServer(UpdateProfile.this, params, UpdateProfile.this, "update_profile", true);
                    updateRequest.execute();
                }
            }
        });
    }

    @Override
    public void processFinish(final String output, final String tag_res) {
        // Posting to the main looper lets the reply show dialogs and toasts and start an activity,
        // whichever thread delivered it.
        Handler m_handler = new Handler(Looper.getMainLooper());
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The reply must be a JSON object with string "status" and "message" values.
                    // Malformed text or a missing key throws JSONException and ends in the error
                    // dialog below.
                    JSONObject result_body = new JSONObject(output);
                    String status1 = result_body.getString("status");
                    String message = result_body.getString("message");
                    // Only this tag is handled. A status other than "ERR" or "SUCC" leaves the
                    // screen unchanged without any message.
                    if (tag_res=="update_profile") {
                        if (status1.equals("ERR")) {
                            lib.showDiag("Update Failed", message);
                        } else if (status1.equals("SUCC")) {
                            Toast.makeText(UpdateProfile.this,"Profile Updated",Toast.LENGTH_SHORT).show();
                            // Edited values are persisted only on success, but not the password,
                            // and commit() writes synchronously before the screen is left.
                            SharedPreferences cypher_data = getSharedPreferences("CYPHER_DATA", MODE_PRIVATE);
                            SharedPreferences.Editor editor = cypher_data.edit();
                            editor.putString("name", name);
                            editor.putString("blood_group", blood_group);
                            editor.putString("phone", phone);
                            editor.putString("country", country);
                            editor.putString("locality", locality);
                            // This saves major_status, the status captured on the same submit.
                            editor.putString("status", major_status);
                            editor.putString("gender", gender);
                            editor.remove("password");
                            editor.putString("email", email);
                            editor.commit();
                            Intent i = new Intent(UpdateProfile.this, Dashboard.class);
                            // Starting an activity from the application context rather than the
                            // activity requires FLAG_ACTIVITY_NEW_TASK, or Android throws when
                            // starting it.
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getApplicationContext().startActivity(i);
                            // Closes the form once the profile is saved, which removes it from the
                            // back stack.
                            finish();
                        }
                    }
                } catch (JSONException e) {
                    // Shows the parse error text and logs the stack trace. Nothing is saved to
                    // preferences on this path.
                    lib.showDiag("Json Error : ", e.getMessage().toString());
                    e.printStackTrace();
                }
            }
        });
    }
}
