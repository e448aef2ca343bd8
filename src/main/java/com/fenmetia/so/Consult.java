/*
 * Lists the signed-in user's support tickets and lets them open new ones. onCreate sends two
 * requests: get_data for the ticket categories and get_my_tickets for the user's tickets. Both
 * replies come back through processFinish, which handles each by its tag. The categories are kept
 * as JSON text and parsed again each time new_ticket builds its dialog. A successful add_ticket
 * starts a fresh get_my_tickets so the list picks up the new ticket, and tapping a ticket opens
 * TicketChat with its id.
 */
package com.fenmetia.so;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Consult extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {
    Jawnie_Lib lib;
    ListView lstTickets;
    /**
     * Empty until a successful get_data reply stores the ticket_categories array here as JSON
     * text.
     */
    String categories="";
    Button btnAddTicket;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consult);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        lib=new Jawnie_Lib(this);
        lstTickets=findViewById(R.id.lstTickets);
        btnAddTicket=findViewById(R.id.btnAddTicket);
        // The button and the floating action button open the same new-ticket dialog.
        btnAddTicket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new_ticket();
            }
        });
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new_ticket();
            }
        });
        RequestParams arg=new RequestParams();
        // The reply to this request carries the ticket_categories array that processFinish reads.
        arg.put("ticket_categories",1);
        new Jawnie_Lib.AsyncAccessServer(this,arg,this,"get_data",true).execute();
        // The two requests run at the same time, so their replies can arrive in either order.
        // processFinish tells them apart by tag.
        arg.put("client",lib.get_user_id());
        new Jawnie_Lib.AsyncAccessServer(this,arg,this,"get_my_tickets",true).execute();
    }
    /**
     * Builds and shows the new-ticket dialog. OK sends add_ticket only when the title is not
     * blank, and the reply is handled in processFinish.
     */
    public void new_ticket(){
        AlertDialog.Builder alert_details=new AlertDialog.Builder(Consult.this);
        LayoutInflater li=LayoutInflater.from(Consult.this);
        View ticket_details_view=li.inflate(R.layout.add_ticket_popup,null,false);
        final EditText txtTitle=ticket_details_view.findViewById(R.id.txtTitle);
        final Spinner spinCategory=ticket_details_view.findViewById(R.id.spinCategory);
        final EditText txtDescription=ticket_details_view.findViewById(R.id.txtDescription);
        ArrayList<String> category_names=new ArrayList<>();
        // The blank first entry makes the default selection an empty category.
        category_names.add("");
        try {
            // categories stays "" until the get_data response arrives. Parsing "" throws, and then
            // no spinner adapter is set, so OK sends a blank category, as the blank entry does.
            JSONArray category_array = new JSONArray(categories);
            for (int i =0;i<category_array.length();i++){
                JSONObject category_data=category_array.getJSONObject(i);
                category_names.add(category_data.getString("category_name"));
            }
            spinCategory.setAdapter(new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, category_names));
        }
        catch (JSONException e){
            e.printStackTrace();
        }
        alert_details.setView(ticket_details_view);
        alert_details.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String title=txtTitle.getText().toString();
                // With no adapter set, getSelectedItem is null and the category is sent as an
                // empty string.
                String category=spinCategory.getSelectedItem()==null?"":spinCategory.getItemAtPosition(spinCategory.getSelectedItemPosition()).toString();
                String description=txtDescription.getText().toString();
                // A title that is empty or only whitespace sends nothing.
                if(!title.trim().equals("")){
                    RequestParams arg=new RequestParams();
                    arg.put("client",lib.get_user_id());
                    arg.put("description",description);
                    arg.put("category",category);
                    arg.put("title",title);
                    // Each new ticket is sent as unseen and PENDING.
                    arg.put("seen","NO");
                    arg.put("status","PENDING");
                    new Jawnie_Lib.AsyncAccessServer(Consult.this,arg,Consult.this,"add_ticket",false).execute();
                    dialog.dismiss();
                }
            }
        });
        alert_details.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                dialog.cancel();
            }
        });
        alert_details.show();
    }
    @Override
    public void processFinish(String output, String tag_res) {
        // The whole reply is handled on the main looper, because the branches below touch views
        // and show dialogs and toasts.
        Handler handler=new Handler(Looper.getMainLooper());
        handler.post(new Runnable(){
        public void run(){
            try {
                JSONObject output_data=new JSONObject(output);
                String status=output_data.getString("status");
                String message=output_data.getString("message");
                // Each tag has its own branch, and a reply matches at most one of them.
                if(tag_res=="add_ticket"){
                    if(status.equals("ERR")){
                        lib.showDiag("Failed",message);
                    }
                    else if(status.equals("SUCC")){
                        // The list is fetched again so it includes the ticket just created.
                        Toast.makeText(Consult.this,"Ticket has been created",Toast.LENGTH_SHORT).show();
                        RequestParams arg=new RequestParams();
                        arg.put("client",lib.get_user_id());
                        new Jawnie_Lib.AsyncAccessServer(Consult.this,arg,Consult.this,"get_my_tickets",true).execute();
                    }

                }
                if(tag_res=="get_data"){
                    if(status.equals("ERR")){
                        lib.showDiag("School Addition Failed",message);
                    }
                    else if(status.equals("SUCC")){
                        JSONArray t_data_arr=output_data.getJSONArray("ticket_categories");
                        // Stored as text and parsed again in new_ticket. Until this runs, the
                        // dialog shows only the blank category.
                        categories=t_data_arr.toString();
                    }

                }
                if(tag_res=="get_my_tickets"){
                    // Only SUCC is handled here; an ERR reply for the ticket list shows nothing.
                    if(status.equals("SUCC")){
                        final ArrayList<String> tickets_id = new ArrayList<>();
                        final ArrayList<String> time_created = new ArrayList<>();
                        final ArrayList<String> last_message = new ArrayList<>();
                        final ArrayList<String> last_message_time = new ArrayList<>();
                        final ArrayList<String> status_a = new ArrayList<>();
                        final ArrayList<String> ticket_status = new ArrayList<>();
                        final ArrayList<String> timestamp = new ArrayList<>();
                        final ArrayList<String> title = new ArrayList<>();
                        final ArrayList<String> seen = new ArrayList<>();
                        final ArrayList<String> last_seen = new ArrayList<>();
                        final ArrayList<String> open = new ArrayList<>();
                        JSONArray tickets = output_data.getJSONArray("data");
                        // The create-a-ticket prompt is hidden once there is at least one ticket.
                        // With zero tickets it keeps its current visibility.
                        if(tickets.length()>0){
                            LinearLayout lnCreateNewTicket=findViewById(R.id.lnCreateNewTicket);
                            lnCreateNewTicket.setVisibility(View.GONE);
                        }
                        for (int i =0;i<tickets.length();i++){
                            JSONObject ticket_data=tickets.getJSONObject(i);

                            // Some keys fill more than one list: seen fills time_created, seen and
                            // last_seen; description fills both message lists; timestamp fills
                            // status_a and timestamp. Every list gains one entry per ticket, so
                            // the indexes stay aligned.
                            title.add(ticket_data.getString("title"));
                            tickets_id.add(ticket_data.getString("tickets_id"));
                            time_created.add(ticket_data.getString("seen"));
                            last_message.add(ticket_data.getString("description"));
                            last_message_time.add(ticket_data.getString("description"));
                            status_a.add(ticket_data.getString("timestamp"));
                            ticket_status.add(ticket_data.getString("status_"));
                            timestamp.add(ticket_data.getString("timestamp"));
                            seen.add(ticket_data.getString("seen"));
                            last_seen.add(ticket_data.getString("seen"));
                            open.add(ticket_data.getString("open"));

                        }
                        // InboxAdapter takes these lists by position, so the argument order
                        // decides which value each row shows where.
                        InboxAdapter my_adapter=new InboxAdapter(Consult.this, title, last_message,last_message_time, ticket_status,time_created,tickets_id,timestamp,seen,last_seen,open);
                        lstTickets.setAdapter(my_adapter);
                        lstTickets.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                Intent intent=new Intent(Consult.this,TicketChat.class);
                                // The clicked position indexes tickets_id, which matches because
                                // the rows follow the JSON order.
                                intent.putExtra("ticket_id",tickets_id.get(position));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        });
                    }
                }

            } catch (JSONException e) {
                // Shows the parser's message whenever any reply is not the expected JSON shape.
                lib.showDiag("Jsosn Error : ",e.getMessage().toString());
                e.printStackTrace();
            }
        }});
    }
}
