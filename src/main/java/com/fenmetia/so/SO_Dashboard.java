/*
 * Hosts the signed-in dashboard. It applies the saved language, then wires a side drawer and a
 * bottom navigation bar that swap fragments into frame_container, and runs a first-use walkthrough
 * over those controls. On start it schedules a repeating background alarm if none is found, polls
 * the server every 10 seconds with a "get_ping" request, and fetches the profile when a Facebook
 * SDK access token exists, registering it with the server. Replies to both requests come back
 * through processFinish. The polling loop started in onCreate shares the handler and runnableCode
 * fields with onDestroy, which must stop it.
 */
package com.fenmetia.so;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

/**
 * Implementing AsyncResponse lets each Jawnie_Lib.AsyncAccessServer request started here hand its
 * reply back to processFinish, together with the tag it was started with.
 */
public class SO_Dashboard extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse{
    Jawnie_Lib lib;
    String phone, password;
    EditText txtPhone,txtPassword;
    Button btnLogin,btnReset;
    Button btnRegisterLogin;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private NavigationView navigationView;
    /**
     * The polling task and the handler that posts it are kept as fields so that onDestroy can
     * remove exactly the callback that onCreate scheduled.
     */
    Runnable runnableCode;
    Handler handler;

    /**
     * Bottom-bar selections either swap a fragment through loadFragment, which adds it to the back
     * stack, or open the Inbox activity.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Returning true marks the tapped item as selected; an id not matched below returns
            // false and leaves the selection unchanged.
            switch (item.getItemId()) {
                case R.id.navigation_shop:
                    SO_Home_Fragment fragment1 = new SO_Home_Fragment();
                    loadFragment(fragment1);
                    return true;
                // Chat is the one tab that opens a separate activity instead of replacing the
                // fragment container.
                case R.id.navigation_chat:

                    Intent move = new Intent(SO_Dashboard.this,Inbox.class);
                    move.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(move);
                    return true;
                case R.id.navigation_gifts:
                    SO_Services_Fragment fragment3 = new SO_Services_Fragment();
                    loadFragment(fragment3);
                    return true;
                case R.id.navigation_profile:
                    SO_My_Account_Fragment fragment = new SO_My_Account_Fragment();
                    loadFragment(fragment);
                    return true;
                case R.id.navigation_cart:
                    SO_Promo_Fragment fragment2 = new SO_Promo_Fragment();
                    loadFragment(fragment2);
                    return true;
            }
            return false;

        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The saved language is applied to the base context's resources before setContentView, so
        // every string inflated into the layout uses that locale. Changing the language later
        // relies on recreate() running this block again.
        Locale mylocale=new Locale(LocaleHelper.getLanguage(this));
        Locale.setDefault(mylocale);
        Configuration myconfig = new Configuration();
        myconfig.locale=mylocale;
        getBaseContext().getResources().updateConfiguration(myconfig, getBaseContext().getResources().getDisplayMetrics());

        setContentView(R.layout.activity_so__dashboard);
        this.lib = new Jawnie_Lib(this);
        // The drawer root, the toggle and the imgMenu button all act on this one DrawerLayout; the
        // button opens it from the start edge.
        drawerLayout = findViewById(R.id.activity_main);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.nav_app_bar_open_drawer_description, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        findViewById(R.id.imgMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
        drawerLayout.openDrawer(Gravity.START);
            }
        });

        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(500); // half second between each showcase view

        // The walkthrough highlights seven views in the order they are added: the menu icon, the
        // shop tab, the gifts tab, the bell, the cart tab, the chat tab and the profile tab. Only
        // the last step has no skip text, and its button reads "Okay got it!".
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, "TestOne");

        sequence.setConfig(config);

        sequence.addSequenceItem(findViewById(R.id.imgMenu),
                "Find our stores, contact us and  recharge your account and raise new tickets here ", "Next", "Skip");

        sequence.addSequenceItem(findViewById(R.id.navigation_shop),
                "Find your product expiry date and support ticket status here", "Next", "Skip");

        sequence.addSequenceItem(findViewById(R.id.navigation_gifts),
                "Check our products and place order here", "Next", "Skip");

        sequence.addSequenceItem(findViewById(R.id.imgBell),
                "Find out stores, get customer support, raise tickets and recharge your account here", "Next", "Skip");

        sequence.addSequenceItem(findViewById(R.id.navigation_cart),
                "Find out our new promotions, trending offers and place orders here", "Next", "Skip");

        sequence.addSequenceItem(findViewById(R.id.navigation_chat),
                "Chat instantly with our customer support  here", "Next", "Skip");

        sequence.addSequenceItem(findViewById(R.id.navigation_profile),
                "Browse your profile information here", "Okay got it!", null);

        sequence.start();

        // Passing null to setItemIconTintList keeps the drawer icons in their own colours rather
        // than tinting them.
        navigationView = findViewById(R.id.nv);
        navigationView.setItemIconTintList(null);
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                        // Each drawer entry closes the drawer, makes frame_container visible
                        // through hide_scroll and replaces its fragment. These transactions are
                        // not added to the back stack, unlike the ones made by loadFragment.
                        switch (menuItem.getItemId()) {
                            case R.id.mnuMyAccount:
                                SO_Dashboard.this.drawerLayout.closeDrawers();

                                SO_Dashboard.this.drawerLayout.closeDrawers();
                                hide_scroll();
                                getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new SO_My_Account_Fragment()).commit();

                                break;
                            case R.id.mnuRechargeAccount:
                                // Recharge is offered only when a user_index is stored; with an
                                // empty value the user gets a toast and the drawer stays open.
                                if(!lib.get_user_dets("user_index").equals("")){
                                    SO_Dashboard.this.drawerLayout.closeDrawers();

                                    hide_scroll();
                                    getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new SO_Recharge_Account_Fragment()).commit();
                                }else {
                                    Toast.makeText(SO_Dashboard.this,"Available for existing customers",Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case R.id.mnuStoreFinder:
                                SO_Dashboard.this.drawerLayout.closeDrawers();

                                hide_scroll();
                                getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new SO_Stores_Fragment()).commit();

                                break;
                            case R.id.mnuContacts:
                                SO_Dashboard.this.drawerLayout. closeDrawers();

                                hide_scroll();
                                getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new SO_Contacts_Fragment()).commit();

                                break;
                            case R.id.mnuProducts:
                                SO_Dashboard.this.drawerLayout.closeDrawers();

                                hide_scroll();
                                getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new SO_Services_Fragment()).commit();
                                break;
                            case R.id.mnuPromotions:
                                SO_Dashboard.this.drawerLayout.closeDrawers();
                                hide_scroll();
                                getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new SO_Promo_Fragment()).commit();
                                break;
                            case R.id.mnuAboutSO:
                                SO_Dashboard.this.drawerLayout.closeDrawers();
                                hide_scroll();
                                getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new SO_About_SO_Fragment()).commit();

                                break;
                            case R.id.mnuFAQs:
                                SO_Dashboard.this.drawerLayout.closeDrawers();
                                hide_scroll();
                                getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new SO_FAQs_Fragment()).commit();
                                break;
                            case R.id.mnuChangeLanguage:
                                SO_Dashboard.this.drawerLayout.closeDrawers();

                                hide_scroll();
                                ViewGroup viewGroup = findViewById(android.R.id.content);

                                //then we will inflate the custom alert dialog xml that we created
                                final View dialogView = LayoutInflater.from(SO_Dashboard.this).inflate(R.layout.so_language, viewGroup, false);

                                // An empty saved language and "en" both tick the English button;
                                // "so" ticks Somali.
                                String lang = LocaleHelper.getLanguage(SO_Dashboard.this);
                                if (lang.equals("")) {
                                    ((RadioButton)dialogView.findViewById(R.id.rdEnglish)) .setChecked(true);
                                }
                                if (lang.equals("en")) {
                                    ((RadioButton)dialogView.findViewById(R.id.rdEnglish)) .setChecked(true);

                                }
                                if (lang.equals("so")) {

                                    ((RadioButton)dialogView.findViewById(R.id.rdSomali)) .setChecked(true);

                                }

                                //Now we need an AlertDialog.Builder object
                                AlertDialog.Builder builder = new AlertDialog.Builder(SO_Dashboard.this);
                                builder.setView(dialogView);

                                final AlertDialog alertDialog = builder.create();
                                Button btnPlaceOrder = dialogView.findViewById(R.id.btnPlaceOrder);
                                btnPlaceOrder.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Whichever radio button is checked is saved through
                                        // LocaleHelper. recreate() then rebuilds the activity so
                                        // that onCreate applies the new locale. If neither button
                                        // is checked, the saved language stays as it was and the
                                        // activity is still recreated.
                                        if (((RadioButton) dialogView.findViewById(R.id.rdEnglish)).isChecked()) {
                                            LocaleHelper.setLocale(SO_Dashboard.this, "en");

                                             }
                                        if (((RadioButton) dialogView.findViewById(R.id.rdSomali)).isChecked()) {
                                            LocaleHelper.setLocale(SO_Dashboard.this, "so");

                                        }
                                        recreate();
                                        alertDialog.dismiss();

                                    }
                                });


                                //finally show the AlertDialog
                                alertDialog.show();




                                break;
                        }



                        return true;
                    }
                });

        if(lib.get_user_dets("photo").equals("")){

        }else {

        }

        Intent alarmIntent = new Intent(getApplicationContext(), NotifyingDailyService.class);
        // With FLAG_NO_CREATE, getBroadcast returns null instead of creating a PendingIntent, so
        // alarmUp is true only when a matching broadcast PendingIntent already exists.
        boolean alarmUp = (PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntent, PendingIntent.FLAG_NO_CREATE) != null);

        if (alarmUp)
        {
            Log.e("BACKGROUND_CHECK","Exists" );
        }else {
            Log.e("BACKGROUND_CHECK","DOST NOT NOTS Exists" );
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntent, PendingIntent.FLAG_ONE_SHOT);
            Calendar current = Calendar.getInstance();

            Intent intent = new Intent(getApplicationContext(), NotifyingDailyService.class);
            PendingIntent pintent = PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarm = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            // The repeating alarm fires first at the current time and then every 30 * 1000 = 30000
            // ms, waking the device to start NotifyingDailyService. FLAG_UPDATE_CURRENT reuses any
            // existing service PendingIntent with request code 0.
            alarm.setRepeating(AlarmManager.RTC_WAKEUP, current.getTimeInMillis(), 30 * 1000, pintent);
        }
        // This Handler is created on the main thread. The runnable sends a ping, then re-posts
        // itself 10000 ms later, so it polls every 10 seconds until onDestroy removes it.
        handler = new Handler();
        try {
            final int delay = 10000; //milliseconds

            runnableCode = new Runnable() {
                @Override
                public void run() {
                    // Each run sends a "get_ping" request for the stored user_index and re-posts
                    // itself 10000 ms later. If building or starting the request throws, the catch
                    // below skips the re-post, and polling stops until the activity is created
                    // again.
                    try {
                        RequestParams params = new RequestParams();
                        params.put("client_id", lib.get_user_dets("user_index"));
                        new Jawnie_Lib.AsyncAccessServer(SO_Dashboard.this, params, SO_Dashboard.this, "get_ping", false).execute();

                        handler.postDelayed(runnableCode, delay);
                    }catch (Exception ex){

                    }

                }
            };
            // Start the initial runnable task by posting through the handler
            handler.post(runnableCode);
        } catch (Exception ex){

        }


        // A current access token means the user signed in through the Facebook SDK, so the profile
        // is fetched and synced.
        if(AccessToken.getCurrentAccessToken()!=null){
            getUserProfile(AccessToken.getCurrentAccessToken());
        }

        findViewById(R.id.lblMessages).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent move = new Intent(SO_Dashboard.this,Notifications.class);
                move.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(move);
            }
        });
        // The bell icon simply replays the click on lblMessages, so both open the Notifications
        // screen.
        findViewById(R.id.imgBell).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.lblMessages).callOnClick();
            }
        });
        BottomNavigationView navView = findViewById(R.id.navigation);
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        navView.setItemIconTintList(null);
        // When no mode is stored, the services fragment is shown first and the shop and profile
        // tabs are hidden. Otherwise the home fragment is loaded. Either way the first fragment
        // goes onto the back stack through loadFragment.
        if(lib.get_user_dets("mode").equals("")){
            SO_Services_Fragment fragment = new SO_Services_Fragment();
            loadFragment(fragment);

            MenuItem shopItem = navView.getMenu().findItem(R.id.navigation_shop);
            MenuItem profileItem = navView.getMenu().findItem(R.id.navigation_profile);

            shopItem.setVisible(false);
            profileItem.setVisible(false);
        }else {
            SO_Home_Fragment fragment = new SO_Home_Fragment();
            loadFragment(fragment);
        }

        findViewById(R.id.lnVirtualAssistant).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent move = new Intent(SO_Dashboard.this,SO_Virtual_Assistant.class);
                move.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(move);
            }
        });

        findViewById(R.id.lblSignOut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing CYPHER_DATA wipes every stored user detail that get_user_dets and the
                // profile sync use. commit() writes synchronously, so the values are gone before
                // the login screen starts. finish() removes the dashboard, and the Facebook SDK
                // login is ended as well.
                SharedPreferences.Editor editor = getSharedPreferences("CYPHER_DATA", MODE_PRIVATE).edit();
                editor.clear();
                editor.commit();
                Intent move = new Intent(SO_Dashboard.this,SO_Login.class);
                startActivity(move);
                finish();
                LoginManager.getInstance().logOut();
            }
        });

        ((TextView)findViewById(R.id.lblCustomerName)).setText(lib.get_user_dets("name"));

        LinearLayout  lnServices = findViewById(R.id.lnServices);
        lnServices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(SO_Dashboard.this, "Here we are", Toast.LENGTH_SHORT).show();
                setContentView(R.layout.content_donor_login);
            }
        });

        Calendar calendar = Calendar.getInstance();
        // HOUR_OF_DAY ranges from 0 to 23, and the branches cover 0–11, 12–15, 16–20 and 21–23, so
        // greeting is always set. For example, hour 14 gives "Good Afternoon," and hour 22 gives
        // "Good Evening,".
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        String greeting = "";
        if (hour >= 0 && hour < 12){
            greeting = "Good Morning,";
        }else if(hour >= 12 && hour < 16){
            greeting = "Good Afternoon,";    //Afternoon
        }else if(hour >= 16 && hour < 21){
            greeting = "Good Evening,";    //Evening
        }else if(hour >= 21 && hour < 24){
            greeting = "Good Evening,";    //Night
        }
        ((TextView)findViewById(R.id.lblGreetings)).setText(greeting);

    }

    /**
     * Makes the fragment container visible; every drawer entry calls this before replacing the
     * fragment.
     */
    private void hide_scroll(){
       findViewById(R.id.frame_container).setVisibility(View.VISIBLE);
    }

    /**
     * Hides the fragment container by setting it GONE, so it takes no layout space.
     */
    private void show_scroll(){
        findViewById(R.id.frame_container).setVisibility(View.GONE);
    }

    /**
     * Replaces whatever fills frame_container and records the transaction on the back stack, so
     * Back restores the previous fragment.
     */
    private void loadFragment(Fragment fragment) {
        // load fragment
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Requests the signed-in user's first_name, last_name, email and id asynchronously. The
     * callback saves the name and id locally, registers the user with the server under the
     * "social_user" tag, and shows the profile picture and first name.
     */
    private void getUserProfile(AccessToken currentAccessToken){
        GraphRequest request = GraphRequest.newMeRequest(currentAccessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                // The Graph request yields no object when it fails
                if (object == null) {
                    return;
                }
                Log.d("TAG",object.toString());
                try {
                    Toast.makeText(SO_Dashboard.this,"Received",Toast.LENGTH_SHORT).show();
                    // getString throws JSONException if any of these fields is missing, which
                    // skips everything below and shows the error toast instead.
                    String first_name = object.getString("first_name");
                    String last_name = object.getString("last_name");
                    String id = object.getString("id");
                    String image_url = "https://graph.facebook.com/"+id+"/picture?type=normal";
                    lib.setSession("fb_id",id);

                    // The id and full name are written under client_id and name in the same
                    // CYPHER_DATA preferences that sign-out clears. Email is stored as an empty
                    // string.
                    SharedPreferences.Editor editor = getSharedPreferences("CYPHER_DATA", MODE_PRIVATE).edit();
                    editor.putString("client_id", id);
                    editor.putString("name", first_name+" "+last_name);
                    editor.putString("email", "");
                    editor.commit();
                    RequestParams params = new RequestParams();
                    params.put("photo",image_url);
                    params.put("name", first_name + " " + last_name);
                    params.put("email", "");
                    params.put("phone", "");
                    params.put("platform", "FACEBOOK");
                    params.put("platform_id", id);

                    new Jawnie_Lib.AsyncAccessServer(SO_Dashboard.this, params, SO_Dashboard.this, "social_user", false).execute();

                    // resize(0, 200) fixes the height at 200 px and scales the width to keep the
                    // aspect ratio. onlyScaleDown stops smaller pictures from being enlarged.
                    Picasso.get().load(image_url).resize(0, 200).onlyScaleDown().noFade().tag("jawnie")
                            .transform(new CircleTransform())
                            .into((ImageView) SO_Dashboard.this.findViewById(R.id.imgProfile));

                    ((TextView)findViewById(R.id.lblCustomerName)).setText(first_name );
                } catch (JSONException e) {
                    e.printStackTrace();

                    Toast.makeText(SO_Dashboard.this, "Error Getting : "+e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        Bundle parameters = new Bundle();
        parameters.putString("fields","first_name,last_name,email,id");
        request.setParameters(parameters);
        request.executeAsync();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The stored photo is reloaded on every resume, so a picture changed on another screen
        // shows up on return. Nothing is loaded when the stored value is empty.
        if(lib.get_user_dets("photo").equals("")){

        }else {

            RequestOptions options = new RequestOptions();
            options.
                    circleCrop()
                    .error(R.drawable.logo);
            // The image URL is lib.URLGEN followed by the URL-decoded stored photo value. The same
            // string is logged and then passed to Glide.
            Log.e("JAWNIE_JAWNIE",lib.URLGEN +URLDecoder.decode(lib.get_user_dets("photo")));
            Glide.with(this)
                    .load(lib.URLGEN +URLDecoder.decode(lib.get_user_dets("photo")))
                    .apply(options)
                    .listener(new RequestListener<Drawable>() {
                        // Both listener methods return false, so Glide still applies the loaded
                        // image itself, or the logo error drawable set in options when loading
                        // fails.
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into((ImageView)findViewById(R.id.imgProfile));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending runnable stops the 10-second ping loop, so it does not keep posting
        // requests after the activity is gone.
        handler.removeCallbacks(runnableCode);
    }

    @Override
    public void processFinish(String output, final String tag_res) {

        // Replies may arrive off the main thread, so the parsing and any view update are posted to
        // the main looper.
        Handler refresh = new Handler(Looper.getMainLooper());
        refresh.post(new Runnable() {
            public void run()
            {
                try {
                    // Every reply must carry status and message; if either key is missing or the
                    // text is not JSON, the JSONException is only printed. Only the ping reply is
                    // acted on: "ERR" shows its message in a dialog, and "SUCC" puts the nots
                    // value into lblMessages.
                    JSONObject jObject = new JSONObject(output);
                    String status = jObject.getString("status");
                    String message = jObject.getString("message");
                    if(tag_res == "get_ping"){
                        if(status.equals("ERR")){
                            lib.showDiag("Ping Failed",message);
                        }else if(status.equals("SUCC")){

                            ((TextView)findViewById(R.id.lblMessages)).setText(jObject.get("nots").toString());
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

    }

}
