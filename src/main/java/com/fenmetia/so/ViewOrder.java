/*
 * Shows one client order whose details arrive as intent extras, and lets the user comment on it,
 * share it as text or phone the person who placed it. Comments go to and come from the server
 * through Jawnie_Lib.AsyncAccessServer requests, each created with a tag string. Their results
 * return through processFinish, which posts the work to the main thread and branches on that tag.
 * Both requests use the same user_id, read from shared preferences, and order_id, read from the
 * intent, and a successful add triggers get_comments so the list is reloaded.
 */
package com.fenmetia.so;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing AsyncResponse is what lets this activity be passed as the callback target to
 * AsyncAccessServer and receive its results in processFinish.
 */
public class ViewOrder extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {
    TextView looking_for_lbl;
    TextView quantity_lbl;
    TextView location_lbl;
    TextView price_lbl;
    String user_id;
    String order_id;
    String looking_for;
    Jawnie_Lib lib;
    String quantity;
    String location;
    String price;
    Button btnShareOrder;
    String phone;
    TextView txtSeller;
    ImageView imgSeller;
    TextView txtTime;
    String photo = "";
    String time;
    Button callSearcher;
    /**
     * Built once in onCreate and reused both by the call button and by onRequestPermissionsResult,
     * so the call goes to the same number either way.
     */
    Intent callIntent;
    Button btnComment;
    ListView lstComments;

    @Override
    public boolean onSupportNavigateUp() {
        // Closing the activity returns to the previous screen, and returning true tells the
        // toolbar that the up navigation was handled.
        finish();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_order);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        callSearcher = findViewById(R.id.btnCallSearcher);
        lib = new Jawnie_Lib(this);
        looking_for_lbl = findViewById(R.id.txtLookingForlbl);
        quantity_lbl = findViewById(R.id.txtQuantitylbl);
        location_lbl = findViewById(R.id.txtLocationlbl);
        price_lbl = findViewById(R.id.txtPricelbl);
        btnShareOrder = findViewById(R.id.btnShareOrder);
        txtSeller = findViewById(R.id.txtSeller);
        imgSeller = findViewById(R.id.imgSeller);
        txtTime = findViewById(R.id.txtTime);
        btnComment = findViewById(R.id.btnComment);
        lstComments = findViewById(R.id.lstComments);



        // The order id comes from the "product_id" extra and is sent as "client_order" when adding
        // a comment and as "product" when fetching comments.
        order_id = getIntent().getStringExtra("product_id");
        SharedPreferences spref = getSharedPreferences("CYPHER_DATA", MODE_PRIVATE);
        spref.edit();
        // When no client_id has been stored, the literal "NONE" is sent to the server as the
        // client.
        user_id = spref.getString("client_id", "NONE");
        looking_for = getIntent().getStringExtra("looking_for");
        quantity = getIntent().getStringExtra("quantity");
        location = getIntent().getStringExtra("location");
        price = getIntent().getStringExtra("price");
        phone = getIntent().getStringExtra("phone");
        photo = getIntent().getStringExtra("photo");
        time = getIntent().getStringExtra("time");


        btnComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new EditText is made on each click, so every dialog opens with an empty field.
                final EditText txtComment = new EditText(ViewOrder.this);

                new AlertDialog.Builder(ViewOrder.this)
                        .setMessage("Comment")
                        .setView(txtComment)
                        .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String comment =txtComment.getText().toString();
                                RequestParams params = new RequestParams();
                                params.put("client", user_id);
                                params.put("comment", comment);
                                params.put("client_order",order_id);
                                // The "add_order_comment" tag is what processFinish later compares
                                // against to pick the branch that handles this reply.
                                Jawnie_Lib.AsyncAccessServer asyncAccessServer = new Jawnie_Lib.AsyncAccessServer(ViewOrder.this, params, ViewOrder.this, "add_order_comment", false);
                                asyncAccessServer.execute();
                                // This toast appears as soon as the request starts, before the
                                // server answers; success or failure is reported later from
                                // processFinish.
                                Toast.makeText(ViewOrder.this,"Sending your comment",Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        })
                        .show();
            }
        });


        looking_for_lbl.setText(looking_for);
        // The quantity, location and price extras are expected to be non-null strings. An empty
        // one hides its label, although the label's text is still set further down.
        if (quantity.equals("")){
            quantity_lbl.setVisibility(View.GONE);
        }
        if (location.equals("")){
            location_lbl.setVisibility(View.GONE);
        }
        if (price.equals("")){
            price_lbl.setVisibility(View.GONE);
        }
        txtTime.setText(time);
        quantity_lbl.setText("Quantity : " + quantity);
        location_lbl.setText("Location : " + location);
        price_lbl.setText("Price Range : " + price);

        callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + phone));
        txtSeller.setText(getIntent().getStringExtra("name"));
        // Takes the first character of the "name" extra for the avatar, so a name starting with K
        // shows K. The extra must be non-empty.
        String sellerLetter = String.valueOf(getIntent().getStringExtra("name").charAt(0));

        ColorGenerator generator = ColorGenerator.MATERIAL; // or use DEFAULT
        // A random material colour is picked on every onCreate, so the same person's avatar can
        // change colour between visits.
        int color = generator.getRandomColor();
        TextDrawable drawable = TextDrawable.builder()
                .buildRound(sellerLetter, color);

        // The photo extra is URL-decoded and appended to lib.URLGEN. The letter circle is shown
        // until the image loads, and CircleTransform crops the result round. Java always supports
        // UTF-8, so the catch only satisfies the checked exception.
        try {
            Picasso
                    .get()
                    .load(lib.URLGEN + URLDecoder.decode(photo, "UTF-8"))
                    .placeholder(drawable)
                    .transform(new CircleTransform())
                    .into(imgSeller);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        btnShareOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Joins the fields into one sentence. An empty price still gives the text "at
                // price range ." because empty fields are not left out here.
                String share_message = phone + " is looking for " + looking_for + " at price range " + price + ". Location : " + location + ". Quantity : " + quantity + ". agrimarket.example";
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Mkulima Bora Client Order");
                sendIntent.putExtra(Intent.EXTRA_TEXT,share_message);
                startActivity(Intent.createChooser(sendIntent,"Share via"));
            }
        });

        callSearcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If CALL_PHONE is not granted, permission is requested with code 1 and no call is
                // made now; onRequestPermissionsResult places the call once the user grants it.
                int permissionCheck = ActivityCompat.checkSelfPermission(ViewOrder.this,
                        Manifest.permission.CALL_PHONE);
                if(permissionCheck != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(ViewOrder.this, new String[]{Manifest.permission.CALL_PHONE}, 1);
                else startActivity(callIntent);
            }
        });

        get_comments();
    }
    /**
     * Asks the server for this order's comments under the "get_order_comments" tag. It runs at the
     * end of onCreate and again after each comment is saved.
     */
    public void get_comments() {
        RequestParams params = new RequestParams();
        params.put("client", user_id);
        params.put("product", order_id);
        Jawnie_Lib.AsyncAccessServer asyncAccessServer = new Jawnie_Lib.AsyncAccessServer(ViewOrder.this, params, ViewOrder.this, "get_order_comments", false);
        asyncAccessServer.execute();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Code 1 matches the code used in the call button's permission request.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivity(callIntent);
                }
                return;
            }
        }
    }

    @Override
    public void processFinish(final String output, final String tag_res) {
        // Posting to the main looper makes the dialogs, toasts and adapter update below run on the
        // UI thread, whichever thread delivers the callback.
        Handler mainHandler = new Handler(getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject response;
                    // The reply must be a JSON object with "status" and "message". If either key
                    // is missing, getString throws, and the catch below shows the error dialog
                    // instead.
                    response = new JSONObject(output);
                    String status = response.getString("status");
                    String message = response.getString("message");
                    // The tag passed when the request was created decides which branch handles
                    // this reply.
                    if(tag_res == "add_order_comment"){
                        if(status.equals("ERR")){
                            lib.showDiag("Unable to save review", message);
                        }
                        else if(status.equals("SUCC")){
                            Toast.makeText(ViewOrder.this,message,Toast.LENGTH_SHORT).show();
                            // Fetching again after a successful save makes the new comment appear
                            // in the list.
                            get_comments();
                        }
                    }
                    if (tag_res == "get_order_comments"){
                        if(status.equals("ERR")){

                        }
                        else if(status.equals("SUCC")){
                            // Each element of "data" must have comment, timestamp, photo and
                            // client keys. The lists are filled in step, so index i in each list
                            // refers to the same comment, and an empty array gives an empty list.
                            JSONArray commentReviewList = response.getJSONArray("data");
                            ArrayList<String> comments = new ArrayList<>();
                            ArrayList<String> date_times = new ArrayList<String>();
                            ArrayList<String> profile_photos = new ArrayList<String>();
                            ArrayList<String> client_names = new ArrayList<String>();
                            ArrayList<Float> ratings = new ArrayList<Float>();
                            for (int i = 0; i < commentReviewList.length(); i++) {
                                JSONObject commentReview = commentReviewList.getJSONObject(i);
                                comments.add(commentReview.getString("comment"));
                                date_times.add(commentReview.getString("timestamp"));
                                profile_photos.add(commentReview.getString("photo"));
                                client_names.add(commentReview.getString("client"));
                            }
                            // A new adapter replaces the old one on every fetch, so the whole list
                            // is rebuilt rather than appended to.
                            OrderCommentsListAdapter customListAdapter = new OrderCommentsListAdapter(ViewOrder.this, date_times, comments, profile_photos, client_names);
                            lstComments.setAdapter(customListAdapter);
                        }
                    }

                } catch (JSONException e) {
                    // Any JSON parse failure from either request ends here and is shown to the
                    // user as a dialog.
                    lib.showDiag("Json Error ll: ", e.getMessage().toString());
                    e.printStackTrace();
                }
            }
        };
        mainHandler.post(myRunnable);
    }
}
