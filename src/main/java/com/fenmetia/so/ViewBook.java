/*
 * Shows one book, chosen by the product_id extra of the launching intent, and handles buying,
 * feedback, sharing and adding it to the user's library. get_book asks the server with the tag
 * "get_kbs". The reply either carries the book, which is cleaned with jsoup and loaded into a
 * WebView, or a "PURCHASE" prompt whose confirm button sends "buy_book". A successful purchase
 * calls get_book again. Every request names this activity as its callback, so all replies meet in
 * processFinish, which runs on the main thread and branches on the tag. The proceed flag, set only
 * by a loaded book or a purchase, gates the add-to-library button.
 */
package com.fenmetia.so;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

public class ViewBook extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {

    TextView txtTitle, txtBody;
    Jawnie_Lib lib;
    ImageView topView;
    String pic = "";
    private ImageView ivImage;
    String product_id;
    Button btnCallSeller;
    Button btnSendFeedback;
    ArrayList<String> cList = new ArrayList<String>();
    private Button btnShareBook;
    private Button btnAddToMyLibrary;
    private Button btnRateProductView;
    private Button btnSelect;
    private String userChoosenTask;
    private int REQUEST_CAMERA = 0, SELECT_FILE = 1;
    LinearLayout l_scroll;
    Intent callIntent;
    /**
     * proceed stays false until a "get_kbs" or "buy_book" reply reports "SUCC". Nothing resets it
     * to false afterwards.
     */
    private boolean proceed=false;
    /**
     * client_id comes from preferences. prompt holds the purchase question from the last
     * "PURCHASE" reply.
     */
    private String client_id,prompt;
    WebView wbBody;




    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_book);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        lib = new Jawnie_Lib(ViewBook.this);
        topView = findViewById(R.id.imgViewProduct);
        txtTitle = findViewById(R.id.txtTitleView);

        txtBody = findViewById(R.id.txtBody);
        btnShareBook= findViewById(R.id.btnShareBook);
        btnAddToMyLibrary= findViewById(R.id.btnAddToMyLibrary);
        btnSendFeedback= findViewById(R.id.btnSendFeedback);

        //Retrieve client_id From shared preferences
        SharedPreferences cypher_data = getSharedPreferences("CYPHER_DATA", MODE_PRIVATE);
        // Defaults to "NONE" when no id is stored. That text is then sent as the client in the
        // library, fetch, purchase and view requests.
        client_id = cypher_data.getString("client_id", "NONE");

        Intent intent = getIntent();
        // The launching intent must carry a "product_id" string extra. This id is used by every
        // request made from this screen.
        product_id = intent.getStringExtra("product_id").toString();

        btnSendFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the feedback dialog from the book_feedback layout, whose EditText with id
                // input holds the text.
                AlertDialog.Builder alert = new AlertDialog.Builder(ViewBook.this);
                LayoutInflater inflater = LayoutInflater.from(ViewBook.this);
                View subView = inflater.inflate(R.layout.book_feedback, null);
                final EditText input = subView.findViewById(R.id.input);
                alert.setView(subView);
                alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        String feedback=input.getText().toString();
                        // Text that is empty after trimming is dropped without a request or a
                        // message. The untrimmed text is what gets sent.
                        if (!feedback.trim().equals("")) {
                            RequestParams params = new RequestParams();
                            // Unlike the other requests, the sender here comes from
                            // lib.get_user_id() instead of client_id, and branch is always 1.
                            params.put("client", lib.get_user_id());
                            params.put("book",product_id);
                            params.put("feedback", feedback);
                            params.put("branch", 1);
                            Jawnie_Lib.AsyncAccessServer getData = new Jawnie_Lib.AsyncAccessServer(ViewBook.this, params, ViewBook.this, "book_feedback",false);
                            getData.execute();
                        }

                    }
                });
                alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
                alert.show();

            }
        });

        btnShareBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ****************** Share Button *********************
                String shareBody =txtTitle.getText().toString()+" - eBooks on Mkulima Bora. Download to read : https://play.google.com/store/apps/details?id=com.fenmetia.mkulima";
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Mkulima Bora eBooks");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                // createChooser makes the system show its app picker every time, instead of using
                // a saved default.
                startActivity(Intent.createChooser(sharingIntent, "Share via"));
            }
        });
        wbBody = findViewById(R.id.wbBody);

        btnAddToMyLibrary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a book the user can read may be added to the library
                if(proceed) {

                    RequestParams params = new RequestParams();
                    params.put("product_id",product_id);
                    params.put("client",client_id);

                    Jawnie_Lib.AsyncAccessServer getData = new Jawnie_Lib.AsyncAccessServer(ViewBook.this, params, ViewBook.this, "add_library",true);
                    getData.execute();
                }else{

                    lib.showDiag("Oops!","The book is not yours yet :-)");

                }
            }
        });

        get_book();

    }

    /**
     * Fetches the book under the tag "get_kbs". It is called once from onCreate and again after a
     * successful purchase, so the same reply handling loads the newly bought content.
     */
    public void get_book(){
        RequestParams params = new RequestParams();
        params.put("product_id",product_id);
        params.put("client",client_id);
        Jawnie_Lib.AsyncAccessServer getData = new Jawnie_Lib.AsyncAccessServer(ViewBook.this, params, ViewBook.this, "get_kbs",true);
        getData.execute();


    }


    @Override
    public void processFinish(final String output, final String tag_res) {
        // Replies may arrive on another thread, so all parsing and UI work is posted to the main
        // looper.
        Handler m_handler = new Handler(Looper.getMainLooper());
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Every reply must be a JSON object with string "status" and "message" values,
                    // even for tags that are otherwise ignored. If not, the JSON error dialog
                    // appears.
                    JSONObject result_body = new JSONObject(output);
                    String status = result_body.getString("status");
                    String message = result_body.getString("message");
                    // The tag checks are separate ifs, but each reply carries a single tag, so at
                    // most one branch runs. Each branch ignores any status it does not list.
                    if (tag_res=="add_library") {
                        if (status.equals("ERR")) {
                            lib.showDiag("Failed to add the book", message);
                        } else if (status.equals("SUCC")) {
                            lib.showDiag("Book Added", message);
                        }
                    }
                    if (tag_res=="book_feedback"){
                        if (status.equals("ERR")) {
                            lib.showDiag("Failed to add the book", message);
                        } else if (status.equals("SUCC")) {
                            lib.showDiag("Asante!",
                                    "Your feedback has been received. We will process it and respond shortly");
                        }

                    }

                    if (tag_res=="buy_book"){
                        if (status.equals("ERR")) {
                            lib.showDiag("Oops!!", message);
                        } else if (status.equals("SUCC")) {
                            // The purchase message is shown, then the book is fetched again. The
                            // library button is unlocked at once, before that fetch returns.
                            lib.showDiag("Book Purchased", message);
                            get_book();
                            proceed=true;
                        }
                    }

                    // There are three outcomes: "ERR" shows the message, "PURCHASE" asks whether
                    // to buy, and "SUCC" displays the book.
                    if (tag_res=="get_kbs") {
                        if (status.equals("ERR")) {
                            lib.showDiag("Failed To Save Product", message);
                        }else if (status.equals("PURCHASE")){
                            // A "PURCHASE" reply must also carry a string "prompt", which is shown
                            // as the dialog's question.
                            prompt=result_body.getString("prompt");
                            new android.app.AlertDialog.Builder(ViewBook.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert)
                                    .setTitle("Buy Book?")
                                    .setMessage(prompt)

                                    // Specifying a listener allows you to take an action before dismissing the dialog.
                                    // The dialog is automatically dismissed when a dialog button is clicked.
                                    .setPositiveButton("Yes, Proceed", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {


                                            // The purchase request uses the key "product", not
                                            // "product_id" as the fetch does. Its reply is handled
                                            // under "buy_book".
                                            RequestParams params = new RequestParams();
                                            params.put("product", product_id);
                                            params.put("client", client_id);
                                            Jawnie_Lib.AsyncAccessServer getData = new Jawnie_Lib.AsyncAccessServer(ViewBook.this, params, ViewBook.this, "buy_book", true);
                                            getData.execute();

                                        }
                                    })

                                    .setNegativeButton("No",new DialogInterface.OnClickListener(){
                                        public void onClick(DialogInterface dialog, int which){
                                            // Declining only shows a toast: no content loads and
                                            // proceed keeps its value.
                                            Toast.makeText(ViewBook.this,"Not Proceeding",Toast.LENGTH_SHORT).show();

                                        }


                                    })
                                    .setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
                                    .show();
                        }
                        else if (status.equals("SUCC")) {
                            // A "SUCC" reply must carry "product_name" and "body".
                            txtTitle.setText(result_body.getString("product_name"));
                            // Jsoup.clean with the relaxed safelist keeps common text and
                            // formatting markup and drops everything else, script elements
                            // included. The result is then parsed into a Document.
                            Document doc=Jsoup.parse(Jsoup.clean(result_body.getString("body"), Safelist.relaxed()));
                            // WebHelper.docToBetterHTML turns the cleaned document into the HTML
                            // string loaded below, using the application context.
                            String body=WebHelper.docToBetterHTML(doc,getApplicationContext());
                            wbBody.getSettings().setJavaScriptEnabled(true);
                            // Loads the trimmed markup directly as UTF-8 HTML, with an empty base
                            // URL and an empty history URL.
                            wbBody.loadDataWithBaseURL("",body.trim(), "text/html", "UTF-8","");
                            wbBody.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
                            // Set only after the content is shown, which unlocks adding the book
                            // to the library.
                            proceed=true;
                            //post view
                            RequestParams params = new RequestParams();
                            params.put("article",product_id);
                            params.put("client",client_id);
                            // Records the view under the tag "add_kb_view". No branch handles that
                            // tag, so its reply is ignored as long as it parses as JSON.
                            Jawnie_Lib.AsyncAccessServer getData = new Jawnie_Lib.AsyncAccessServer(ViewBook.this, params, ViewBook.this, "add_kb_view",false);
                            getData.execute();
                        }
                    }



                    } catch (JSONException e) {
                        // A JSON error from any tag is shown in a dialog and logged. Any work
                        // already done for that reply, such as setting the title, stays done.
                        lib.showDiag("Json Error : ", e.getMessage().toString());
                        e.printStackTrace();
                    }
                }
             });

        }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only request code 1 is handled: callIntent starts when the first permission was granted,
        // and any other code is ignored.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    startActivity(callIntent);
                }
                return;
            }
        }
    }

}
