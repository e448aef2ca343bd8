/*
 * Shows a server-fed list of posts and lets a logged-in user post a text status with an optional
 * photo taken by the camera or picked from the gallery. onCreateView wires the views, starts a
 * fetch through get_feed, and meanwhile renders the last feed saved in SharedPreferences. The send
 * button and get_feed each start a Jawnie_Lib.AsyncAccessServer request with this fragment as the
 * callback and a tag naming the call. processFinish then handles the reply on the main looper: a
 * post reply clears the form and refetches, while a feed reply is cached and rebuilt into a new
 * FeedListAdaptor. The picture flow shares evidence_path between the result handlers, the close
 * link and the send button; userChoosenTask lets a permission grant resume the picker the user
 * chose.
 */
package com.fenmetia.so;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives every server reply through processFinish; each request built here passes this fragment
 * as its response target together with a tag such as "add_status" or "get_feeds".
 */
public class HomeFragment extends Fragment implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {
    /**
     * evidence_path is empty when no photo is attached; otherwise it holds the file path that the
     * send handler uploads as "photo".
     */
    Jawnie_Lib lib;String evidence_path;
    ListView list;
    View ro;
    ImageView imgEvaluation;
    /**
     * Remembers the last dialog choice so onRequestPermissionsResult can launch the same picker
     * once permission arrives.
     */
    String userChoosenTask = "";
    SwipeRefreshLayout swipeContainer;
    /**
     * Request codes that onActivityResult uses to tell a camera result (0) from a gallery result
     * (1).
     */
    private int REQUEST_CAMERA = 0, SELECT_FILE = 1;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_feed, container, false);
        // The root view is kept in a field so click handlers and processFinish can look up views
        // long after inflation.
        ro = view;
        lib = new Jawnie_Lib(getContext());
        // tm is captured by the send handler, which reads the SIM country ISO code into the
        // "country" parameter.
        TelephonyManager tm = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        tm.getNetworkCountryIso();
        list=ro.findViewById(R.id.list);
        evidence_path = "";
        ImageButton imgCaptureFeed = view.findViewById(R.id.imgCaptureFeed);
        imgCaptureFeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });
        imgEvaluation = view.findViewById(R.id.imgEvaluation);
        TextView txtCloseImage = view.findViewById(R.id.txtCloseImage);
        txtCloseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CardView cardView = ro.findViewById(R.id.cdImageView);
                cardView.setVisibility(View.GONE);
                evidence_path = "";
            }
        });
        CardView cardView = ro.findViewById(R.id.cdImageView);
        cardView.setVisibility(View.GONE);

        ImageButton imgSend = view.findViewById(R.id.btnSend);
        imgSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The string "NONE" is treated as the not-logged-in value, so the user is sent to
                // DonorLogin instead of posting.
                if(lib.get_user_id().equals("NONE")){
                    Toast.makeText(getActivity(),"You need to log in to post an update",Toast.LENGTH_SHORT).show();

                    Intent intent = new Intent(getActivity(), DonorLogin.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }else {
                    EditText txtStatusUpdate = ro.findViewById(R.id.txtStatusUpdate);
                    String status_update = txtStatusUpdate.getText().toString();

                    // Trimming rejects whitespace-only input: "   " trims to "", so only a toast
                    // appears and no request is sent.
                    if (status_update.trim().equals("")) {
                        Toast.makeText(getActivity(), "We need an update", Toast.LENGTH_SHORT).show();
                    } else {
                        // Besides the text and country, every post carries fixed values for type,
                        // user type, medium, status and branch, plus the poster's id.
                        RequestParams requestParams = new RequestParams();
                        requestParams.add("body", status_update);
                        requestParams.add("country", tm.getSimCountryIso());
                        requestParams.add("feed_type", "general");
                        requestParams.add("user_type", "client");
                        requestParams.add("medium", "ANDROID APP");

                        requestParams.add("status", "ACTIVE");
                        requestParams.add("branch", "1");
                        requestParams.add("posted_user_id", lib.get_user_id());
                        // An attached photo goes with the post as the file "photo".
                        if (!evidence_path.equals("")) {
                            try {
                                // If the file is gone, FileNotFoundException is caught and the
                                // post is still sent, without the photo.
                                requestParams.put("photo", new File(evidence_path));
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                        // The tag "add_status" is what processFinish uses to route this reply to
                        // the post-result branch.
                        Jawnie_Lib.AsyncAccessServer asyncAccessServer = new Jawnie_Lib.AsyncAccessServer(HomeFragment.this, requestParams, getContext(), "add_status", true);
                        asyncAccessServer.execute();
                    }

                }
            }
        });


        // swipeContainer must be assigned before get_feed runs, because get_feed calls
        // setRefreshing on it straight away.
        swipeContainer = view. findViewById(R. id. swiperefresh);
        // Starts the network fetch; the cached feed rendered below stays visible until the reply
        // replaces the adapter.
        get_feed();
        swipeContainer. setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                // get_feed touches the refresh view, so it runs on the main looper; the request
                // itself runs on its own thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        get_feed();
                    }
                });
            }
        });
        list.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

                // With an empty list there is no first child, and the refresh view keeps whatever
                // enabled state it already had.
                if(list.getChildAt(0) != null){
                    // check if the first item of the list is visible
                    boolean firstItemVisible = list.getFirstVisiblePosition() == 0;
                    // check if the top of the first item is visible
                    boolean topOfFirstItemVisible = list.getChildAt(0).getTop() == 0;
                    // enabling or disabling the refresh layout
                    swipeContainer.setEnabled(firstItemVisible && topOfFirstItemVisible);
                }
            }
        });

        // The cache is the raw "data" array saved by processFinish after a successful fetch; the
        // default "NONE" means nothing has been saved yet.
        SharedPreferences preferences = getActivity().getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE);
        String feed_cache = preferences.getString("feed_cache","NONE");
        if(!feed_cache.equals("NONE")){
            try{
                // Parallel lists: index k in each list belongs to the k-th feed item, so every
                // list must get exactly one entry per item.
                ArrayList<String> feed_body = new ArrayList<>();
                ArrayList<String> feed_timestamp = new ArrayList<>();
                ArrayList<String> feed_rating = new ArrayList<>();
                ArrayList<String > feed_photos = new ArrayList<>();
                ArrayList<String > client_names = new ArrayList<>();
                ArrayList<String > view_counts = new ArrayList<>();
                ArrayList<String > post_photos = new ArrayList<>();
                ArrayList<String > likes = new ArrayList<>();
                ArrayList<String > comments = new ArrayList<>();
                ArrayList<String > verifieds = new ArrayList<>();
                ArrayList<String > status_updates = new ArrayList<>();
                ArrayList<String > feed_types = new ArrayList<>();
                ArrayList<String> external_ids = new ArrayList<>();
                ArrayList<String> feed_ids = new ArrayList<>();
                ArrayList<String> client_ids = new ArrayList<>();

                // A corrupt cache or any missing key throws here and is swallowed below, so the
                // list stays without an adapter until the server reply arrives.
                JSONArray jsonArray = new JSONArray(feed_cache);
                for(int k = 0; k<jsonArray.length(); k++){

                    JSONObject feed_data = jsonArray.getJSONObject(k);

                    feed_body.add(feed_data.getString("comment"));
                    feed_timestamp.add(feed_data.getString("timestamp"));
                    // Every row gets the literal "RATINGS" rather than a value read from the JSON.
                    feed_rating.add("RATINGS");
                    feed_photos.add(feed_data.getString("photo"));
                    client_names.add(feed_data.getString("client"));
                    client_ids.add(feed_data.getString("client_id"));
                    view_counts.add(feed_data.getString("views"));
                    post_photos.add(feed_data.getString("feed_photo"));
                    likes.add(feed_data.getString("likes"));
                    comments.add(feed_data.getString("comments"));
                    verifieds.add(feed_data.getString("verified"));

                    status_updates.add(feed_data.getString("status_update"));
                    feed_types.add(feed_data.getString("feed_type"));
                    external_ids.add(feed_data.getString("external_id"));
                    feed_ids.add(feed_data.getString("feed_id"));

                }
                // The adapter receives fourteen of the lists in a fixed order that must match its
                // constructor parameters; client_ids is filled but not among them.
                FeedListAdaptor arrayAdapter = new FeedListAdaptor(getActivity(), feed_photos, feed_rating, client_names, feed_body, feed_timestamp, view_counts, post_photos, likes, comments, verifieds, status_updates,feed_types,external_ids, feed_ids);
                list.setAdapter(arrayAdapter);
            }catch (Exception e){

            }
        }
        return view;
    }

    /**
     * Shows the refresh spinner and asks the server for the feed, sending the current user id as
     * "client"; the reply comes back to processFinish, which stops the spinner.
     */
    public void get_feed(){
        swipeContainer.setRefreshing(true);
        RequestParams requestParams =new RequestParams();
        requestParams.put("client",lib.get_user_id());
        Jawnie_Lib.AsyncAccessServer asyncAccessServer =  new Jawnie_Lib.AsyncAccessServer(HomeFragment.this
                ,requestParams,getActivity(),"get_feeds",false);
        asyncAccessServer.execute();
    }

    @Override
    public void processFinish(final String output, String tag) {
        String tag_res = tag;
        // The spinner is stopped for every reply, including the reply to a status post.
        swipeContainer.setRefreshing(false);

        // These lists are final so the Runnable below can fill them; they are rebuilt from scratch
        // on every reply.
        final ArrayList<String> feed_body = new ArrayList<>();
        final ArrayList<String> feed_timestamp = new ArrayList<>();
        final ArrayList<String> feed_rating = new ArrayList<>();
        final ArrayList<String > feed_photos = new ArrayList<>();
        final ArrayList<String > client_names = new ArrayList<>();
        final ArrayList<String > view_counts = new ArrayList<>();
        final ArrayList<String > post_photos = new ArrayList<>();
        final ArrayList<String > likes = new ArrayList<>();
        final ArrayList<String > comments = new ArrayList<>();
        final ArrayList<String > verifieds = new ArrayList<>();
        final ArrayList<String > status_updates = new ArrayList<>();
        final ArrayList<String > feed_types = new ArrayList<>();
        final ArrayList<String> external_ids = new ArrayList<>();
        final ArrayList<String> feed_ids = new ArrayList<>();
        final ArrayList<String> client_ids = new ArrayList<>();

        // All JSON handling and view updates run inside this Runnable, posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {


                try {
                    JSONObject jsonObject = new JSONObject(output);

                    // Both "status" and "message" are required; a reply missing either throws
                    // JSONException and is shown through showDiag.
                    String status = jsonObject.getString("status");
                    String message = jsonObject.getString("message");
                    if(tag_res == "add_status"){
                        if(status.equals("ERR")){
                            // The server's own message is shown as the dialog body; a status other
                            // than "ERR" or "SUCC" does nothing.
                            lib.showDiag("Error occured while updating your status",message);
                        }else if(status.equals("SUCC")){

                            Toast.makeText(getContext(),"Status sent",Toast.LENGTH_SHORT).show();

                            EditText txtStatusUpdate = ro.findViewById(R.id.txtStatusUpdate);
                            txtStatusUpdate.setText("");
                            // Reuses the close link's handler to hide the photo card and reset
                            // evidence_path, so the next post starts without an attachment.
                            ro.findViewById(R.id.txtCloseImage).performClick();

                            // Refetches so the new post appears; that reply comes back through
                            // this same method with the feed tag.
                            get_feed();
                        }
                        return;
                    }else if(tag_res == "get_feeds" && status.equals("SUCC")){
                        try {
                            // The cache save has its own try so a storage failure cannot stop the
                            // list from being rendered.
                            SharedPreferences.Editor editor = getActivity().getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE).edit();
                            editor.putString("feed_cache", jsonObject.getString("data"));
                            editor.commit();
                        }catch (Exception e){

                        }
                        // The same "data" key is read again, this time as an array; if it is not
                        // an array, the JSONException path shows a dialog and nothing is rendered.
                        JSONArray jsonArray = jsonObject.getJSONArray("data");

                        for(int k = 0; k<jsonArray.length(); k++){

                            JSONObject feed_data = jsonArray.getJSONObject(k);

                            feed_body.add(feed_data.getString("comment"));
                            feed_timestamp.add(feed_data.getString("timestamp"));
                            feed_rating.add("RATINGS");
                            feed_photos.add(feed_data.getString("photo"));
                            client_names.add(feed_data.getString("client"));
                            client_ids.add(feed_data.getString("client_id"));
                            view_counts.add(feed_data.getString("views"));
                            post_photos.add(feed_data.getString("feed_photo"));
                            likes.add(feed_data.getString("likes"));
                            comments.add(feed_data.getString("comments"));
                            verifieds.add(feed_data.getString("verified"));

                            status_updates.add(feed_data.getString("status_update"));
                            feed_types.add(feed_data.getString("feed_type"));
                            external_ids.add(feed_data.getString("external_id"));
                            feed_ids.add(feed_data.getString("feed_id"));
                            // Logs each item's verified value under the tag "KKKK".
                            Log.e("KKKK",feed_data.getString("verified"));
                        }
                    }else{
                        // Any other tag, or a feed reply whose status is not "SUCC", leaves the
                        // list showing whatever it already had.
                        return;
                    }
                } catch (JSONException e) {
                    lib.showDiag("Jsonk Error : ",e.getMessage().toString());
                    e.printStackTrace();
                    return;
                }
                try{
                    // A new adapter replaces the old one on every successful fetch, so the whole
                    // list is rebuilt and the scroll position starts over.
                    FeedListAdaptor arrayAdapter = new FeedListAdaptor(getActivity(), feed_photos, feed_rating, client_names, feed_body, feed_timestamp, view_counts, post_photos, likes, comments, verifieds, status_updates,feed_types,external_ids, feed_ids);
                    list.setAdapter(arrayAdapter);
                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        }
                    });
                }catch (Exception e){

                }
            }
        });

    }

    /**
     * Opens a three-item dialog; a chosen picker only launches when Utility.checkPermission
     * returns true, and otherwise the choice stored in userChoosenTask lets
     * onRequestPermissionsResult launch it later.
     */
    private void selectImage() {
        final CharSequence[] items = {"Take Photo", "Choose from Library",
                "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Add Photo!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The permission check runs on every tap, including "Cancel", before the branch on
                // the chosen item.
                boolean result = Utility.checkPermission(getActivity());

                if (items[item].equals("Take Photo")) {
                    userChoosenTask = "Take Photo";
                    if (result)
                        cameraIntent();

                } else if (items[item].equals("Choose from Library")) {
                    userChoosenTask = "Choose from Library";
                    if (result)
                        galleryIntent();

                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    private void cameraIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The result arrives in onActivityResult with code REQUEST_CAMERA and goes to
        // onCaptureImageResult.
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    private void galleryIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Wraps an image-only GET_CONTENT intent in a chooser so the user can pick any app that
        // supplies images.
        startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_FILE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only the storage-permission request code is handled; any other code falls through
            // and is ignored.
            case Utility.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                // Only the first grant result is checked, and a denial silently drops the user's
                // choice.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (userChoosenTask.equals("Take Photo"))
                        cameraIntent();
                    else if (userChoosenTask.equals("Choose from Library"))
                        galleryIntent();
                }
                break;
            }
        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored, leaving evidence_path and the preview exactly as they
        // were.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_FILE)
                onSelectFromGalleryResult(data);
            else if (requestCode == REQUEST_CAMERA)
                onCaptureImageResult(data);
        }
    }

    private void onSelectFromGalleryResult(Intent data) {
        // nothing was picked
        if (data == null) {
            return;
        }
        // If loading fails, bm stays null, so the preview is cleared while the card is still
        // shown.
        Bitmap bm = null;
        try {
            bm = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), data.getData());
        } catch (IOException e) {
            e.printStackTrace();
        }
        imgEvaluation.setImageBitmap(bm);

        CardView cardView = ro.findViewById(R.id.cdImageView);
        cardView.setVisibility(View.VISIBLE);

        // The path comes from PathUtils for the content URI and is what the send handler later
        // uploads as "photo".
        evidence_path = PathUtils.getPath(getActivity(), data.getData());

    }

    private void onCaptureImageResult(Intent data) {
        // With no output URI on ACTION_IMAGE_CAPTURE, the camera app returns only a small
        // thumbnail Bitmap in the "data" extra.
        Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // JPEG at quality 90; the encoded bytes are written to disk below, and the thumbnail
        // itself is shown as the preview.
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, bytes);

        // Names the file after the current time in milliseconds plus ".jpg", placed at the
        // external storage root.
        File destination = new File(Environment.getExternalStorageDirectory(),
                System.currentTimeMillis() + ".jpg");

        imgEvaluation.setImageBitmap(thumbnail);
        CardView cardView = ro.findViewById(R.id.cdImageView);
        cardView.setVisibility(View.VISIBLE);
        FileOutputStream fo;
        try {
            // Any IOException is only logged, so the steps below still run.
            destination.createNewFile();
            fo = new FileOutputStream(destination);
            fo.write(bytes.toByteArray());
            fo.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The path is recorded even when writing failed, so the send handler may try to attach a
        // file that does not exist and then posts without the photo.
        evidence_path = destination.getPath();
    }
}
