/*
 * Fragment form of the support ticket screen: it asks the server for ticket categories, lets the
 * user pick one and describe a problem, and submits both as a new ticket. onCreateView inflates
 * the layout, keeps it in the view field, starts the "get_data" request and wires two buttons, one
 * to submit and one to open SO_Ticket_Status for the user's tickets. processFinish receives server
 * replies, moves to the main thread, drops them if the fragment is no longer attached, and then
 * either fills the spinner or reports the submit result. Only the category and the description are
 * taken from the form; the rest comes from stored user details.
 */
package com.fenmetia.so;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SO_Submit_Ticket_Fragment extends Fragment implements Jawnie_Lib.AsyncAccessServer.AsyncResponse{
    /**
     * Inflated root, kept so the click handlers and processFinish can find views after
     * onCreateView returns; it stays null until onCreateView runs.
     */
    View view;
    /**
     * Created in onCreateView and replaced on each valid submit; used for user details and
     * dialogs.
     */
    Jawnie_Lib lib;

    public SO_Submit_Ticket_Fragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        view = inflater.inflate(R.layout.fragment_so__submit__ticket, container, false);
        RequestParams params = new RequestParams();
        lib = new Jawnie_Lib(getContext());
        String ticket_categories = "";
        // Only an empty ticket_categories value is sent; the reply's ticket_categories array fills
        // the spinner.
        params.put("ticket_categories",ticket_categories);
        String mode = lib.get_user_dets("mode");
        if(mode.equals("")){

        }else{

        }

        // Asks for the category list under the "get_data" tag that processFinish checks.
        new Jawnie_Lib.AsyncAccessServer(SO_Submit_Ticket_Fragment.this, params  ,getActivity() ,"get_data", true).execute();

        Button submit = view.findViewById(R.id.btnSubmitTicket);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click parameter named view hides the field, so the root is reached through
                // SO_Submit_Ticket_Fragment.this.view.
                Spinner spinServiceDescription = SO_Submit_Ticket_Fragment.this.view.findViewById(R.id.spinServiceDescription);
                // No item is selected until categories arrive, so this stops toString from running
                // on null.
                if (spinServiceDescription.getSelectedItem() == null) {
                    lib.showDiag("Oops!", "Fill in all the fields");
                    return;
                }
                String ticket_reason = spinServiceDescription.getSelectedItem().toString();

                TextInputEditText txtProblemDescription = SO_Submit_Ticket_Fragment.this.view.findViewById(R.id.txtProblemDescription);
                String problem_description = txtProblemDescription.getText().toString();

                String user_index = lib.get_user_dets("user_index");

                // Only the category and the description must be non-empty; any text, even a single
                // space, passes.
                if(!ticket_reason.equals("") && !problem_description.equals("")){
                    RequestParams params = new RequestParams();
                    lib = new Jawnie_Lib(getContext());
                    params.put("service_description",ticket_reason);
                    params.put("problem_description",problem_description);
                    params.put("user_index",user_index);
                    params.put("status","PENDING");
                    // mode comes from stored user details; the request goes out under the
                    // "new_ticket" tag.
                    params.put("mode",lib.get_user_dets("mode"));

                    new Jawnie_Lib.AsyncAccessServer(SO_Submit_Ticket_Fragment.this, params  ,getActivity() ,"new_ticket", false).execute();
                    Toast.makeText(getContext(), "Submitting your ticket", Toast.LENGTH_SHORT).show();
                    }
                else {
                    lib.showDiag("Oops!" ,   "Fill in all the fields");
                }
            }
        });

        Button tickstat = view.findViewById(R.id.btnTicketStatus);
        tickstat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(),SO_Ticket_Status.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The "tickets" mode makes SO_Ticket_Status title the screen as support tickets
                // and read its list under the tickets key.
                intent.putExtra("mode", "tickets");
                startActivity(intent);
            }
        });

        return  view;
    }
    /**
     * Replies are posted to the main looper because handling them touches views and shows dialogs.
     */
    @Override
    public void processFinish(final String output, final String tag_res) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Returns when the fragment is detached, so neither getContext nor the views are
                // used after it has left its activity.
                if (getActivity() == null) return;
                try {
                    JSONObject dets = new JSONObject(output);

                    String status = dets.getString("status");
                    String message = dets.getString("message");

                    // A submit reply with a status other than ERR or SUCC is ignored.
                    if (tag_res == "new_ticket") {
                        if (status.equals("ERR")) {
                            lib.showDiag("Oops!", message);
                        } else if (status.equals("SUCC")){

                            lib.showDiag("Success" , message);

                            // Success resets the category to the first item and clears the
                            // description, ready for another ticket.
                            Spinner spinServiceDescription = view.findViewById(R.id.spinServiceDescription);
                            spinServiceDescription.setSelection(0);
                            TextInputEditText txtProblemDesc = view.findViewById(R.id.txtProblemDescription);
                            txtProblemDesc.setText("");
                        }
                    }

                    if (tag_res == "get_data") {

                        if (status.equals("ERR")) {
                            lib.showDiag("School Addition Failed", message);
                        } else if (status.equals("SUCC")) {

                            ArrayList<String> spinContent = new ArrayList<>();
                            // Each element must be an object with a name; a missing key sends the
                            // whole reply to the JSONException handler and leaves the spinner
                            // unchanged.
                            JSONArray jArrayTicketCat = dets.getJSONArray("ticket_categories");
                            for (int i = 0; i < jArrayTicketCat.length(); i++) {
                                String cat_name = jArrayTicketCat.getJSONObject(i).getString("name");
                                spinContent.add(cat_name);
                            }
                            ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                                    R.layout.support_simple_spinner_dropdown_item, spinContent);
                            Spinner spinner = view.findViewById(R.id.spinServiceDescription);

                            spinner.setAdapter(adapter);
                        }
                    }

                }catch (JSONException ex){
                    // Parse errors appear as a dialog and are also printed to the log.
                    lib.showDiag("Json Error : ", ex.getMessage().toString());
                    ex.printStackTrace();
                }
            }
        });
    }
}
