/*
 * Shows the current user's support conversations and lets them open one or file a new ticket.
 * onCreate requests the user's chats under the tag "get_my_chats". Each reply that reaches
 * processFinish is moved onto the main thread and handled by its tag: it rebuilds the list, stores
 * the ticket categories, or refreshes the list after a ticket is added. new_ticket builds a form
 * dialog whose category choices come from the stored categories text. Tapping a row opens NewChat
 * for that conversation.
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
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Inbox extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {
    ListView lstTickets;
    Jawnie_Lib lib;
    Button btnAddTicket;
    /**
     * Holds the ticket_categories array as JSON text; new_ticket parses it each time the form
     * opens, so a later reply changes the choices shown in the next form.
     */
    String categories = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        lib = new Jawnie_Lib(Inbox.this);
        lstTickets = findViewById(R.id.lstTickets);
        //get them
        RequestParams par = new RequestParams();
        // The list is requested for the current user id straight away, and processFinish builds
        // the adapter when it sees the "get_my_chats" tag.
        par.put("client", lib.get_user_id());
        Jawnie_Lib.AsyncAccessServer getTickets = new Jawnie_Lib.AsyncAccessServer(Inbox.this, par, Inbox.this, "get_my_chats", true);
        getTickets.execute();

    }

    /**
     * Opens a form for title, category and description; only OK with a non-blank title sends an
     * "add_ticket" request, and processFinish handles its reply under that tag.
     */
    public void new_ticket() {
        // setup the alert builder
        AlertDialog.Builder builder = new AlertDialog.Builder(Inbox.this);

        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(Inbox.this);
        View mView = layoutInflaterAndroid.inflate(R.layout.add_ticket_popup, null, false);
        final EditText txtTitle = mView.findViewById(R.id.txtTitle);
        final Spinner spinCategory = mView.findViewById(R.id.spinCategory);
        final EditText txtDescription = mView.findViewById(R.id.txtDescription);

        final ArrayList<String> categoriesArray = new ArrayList<>();
        // The blank first entry is the default choice, so a user who picks nothing sends an empty
        // category. For example, categories [{"category_name":"Billing"}] gives the choices "" and
        // "Billing".
        categoriesArray.add("");
        try {
            // The categories field is filled only by a "get_data" reply. Until then, parsing the
            // empty text throws, and the spinner is left with no adapter, so OK sends a blank
            // category, as the blank entry does.
            JSONArray cats = new JSONArray(categories);
            for (int i = 0; i < cats.length(); i++) {
                categoriesArray.add(cats.getJSONObject(i).getString("category_name"));
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(Inbox.this, R.layout.support_simple_spinner_dropdown_item, categoriesArray);
            spinCategory.setAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        builder.setView(mView);

        // add the buttons
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //get spinner data
                String title = txtTitle.getText().toString();
                // With no adapter set, the spinner has no selected item, so the null check gives
                // an empty category instead of calling toString on a missing item.
                String category = spinCategory.getSelectedItem() == null ? "" : spinCategory.getItemAtPosition(spinCategory.getSelectedItemPosition()).toString();
                String description = txtDescription.getText().toString();
                // A title that is empty or only spaces sends nothing, while description and
                // category may be blank; new tickets go out marked unseen and pending.
                if (!title.trim().equals("")) {
                    String user_id = lib.get_user_id();
                    RequestParams par = new RequestParams();
                    par.put("client", user_id);
                    par.put("description", description);
                    par.put("category", category);
                    par.put("title", title);
                    par.put("seen", "NO");
                    par.put("status", "PENDING");
                    Jawnie_Lib.AsyncAccessServer asy = new Jawnie_Lib.AsyncAccessServer(Inbox.this, par, Inbox.this, "add_ticket", false);
                    asy.execute();
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    @Override
    public void processFinish(String output, String tag_res) {
        final String jsonData = output;
        final String tag_res_ = tag_res;
        // Posting to the main looper lets the reply touch views and the categories field on the UI
        // thread, whatever thread the request finished on.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                try {
                    JSONObject jObject = new JSONObject(jsonData);
                    String status = jObject.getString("status");
                    String message = jObject.getString("message");
                    if (tag_res_ == "add_ticket") {
                        if (status.equals("ERR")) {
                            lib.showDiag("Failed", message);
                        } else if (status.equals("SUCC")) {
                            Toast.makeText(Inbox.this, "Ticket has been created", Toast.LENGTH_SHORT).show();
                            //refresh
                            RequestParams par = new RequestParams();
                            par.put("client", lib.get_user_id());
                            Jawnie_Lib.AsyncAccessServer getTickets = new Jawnie_Lib.AsyncAccessServer(Inbox.this, par, Inbox.this, "get_my_chats", true);
                            getTickets.execute();
                        }
                    }
                    if (tag_res_ == "get_data") {
                        if (status.equals("ERR")) {
                            lib.showDiag("School Addition Failed", message);
                        } else if (status.equals("SUCC")) {
                            // An ERR reply leaves the categories from any earlier successful reply
                            // in place.
                            categories = jObject.getJSONArray("ticket_categories").toString();
                        }
                    }
                    if (tag_res_ == "get_my_chats") {
                        // An ERR reply here leaves the current list as it is and shows no message.
                        if (status.equals("ERR")) {
                        } else if (status.equals("SUCC")) {
                            //array
                            final ArrayList<String> titleAll = new ArrayList<>();
                            final ArrayList<String> ids = new ArrayList<>();
                            final ArrayList<String> chat_cover = new ArrayList<>();
                            final ArrayList<String> location = new ArrayList<>();
                            final ArrayList<String> rating_ = new ArrayList<>();
                            final ArrayList<String> category_ = new ArrayList<>();
                            final ArrayList<String> stat = new ArrayList<>();
                            final ArrayList<String> date_ = new ArrayList<>();
                            final ArrayList<String> views_ = new ArrayList<>();
                            final ArrayList<String> verified_ = new ArrayList<>();
                            final ArrayList<String> unreadMesssages = new ArrayList<>();
                            //tickets
                            JSONArray data = jObject.getJSONArray("data");

                            for (int i = 0; i < data.length(); i++) {
                                JSONObject conversation = data.getJSONObject(i);
                                titleAll.add(conversation.getString("title"));
                                ids.add(conversation.getString("conversation_id"));
                                chat_cover.add(conversation.getString("photo"));
                                location.add(conversation.getString("description"));
                                rating_.add(conversation.getString("description"));
                                category_.add(conversation.getString("timestamp"));
                                stat.add(conversation.getString("status_"));
                                date_.add(conversation.getString("timestamp"));
                                unreadMesssages.add(conversation.getString("seen"));
                                views_.add(conversation.getString("seen"));
                                verified_.add(conversation.getString("open"));
                            }
                            //the listview
                            InboxAdapter adapter = new InboxAdapter(Inbox.this, titleAll, location, rating_, stat, chat_cover, ids, date_, unreadMesssages, views_, verified_);
                            lstTickets.setAdapter(adapter);
                            // Each rebuild sets a new listener that captures this reply's ids
                            // list; the tapped position indexes it to get the conversation id
                            // passed to NewChat as "ticket_id".
                            lstTickets.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view,
                                                        int position, long id) {
                                    Intent intent = new Intent(Inbox.this, NewChat.class);
                                    intent.putExtra("ticket_id", ids.get(position));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }
                            });
                        }
                    }

                } catch (JSONException e) {
                    lib.showDiag("Jsosn Error : ", e.getMessage().toString());
                    e.printStackTrace();
                }

            }
        });

    }
}
