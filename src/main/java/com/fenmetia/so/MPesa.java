/*
 * Lets a signed-in client confirm a payment by sending a phone number and confirmation code to the
 * server. onCreate loads the client id and stored phone from the CYPHER_DATA preferences and wires
 * the button. Each tap validates the fields, disables the button and sends a confirm_payment
 * request. processFinish handles the reply on the main thread, reports the result in a dialog and,
 * on success, stores the returned balance and clears the inputs.
 */
package com.fenmetia.so;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class MPesa extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {

    Button btnTopup;
    Jawnie_Lib lib;
    EditText txtPhone, txtConfirmation;
    TextView lblMpesa;

    String client_id;
    String client_name;
    String phone;
    String phone_no;
    String confirmation;

    @Override
    public boolean onSupportNavigateUp(){
        finish();
        return true;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topup_account);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SharedPreferences prefs = getApplication().getSharedPreferences("CYPHER_DATA", getApplication().MODE_PRIVATE);
        // client_id falls back to NONE and phone falls back to an empty string when they are not
        // stored. The phone is only shown in the label text.
        client_id = prefs.getString("client_id", "NONE");
        client_name = prefs.getString("client_name", "");
        phone = prefs.getString("phone", "");

        lblMpesa = findViewById(R.id.txtMpesaLabel);



        lib = new Jawnie_Lib(MPesa.this);
        txtPhone = findViewById(R.id.txtPhoneTopup);
        txtConfirmation = findViewById(R.id.txtConfirmationTopup);
        btnTopup = findViewById(R.id.btnTopupTopup);

        btnTopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phone_no = txtPhone.getText().toString().trim();
                confirmation = txtConfirmation.getText().toString().trim();

                // Both values are trimmed first, so input made only of spaces counts as empty and
                // no request is sent.
                if (phone_no.equals("") || confirmation.equals("")) {
                    lib.showDiag("Error", "Enter Phone & Confirmation Code");
                } else {
                    // Disabled so that further taps cannot send more requests while one is
                    // pending. processFinish enables it again on an ERR or SUCC reply. A reply
                    // that fails to parse or has another status leaves it disabled.
                    btnTopup.setEnabled(false);

                    RequestParams requestParams = new RequestParams();
                    requestParams.put("client", client_id);
                    requestParams.put("phone", phone_no);
                    requestParams.put("confirmation", confirmation);

                    // The request is tagged confirm_payment, and its reply arrives in
                    // processFinish with that tag.
                    Jawnie_Lib.AsyncAccessServer asyncAuth = new Jawnie_Lib.AsyncAccessServer(MPesa.this, requestParams, MPesa.this, "confirm_payment", true);
                    asyncAuth.execute();
                }

            }
        });

        lblMpesa.setText("Payments received from "+phone+" will be posted to your account directly");
    }

    @Override
    public void processFinish(final String output, final String tag_res) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                String status;
                String message;
                try {
                    JSONObject jsonObj = new JSONObject(output);
                    status = jsonObj.getString("status");
                    message = jsonObj.getString("message");
                    if (tag_res == "confirm_payment") {
                            if (status.equals("ERR")) {
                                lib.showDiag("Payment Failed", message);
                                btnTopup.setEnabled(true);
                            } else if (status.equals("SUCC")) {
                                // The success dialog appears before balance is read. A reply
                                // without balance therefore shows this dialog and then the Json
                                // Error dialog, with the fields still filled and the button still
                                // disabled.
                                lib.showDiag("Payment Successful", message);
                                // Saving the balance
                                SharedPreferences.Editor editor = getApplication()
                                        .getSharedPreferences("CYPHER_DATA", getApplication().MODE_PRIVATE).edit();

                                editor.putString("balance", jsonObj.getString("balance"));
                                txtConfirmation.setText("");
                                txtPhone.setText("");

                                // commit writes the new balance synchronously on the main thread.
                                editor.commit();
                                btnTopup.setEnabled(true);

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
