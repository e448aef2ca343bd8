/*
 * Shows a support ticket form, fills its category spinner from a server reply and sends the
 * completed form back to the server as a new ticket. onCreate asks for categories under the
 * "get_data" tag and wires the spinner and the submit button. processFinish receives each server
 * reply, moves to the main thread, parses the JSON and acts on the tag the request was sent with.
 * The submit button is disabled while a "new_ticket" request is pending and enabled again when its
 * reply arrives or when validation fails.
 */
package com.fenmetia.so;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SO_Submit_Ticket extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {
    /**
     * Built in onCreate and rebuilt before each valid submit; it supplies stored user details and
     * shows dialogs, so processFinish depends on onCreate having set it.
     */
    Jawnie_Lib lib;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_so__submit__ticket);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The category request carries only an empty ticket_categories value; the reply answers
        // with a ticket_categories array that processFinish reads.
        RequestParams params = new RequestParams();
        lib = new Jawnie_Lib(this);
        String ticket_categories = "";
        params.put("ticket_categories",ticket_categories);

            Spinner spin = findViewById(R.id.spinServiceDescription);
            // Choosing a category copies its text into the subject field, so the subject follows
            // the spinner unless the user edits it afterwards.
            spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                @Override
                public void onItemSelected(AdapterView<?> parent,
                                           View view, int pos, long id) {
                    EditText txt = findViewById(R.id.txtSubject);
                    txt.setText(parent.getItemAtPosition(pos).toString());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

        String mode = lib.get_user_dets("mode");

        if(mode.equals("")){

        }else{

        }
        EditText txtName = findViewById(R.id.txtName);
        // The name starts as the stored user name; a successful submit clears it in processFinish.
        txtName.setText(lib.get_user_dets("name"));
        // Requests the category list; processFinish matches the reply by the "get_data" tag.
        new Jawnie_Lib.AsyncAccessServer(SO_Submit_Ticket.this, params  ,this ,"get_data" ,true).execute();

        Button submit = findViewById(R.id.btnSubmitTicket);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is disabled first so a second tap cannot send a duplicate ticket
                // while this one is pending; every early exit below enables it again.
                Button submit = findViewById(R.id.btnSubmitTicket);
                submit.setEnabled(false);
                Spinner spinServiceDescription = findViewById(R.id.spinServiceDescription);
                // There is no selection before the categories load or when the list is empty, so
                // this guard keeps toString from running on null.
                if (spinServiceDescription.getSelectedItem() == null) {
                    lib.showDiag("Oops!", "Fill in all the fields");
                    submit.setEnabled(true);
                    return;
                }
                String service_description = spinServiceDescription.getSelectedItem().toString();

                TextInputEditText txtProblemDescription = findViewById(R.id.txtProblemDescription);
                String problem_description = txtProblemDescription.getText().toString();

                EditText txtName = findViewById(R.id.txtName);
                String name = txtName.getText().toString();

                EditText txtEmail = findViewById(R.id.txtEmail);
                String email = txtEmail.getText().toString();

                EditText txtSubject = findViewById(R.id.txtSubject);
                String subject = txtSubject.getText().toString();

                // Read before validation and sent even when empty; only the five form fields are
                // checked.
                String user_index = lib.get_user_dets("user_index");

                // All five fields must be non-empty, but whitespace counts as filled, so a subject
                // of a single space passes.
                if(!service_description.equals("") && !problem_description.equals("") &&!name.equals("") && !email.equals("") && !subject.equals("")){
                    RequestParams params = new RequestParams();
                    lib = new Jawnie_Lib(SO_Submit_Ticket.this);
                    params.put("service_description",service_description);
                    params.put("problem_description",problem_description);
                    params.put("user_index",user_index);
                    // Every new ticket starts as PENDING; the outcome comes from the server's
                    // reply.
                    params.put("status","PENDING");
                    params.put("name",name);
                    params.put("email",email);
                    params.put("subject",subject);
                    // fb_id, mode and mobile come from stored user details rather than from the
                    // form.
                    params.put("fb_id",lib.get_user_dets("fb_id"));
                    params.put("mode",lib.get_user_dets("mode"));

                    params.put("mobile",lib.get_user_dets("mobile"));
                    // Sent under the "new_ticket" tag; the button stays disabled until
                    // processFinish handles that reply.
                    new Jawnie_Lib.AsyncAccessServer(SO_Submit_Ticket.this, params  ,SO_Submit_Ticket.this ,"new_ticket" ,true).execute();
                    Toast.makeText(SO_Submit_Ticket.this, "Submitting your ticket", Toast.LENGTH_SHORT).show();
                    }
                else {
                    lib.showDiag("Oops!" ,   "Fill in all the fields");
                    submit.setEnabled(true);
                }
            }
        });
    }

    /**
     * Handles both server replies. The work is posted to the main looper because it touches views
     * and shows dialogs, so it can be called from any thread. Both tags need status and message
     * keys; malformed output or a missing key ends in the JSONException handler.
     */
    @Override
    public void processFinish(final String output, final String tag_res) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject dets = new JSONObject(output);

                    String status = dets.getString("status");
                    String message = dets.getString("message");

                    // Any reply to the submit enables the button again, whatever its status; a
                    // status other than ERR or SUCC shows nothing.
                    if (tag_res == "new_ticket") {
                        Button submit = findViewById(R.id.btnSubmitTicket);
                        submit.setEnabled(true);

                        if (status.equals("ERR")) {
                            lib.showDiag("Oops!", message);
                        } else if (status.equals("SUCC")){

                            lib.showDiag("Success" , message);

                            // On success the form resets to the first category and clears every
                            // text field, including the name that onCreate filled in.
                            Spinner spinTicketReason = findViewById(R.id.spinServiceDescription);
                            spinTicketReason.setSelection(0);
                            TextInputEditText txtProblemDesc = findViewById(R.id.txtProblemDescription);
                            txtProblemDesc.setText("");
                            EditText txtEmail = findViewById(R.id.txtEmail);
                            txtEmail.setText("");
                            EditText txtSubject = findViewById(R.id.txtSubject);
                            txtSubject.setText("");
                            EditText txtName = findViewById(R.id.txtName);
                            txtName.setText("");
                        }
                    }

                    // A SUCC reply must hold a ticket_categories array of objects that each have a
                    // name; the names fill the spinner in the server's order.
                    if (tag_res == "get_data") {

                        if (status.equals("ERR")) {
                            lib.showDiag("School Addition Failed", message);
                        } else if (status.equals("SUCC")) {

                            ArrayList<String> spinContent = new ArrayList<>();
                            JSONArray jArrayTicketCat = dets.getJSONArray("ticket_categories");
                            for (int i = 0; i < jArrayTicketCat.length(); i++) {
                                String cat_name = jArrayTicketCat.getJSONObject(i).getString("name");
                                spinContent.add(cat_name);
                            }
                            // A new adapter replaces any earlier list each time a get_data reply
                            // arrives.
                            ArrayAdapter<String> adapter = new ArrayAdapter<>(SO_Submit_Ticket.this,
                                    R.layout.support_simple_spinner_dropdown_item, spinContent);
                            Spinner spinner = findViewById(R.id.spinServiceDescription);

                            spinner.setAdapter(adapter);
                        }
                    }

                }catch (JSONException ex){
                    // Parse errors are shown to the user in a dialog and also printed to the log.
                    lib.showDiag("Json Error : ", ex.getMessage().toString());
                    ex.printStackTrace();
                }
            }
        });
    }
}
