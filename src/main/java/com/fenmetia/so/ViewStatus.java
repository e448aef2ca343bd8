/*
 * Shows one feed post with its comments and lets the user add a comment. onCreate reads the
 * "feed_id" extra, requests the post and a review list, wires the send button and records a view.
 * Every reply returns through processFinish on the UI thread, which branches on the request tag.
 * The "get_feed" reply fills the post header and builds the comment list from its feed_comments
 * array. lib.get_user_id supplies the client in each request, so lib must exist before any request
 * is built.
 */
package com.fenmetia.so;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewStatus extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {

    /**
     * Taken from the launching intent and sent with the feed fetch, new comments and the view
     * record.
     */
    String feed_id;
    ListView list;
    Jawnie_Lib lib;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_status);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        list = findViewById(R.id.lstStatusComments);
        // Created before get_feed and get_reviews, because both read lib.get_user_id while
        // building their parameters.
        lib = new Jawnie_Lib(ViewStatus.this);
        feed_id = getIntent().getStringExtra("feed_id");
        get_feed();
        get_reviews();

        ImageButton btnSendComment = findViewById(R.id.btnSendComment);
        btnSendComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The text is trimmed, so a comment made only of spaces is flagged on the field
                // and no request is sent.
                String comment = ((EditText)findViewById(R.id.txtFeedComment)).getText().toString().trim();
                if(comment.equals("")){
                    ((EditText)findViewById(R.id.txtFeedComment)).setError("Provide a comment");
                }else{

                    RequestParams params = new RequestParams();
                    params.put("feed_id",feed_id);
                    params.put("client",lib.get_user_id());
                    params.put("comment",comment);
                    params.put("medium","ANDROID APP");

                    new Jawnie_Lib.AsyncAccessServer(ViewStatus.this,params,ViewStatus.this,"add_feed_comment",true).execute();
                }

            }
        });

        //ADD FEED SEEN
        RequestParams params = new RequestParams();
        params.put("feed_id",feed_id);
        params.put("client",lib.get_user_id());
        params.put("medium","ANDROID APP");

        // processFinish has no branch for "add_feed_views", so its reply is only checked for
        // status and message.
        new Jawnie_Lib.AsyncAccessServer(ViewStatus.this,params,ViewStatus.this,"add_feed_views",false).execute();


    }

    /**
     * The reply holds the post fields and its comments in one object, so one request fills the
     * whole screen.
     */
    private void get_feed() {
        RequestParams params = new RequestParams();
        params.put("feed_id",feed_id);

        new Jawnie_Lib.AsyncAccessServer(ViewStatus.this, params, ViewStatus.this, "get_feed",false).execute();


    }

    /**
     * Sends the fixed product value "201", not feed_id. A SUCC reply only installs a click
     * listener that does nothing.
     */
    public void get_reviews(){
        RequestParams params = new RequestParams();
        params.put("client",lib.get_user_id() );
        params.put("product","201");
        new Jawnie_Lib.AsyncAccessServer(ViewStatus.this, params, ViewStatus.this, "get_reviews",false).execute();
    }

    @Override
    public void processFinish(final String output, final String tag_res) {

        // Replies are parsed and applied on the UI thread, so they can touch views directly.
        runOnUiThread(new Runnable() {
            public void run() {
                try {

                    JSONObject jObject = new JSONObject(output);
                    String status = jObject.getString("status");
                    String message = jObject.getString("message");


                    // An ERR reply shows the server message under the title "Unable to save
                    // review".
                    if (tag_res == "get_feed") {
                        if(status.equals("ERR")){
                            lib.showDiag("Unable to save review",message);
                        }
                        else if (status.equals("SUCC")){

                            ((TextView)findViewById(R.id.lblStatus)).setText(jObject.getString("status_update"));
                            ((TextView)findViewById(R.id.lblTimeReview)).setText(jObject.getString("timestamp"));
                            ((TextView)findViewById(R.id.lblUserName)).setText(jObject.getString("client"));
                            Picasso.get().load(lib.URLGEN+ URLDecoder.decode(jObject.getString("photo"), "UTF-8")).fit().centerCrop()
                                    .error(R.drawable.scan).into((ImageView)findViewById(R.id.imgUserPhoto));

                            // Each comment needs comment, timestamp, photo, client and client_id.
                            // One missing key aborts the update, and the catch shows a toast.
                            JSONArray reviews = jObject.getJSONArray("feed_comments");
                            final ArrayList<String> times = new  ArrayList<String>();
                            final ArrayList<String> comments = new  ArrayList<String>();
                            final ArrayList<String> ratings = new  ArrayList<String>();
                            final ArrayList<String> photos = new  ArrayList<String>();
                            final ArrayList<String> client_names = new  ArrayList<String>();
                            final ArrayList<String> client_ids = new  ArrayList<String>();
                            for (int i=0; i < reviews.length(); i++)
                            {
                                JSONObject review = reviews.getJSONObject(i);
                                comments.add(review.getString("comment"));
                                times.add(review.getString("timestamp"));
                                // Feed comments carry no rating. An empty string keeps ratings the
                                // same length as the other lists.
                                ratings.add("");
                                photos.add(review.getString("photo"));
                                client_names.add(review.getString("client"));
                                client_ids.add(review.getString("client_id"));
                            }

                            // The adapter is replaced on every get_feed reply, so the list always
                            // matches the latest fetch.
                            ReviewsListAdapter adapter = new ReviewsListAdapter(ViewStatus.this, times,  ratings,  comments,photos,client_names);
                            list.setAdapter(adapter);

                        }

                    }

                    // On SUCC the input is cleared but the feed is not fetched again, so the new
                    // comment shows only after a later get_feed.
                    if (tag_res == "add_feed_comment") {
                        if(status.equals("ERR")){
                            lib.showDiag("Unable to send comment",message);
                        }
                        else if (status.equals("SUCC")) {

                            Toast.makeText(ViewStatus.this, "Comment sent", Toast.LENGTH_SHORT).show();
                            ((EditText)findViewById(R.id.txtFeedComment)).setText("");

                        }

                    }


                    // An ERR reply is ignored; nothing on screen changes.
                    if (tag_res == "get_reviews") {
                        if(status.equals("ERR")){
                        }
                        else if (status.equals("SUCC")){

                            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View v,
                                                        int position, long id)
                                {

                                }
                            });



                        }

                    }



                } catch (Exception e) {
                    // Any failure in parsing or in applying a reply ends up here, including JSON
                    // errors and decoding errors, and is shown only as a short toast.
                    Toast.makeText(ViewStatus.this, "Error : "+e.getMessage(), Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

}
