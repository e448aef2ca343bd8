/*
 * Shows one product with its reviews, and lets the user call the seller, share the product or post
 * a review. onCreate reads the stored client id and the "product_id" extra, wires the buttons and
 * sends an add_views request. It then starts the review and product fetches. Every server call
 * goes through Jawnie_Lib.AsyncAccessServer with a tag, and every reply comes back to
 * processFinish, which parses the JSON status and message and branches on that tag. A successful
 * get_product reply fills the views and sets proceed, and the call, share and comment buttons do
 * nothing until then. Pull-to-refresh repeats both fetches, and the list scroll listener allows it
 * only while the review list is at its top.
 */
package com.fenmetia.so;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewProduct extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {

    /**
     * Gate for the call, share and comment handlers: false until processFinish gets a SUCC reply
     * for get_product, which is also when callIntent, seller_contact and the product image are
     * filled in.
     */
    boolean proceed = false;
    Jawnie_Lib lib;
    GridView grdMyProducts;
    int PERMISSION_ALL = 1;
    TextView txtPrice,txtProductName,txtSellerName;
    ImageView imgViewProduct,imgRating;
    /**
     * user_id comes from shared preferences and product_id from the launching intent; both go into
     * almost every request. seller_contact is overwritten from the get_product reply.
     */
    String user_id,product_id,seller_contact="";
    String[] PERMISSIONS = {
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION,

    };
    /**
     * Built in processFinish from the seller contact as a tel: URI; it is null until get_product
     * succeeds, which is why the call button checks proceed first.
     */
    Intent callIntent;
    ListView lstMyProducts;
    ListView list;
    Button btnCallSeller ,btnComment,btnShare;
    Button btnSendReviewNow;
    /**
     * Set to empty strings when neither location permission is granted; otherwise filled later
     * from the last known location, and left null if that location is null.
     */
    String lat,lon;
    private FusedLocationProviderClient fusedLocationClient;
    MarketProductsAdapter adapter;
    SwipeRefreshLayout swipeContainer;
    private TextView dateView;
    TextView txtViews,txtAddress,txtDescription;
    RatingBar rtRatingNow;
    private Calendar calendar;
    private DatePicker datePicker;
    private int year, month, day;
    CalendarView calStartDate,calEndDate;


    /**
     * Posts client and product under the "get_reviews" tag. processFinish rebuilds the review list
     * adapter from the reply. It is called from onCreate, on refresh and after a review is saved.
     */
    public void get_reviews(){
        RequestParams params = new RequestParams();
        params.put("client",user_id );
        params.put("product",product_id);
        new Jawnie_Lib.AsyncAccessServer(ViewProduct.this, params, ViewProduct.this, "get_reviews",false).execute();
    }

    EditText txtSearch,txtStartDate,txtEndDate,txtNoOfTrees,txtSpecies,txtReview;
    Button btnSearch,btnAddProject,btnAddReview;
    Spinner spinSchool;
    ArrayList<String> school_ids;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_product);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //SharedPreferences variables
        SharedPreferences sharedPreferencesready = getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE);
        sharedPreferencesready.edit();
        // "NONE" is used when no client_id has been stored, and that value is then sent as the
        // client in each request.
        user_id = sharedPreferencesready.getString("client_id","NONE") ;

        btnShare = findViewById(R.id.btnShare);
        btnCallSeller = findViewById(R.id.btnCallSeller);
        list = findViewById(R.id.lstReviews);
        btnCallSeller.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Before get_product succeeds callIntent is still null, so the tap is ignored.
                if(proceed){

                    // ACTION_CALL needs CALL_PHONE at run time. Without it the permission is
                    // requested with code 1 and the tap ends there. Nothing in this class resumes
                    // the call after the grant, so the user taps again.
                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(ViewProduct.this,
                                new String[]{Manifest.permission.CALL_PHONE},
                                1);

                        return;
                    }
                    startActivity(callIntent);
                    // Records a CALL action for this product and client. processFinish has no
                    // branch for "product_action", so the reply only clears the refresh indicator.
                    RequestParams params = new RequestParams();
                    params.put("product",product_id);
                    params.put("client",user_id);
                    params.put("action","CALL");

                    new Jawnie_Lib.AsyncAccessServer(ViewProduct.this,params,ViewProduct.this,"product_action",false).execute();

                }

            }
        });

        product_id = getIntent().getStringExtra("product_id");
        txtProductName = findViewById(R.id.txtProductName);
        txtAddress = findViewById(R.id.txtAddress);
        txtViews = findViewById(R.id.txtViews);
        txtPrice = findViewById(R.id.txtPrice);
        txtDescription = findViewById(R.id.txtDescription);
        imgRating = findViewById(R.id.imgRating);
        txtSellerName = findViewById(R.id.txtSellerName);

        RequestParams params = new RequestParams();
        params.put("client",user_id);
        params.put("product",product_id);
        params.put("mode","view_product");
        // Counts this opening of the screen as a view (mode "view_product"). It is sent before the
        // product itself is fetched.
        new Jawnie_Lib.AsyncAccessServer(ViewProduct.this, params, ViewProduct.this, "add_views",false).execute();

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(proceed){
                    // Built from the text currently shown, so it reflects the last get_product
                    // reply. proceed guarantees that at least one reply has arrived.
                    String shareBody = txtProductName.getText() + " at "+txtPrice.getText()+" "+ txtAddress.getText()+".  Call or SMS "+seller_contact+". Buy and sell on Mkulima Bora. Download today on http://download.example/app";
                    try {
                        // Any exception in this block, such as a drawable that is not a
                        // BitmapDrawable or a failed MediaStore insert, drops to the text-only
                        // share in the catch.
                        Bitmap icon = ((BitmapDrawable) imgViewProduct.getDrawable()).getBitmap();
                        Uri bmpUri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), icon, "Mkulima Bora", null) );

                        Intent share = new Intent(Intent.ACTION_SEND);
                        // The type is a wildcard because the intent carries both an image stream
                        // and text.
                        share.setType("*/*");
                        share.putExtra(Intent.EXTRA_STREAM, bmpUri);
                        share.putExtra(android.content.Intent.EXTRA_SUBJECT, "Mkulima Bora Client Order");
                        share.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                        startActivity(Intent.createChooser(share, "Share on"));


                    } catch (Exception e) {
                        // Fallback share carrying only the subject and body text.
                        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Mkulima Bora Client Order");
                        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                        startActivity(Intent.createChooser(sharingIntent, "Share via"));

                    }
                    //Add view sent through share
                    RequestParams params = new RequestParams();
                    params.put("product",product_id);
                    params.put("client",user_id);
                    params.put("action","SHARE");

                    new Jawnie_Lib.AsyncAccessServer(ViewProduct.this,params,getApplicationContext(),"product_action",false).execute();

                }




            }
        });

        btnComment = findViewById(R.id.btnComment);
        btnComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(proceed) {
                    // Inflates the review popup. The popup holds a text field, a rating bar and a
                    // send button.
                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    View popupView = inflater.inflate(R.layout.add_review_popup, null);

                    // create the popup window
                    int width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    int height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    boolean focusable = true; // lets taps outside the popup also dismiss it
                    final PopupWindow popupWindow = new PopupWindow(popupView, width, height, focusable);

                    // The send button has the id btnCloseCaseNow in the popup layout.
                    btnSendReviewNow = popupView.findViewById(R.id.btnCloseCaseNow);
                    txtReview = popupView.findViewById(R.id.txtReview);
                    rtRatingNow = popupView.findViewById(R.id.rtRatingNow);

                    // show the popup window
                    popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

                    btnSendReviewNow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            String message = txtReview.getText().toString();
                            float rating = rtRatingNow.getRating();
                            // Only an exactly empty string is rejected. In that case an error
                            // dialog is shown and the popup stays open.
                            if (message.equals("")) {
                                lib.showDiag("Error", "Enter a comment or review");
                            } else {
                                RequestParams params = new RequestParams();
                                params.put("client", user_id);
                                // The float rating from the RatingBar is sent with the comment.
                                // processFinish shows a toast on SUCC and reloads the reviews
                                // through get_reviews.
                                params.put("rating", rating);
                                params.put("comment", message);
                                params.put("product", product_id);

                                new Jawnie_Lib.AsyncAccessServer(ViewProduct.this, params, ViewProduct.this, "add_review", false).execute();

                                // Dismissed right after sending, before the reply arrives, so a
                                // server error appears as a dialog over the product screen.
                                popupWindow.dismiss();
                            }
                        }
                    });



                    // consume touches on the popup content
                    popupView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {

                            // Returning true stops touches inside the popup from reaching the
                            // views underneath it.
                            return true;
                        }
                    });
                }
            }
        });

        imgViewProduct = findViewById(R.id.imgViewProduct);

        swipeContainer = findViewById(R.id.swiperefresh);
        // Lets the swipe gesture refresh only when the review list is scrolled to its very top.
        // For example, once one row has scrolled away, getFirstVisiblePosition is 1, so swiping is
        // disabled and a downward drag scrolls the list instead.
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // With no rows shown, the enabled state of swipeContainer is left as it was.
                if (list == null || list.getChildCount() == 0)
                    return;

                boolean enable = false;
                if (list != null && list.getChildCount() > 0) {
                    // check if the first item of the list if visible
                    boolean firstItemVisible = list.getFirstVisiblePosition() == 0;
                    // check if the top of the first item is visible
                    boolean topOfFirstItemVisible = list.getChildAt(0).getTop() == 0;
                    // enabling or disabling the refresh layout
                    enable = firstItemVisible && topOfFirstItemVisible;
                }

                swipeContainer.setEnabled(enable);

            }
        });

        // Created here and used later by processFinish and the review popup for showDiag and
        // URLGEN.
        lib = new Jawnie_Lib(ViewProduct.this);
        //GET LOCATION
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // The lookup is skipped only when both fine and coarse permissions are denied; either one
        // is enough.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {


            Toast.makeText(ViewProduct.this, "Allow location permission for this app for better services" ,  Toast.LENGTH_SHORT).show();
            lat ="";
            lon="";

        }
        else{
            // Asynchronous. Because the listener is registered with the activity, it is scoped to
            // this activity's lifecycle, and lat and lon may still be unset for a while after
            // onCreate.
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // Got last known location. In some rare situations this can be null.
                            if (location != null) {
                                lat = String.valueOf(location.getLatitude()) ;
                                lon = String.valueOf(location.getLongitude()) ;

                            }
                        }
                    });

        }


        //GET REVIEWS
        get_reviews();
        // get_products turns on the refresh indicator, and the first reply of any tag turns it off
        // again.
        get_products();


        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                // setRefreshing(false) is called in processFinish
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        get_products();
                        get_reviews();
                    }
                });





            }
        });

        //PROPER FOR OPENING KEYBOARD WHILE POPUP
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    }

    /**
     * Sends product_id under the "get_product" tag. The reply fills the product views and sets
     * proceed. The refresh indicator is shown until processFinish clears it.
     */
    private void get_products() {
        swipeContainer.setRefreshing(true);

        RequestParams params = new RequestParams();
        params.put("product_id",product_id);

        new Jawnie_Lib.AsyncAccessServer(ViewProduct.this, params, ViewProduct.this, "get_product",false).execute();


    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 999 yields a DatePickerDialog that starts at the year, month and day fields and
        // reports to myDateListener. Any other id returns null.
        if (id == 999) {
            return new DatePickerDialog(this,
                    myDateListener, year, month, day);
        }
        return null;
    }

    /**
     * Puts a day/month/year text into the start or end date field, depending on mode.
     */
    private   DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker arg0,
                              int arg1, int arg2, int arg3) {
            // arg1 = year
            // arg2 = month
            // arg3 = day

            if(mode=="start_date"){
                txtStartDate.setText(day + "/" + month + "/" + year);
            }

            if(mode=="end_date"){
                txtEndDate.setText(day + "/" + month + "/" + year);
            }

        }
    };


    /**
     * Selects which date field myDateListener writes to.
     */
    String mode;
    String search_term,start_date,end_date,no_of_trees,species,school;

    /**
     * Empties the form fields and moves the school spinner back to its first entry.
     */
    private void clear_controls() {
        txtNoOfTrees.setText("");
        txtSpecies.setText("");
        txtEndDate.setText("");
        txtStartDate.setText("");
        spinSchool.setSelection(0);
    }

    /**
     * Receives the reply for every request this activity sends. The refresh indicator is cleared
     * at once, whatever the tag. Parsing and view updates are posted to the main looper. Each
     * reply must be a JSON object with "status" and "message"; otherwise a JSONException ends the
     * handling with an error dialog.
     */
    @Override
    public void processFinish(final String output, final String tag_res) {

        swipeContainer.setRefreshing(false);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject jObject = null;
                try {
                    jObject = new JSONObject(output);

                    String status = jObject.getString("status");
                    String message = jObject.getString("message");


                    // An ERR reply shows the server message. A SUCC reply confirms with a toast
                    // and refetches the reviews so the new one appears.
                    if (tag_res == "add_review") {
                        if(status.equals("ERR")){
                           lib.showDiag("Unable to save review",message);
                        }
                        else if (status.equals("SUCC")){

                            Toast.makeText(ViewProduct.this, "Comment has been posted", Toast.LENGTH_SHORT).show();
                            get_reviews();

                        }

                    }


                    // An ERR reply is ignored, so the current list stays on screen.
                    if (tag_res == "get_reviews") {
                        if(status.equals("ERR")){
                        }
                        else if (status.equals("SUCC")){

                            JSONArray reviews = jObject.getJSONArray("data");
                            // The value read here is discarded. Reading it means a reply without
                            // "ratings" throws, and that ends this branch before the list is
                            // rebuilt.
                            jObject.getString("ratings");
                            final ArrayList<String> times = new  ArrayList<String>();
                            final ArrayList<String> comments = new  ArrayList<String>();
                            final ArrayList<String> ratings = new  ArrayList<String>();
                            final ArrayList<String> photos = new  ArrayList<String>();
                            final ArrayList<String> client_names = new  ArrayList<String>();
                            final ArrayList<String> client_ids = new  ArrayList<String>();
                            // Each review must have all six keys. One missing key throws and
                            // leaves the old list in place. For example, three reviews give six
                            // lists of three entries each.
                            for (int i=0; i < reviews.length(); i++)
                            {
                                JSONObject review = reviews.getJSONObject(i);
                                comments.add(review.getString("comment"));
                                times.add(review.getString("timestamp"));
                                ratings.add(review.getString("rating"));
                                photos.add(review.getString("photo"));
                                client_names.add(review.getString("client"));
                                client_ids.add(review.getString("client_id"));
                            }

                            // The lists stay aligned by index.
                            final ReviewsListAdapter adapter = new ReviewsListAdapter(ViewProduct.this, times,  ratings,  comments,photos,client_names);
                            list.setAdapter(adapter);
                            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View v,
                                                        int position, long id)
                                {
                                    // The click position is used directly as an index into
                                    // client_ids. This relies on the adapter showing rows in the
                                    // order of the lists it received.
                                    String client_id = client_ids.get(position);
                                    Intent intent = new Intent(ViewProduct.this,ClientProfile.class);
                                    intent.putExtra("client_id",client_id);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);

                                }
                            });



                        }

                    }

                    // The product object holds its fields at the top level of the reply, beside
                    // status and message.
                    if (tag_res.equals("get_product")){
                        if(status.equals("ERR")){
                            lib.showDiag("Error",message);
                        }else if(status.equals("SUCC")){

                            // Set before the fields are read, so the buttons become active as soon
                            // as the reply is a SUCC.
                            proceed = true;

                            // The photo path is URL-decoded as UTF-8 and appended to lib.URLGEN.
                            // Picasso scales and crops it to the view and shows the scan drawable
                            // if loading fails.
                            Picasso.get().load(lib.URLGEN+URLDecoder.decode(jObject.getString("photo"), "UTF-8")).fit().centerCrop().error(R.drawable.scan).into(imgViewProduct);

                            txtProductName.setText(jObject.getString("product_name"));
                            txtPrice.setText(jObject.getString("product_price"));
                            txtViews.setText(jObject.getString("views")+" views");

                            // The address line is only replaced when the server sends a non-empty
                            // location; otherwise it keeps its previous text.
                            if(!jObject.getString("location").equals(""))
                                txtAddress.setText("In "+jObject.getString("location"));

                            txtDescription.setText(jObject.getString("description"));

                            // ColorGenerator picks a palette color by hashing the key given, here
                            // the resource id integer, so the badge gets the same color on every
                            // load.
                            int color = ColorGenerator.DEFAULT.getColor(R.color.colorPrimary);
                            TextDrawable drawable = TextDrawable.builder()
                                    .buildRound(jObject.getString("ratings"), color);
                            imgRating.setImageDrawable(drawable);

                            seller_contact = jObject.getString("seller_contact");
                            txtSellerName.setText(jObject.getString("seller_name"));
                            callIntent = new Intent(Intent.ACTION_CALL);
                            // ACTION_CALL dials directly, which is why the call button checks
                            // CALL_PHONE before starting it.
                            callIntent.setData(Uri.parse("tel:"+jObject.getString("seller_contact")));

                            ImageView imgVerificationBadge = findViewById(R.id.imgVerified);
                            // The verified badge shows only for the exact value "YES" and is
                            // hidden otherwise.
                            if(jObject.getString("verified").equals("YES")){
                                imgVerificationBadge.setVisibility(View.VISIBLE);
                            }
                            else{
                                imgVerificationBadge.setVisibility(View.GONE);
                            }

                        }
                    }

                } catch (JSONException e) {
                    // Covers missing keys and malformed replies from any tag. The dialog shows the
                    // parser's message.
                    lib.showDiag("Json Error ll: ", e.getMessage().toString());
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    // Only the URL decoding of the photo path can raise this, and it is just
                    // logged.
                    e.printStackTrace();
                }

            }
        });
    }
}
