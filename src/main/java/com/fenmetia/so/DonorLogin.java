/*
 * Signs a client in or asks for a password reset by sending the text of the phone or email field
 * to the server. Each button first checks its fields for empty text and marks the empty field with
 * an error instead of sending. Requests go out through AsyncAccessServer tagged login or
 * reset_password. processFinish moves to the main thread, reads status and message, and branches
 * on the tag; reset results and login errors appear in dialogs.
 */
package com.fenmetia.so;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen. On success it stores client_id, name, phone and photo under CYPHER_DATA, the keys
 * Dashboard reads, and then opens MyHome.
 */
public class DonorLogin extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {

    Button btnRegisterLogin, btnReset, btnLogin;
    EditText txtPhone, txtPassword;
    /**
     * Hold the field text read at the last button press; they are reread on every click.
     */
    String phone, password;
    Jawnie_Lib lib;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donor_login);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // Needed in processFinish for the result and error dialogs, so it is set before any
        // request can be sent.
        lib = new Jawnie_Lib(this);

        /*
         * Initialize the text fields with ids
         * */

        txtPhone = findViewById(R.id.txtPhoneLogin);
        txtPassword = findViewById(R.id.txtPasswordLogin);

        btnRegisterLogin = findViewById(R.id.btnRegisterLogin);
        btnRegisterLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DonorLogin.this, RegisterBloodDonor.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        btnReset = findViewById(R.id.btnResetLogin);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                phone = txtPhone.getText().toString();

                // Reset needs only this field, and its text is sent under the email key whether it
                // holds a phone number or an email.
                if (phone.equals("")) {
                    txtPhone.setError("Enter your Phone or Email");

                } else {
                    RequestParams params = new RequestParams();
                    params.put("email", phone);


                    // Tagged reset_password so processFinish shows the server's message in a
                    // Response or Reset Failed dialog.
                    new Jawnie_Lib.AsyncAccessServer(DonorLogin.this, params, DonorLogin.this, "reset_password", true).execute();
                }


            }
        });


        btnLogin = findViewById(R.id.btnLoginLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                phone = txtPhone.getText().toString();
                password = txtPassword.getText().toString();

                // The phone field is checked first, so when both are empty only that field is
                // marked.
                if (phone.equals("")) {
                    txtPhone.setError("Enter your Email");
                } else if (password.equals("")) {
                    txtPassword.setError("Enter your password");

                } else {

                    RequestParams params = new RequestParams();
                    params.put("email", phone);
                    params.put("password", password);

                    // Tagged login; a SUCC reply must also carry client_name, client_id, phone and
                    // photo, or getString throws and the error dialog below is shown instead.
                    new Jawnie_Lib.AsyncAccessServer(DonorLogin.this, params, DonorLogin.this, "login", true).execute();

                }


            }
        });


    }

    @Override
    public void processFinish(final String output, final String tag_res) {

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Code here will run in UI thread
                try {
                    // Every reply needs status and message fields, otherwise the JSONException
                    // handler below reports it.
                    JSONObject obj = new JSONObject(output);
                    String status = obj.getString("status");
                    String message = obj.getString("message");


                    if (tag_res == "login") {

                        if (status.equals("ERR")) {
                            //Status error

                            lib.showDiag("Login Failed", message);

                        } else if (status.equals("SUCC")) {

                            if (status.equals("SUCC")) {
                                //Status succeeded
                                Toast.makeText(DonorLogin.this, message, Toast.LENGTH_SHORT).show();

                                String client_name = obj.getString("client_name");
                                String client_id = obj.getString("client_id");


                                final SharedPreferences setting = getSharedPreferences("CYPHER_DATA", MODE_PRIVATE);
                                final SharedPreferences.Editor editor = setting.edit();
                                editor.putString("client_id", client_id);
                                editor.putString("name", client_name);
                                editor.putString("phone", obj.getString("phone"));
                                editor.putString("photo", obj.getString("photo"));
                                // commit writes synchronously, so the stored id and name are in
                                // place before the next screen opens and reads them.
                                editor.commit();


                                Intent intent = new Intent(getApplication(), MyHome.class);

                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // Started from the application context, which needs the NEW_TASK
                                // flag set above; finish() then removes the login screen so Back
                                // does not return to it.
                                getApplication().startActivity(intent);
                                finish();
                            }
                        }

                    }

                    if (tag_res == "reset_password") {

                        if (status.equals("ERR")) {
                            //Status error

                            lib.showDiag("Reset Failed", message);


                        } else if (status.equals("SUCC")) {
                            lib.showDiag("Response", message);


                        }


                    }

                } catch (JSONException e) {
                    // Unlike the dashboard, a malformed reply here is shown to the user in a
                    // dialog with the parser's message.
                    lib.showDiag("Json Edrror : ", e.getMessage().toString());
                    e.printStackTrace();
                }
            }
        });

    }
}
