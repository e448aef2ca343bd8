/*
 * Runs the login screen: it applies the saved language, then wires a digit keypad into the phone
 * field, a navigation drawer that swaps informational fragments over the login form, and a
 * Facebook login path. A user who already has a Facebook access token or a stored name is sent
 * straight to SO_Dashboard. Phone login posts the typed phone, the code field and a fixed
 * extension through Jawnie_Lib.AsyncAccessServer under the tag "login". The reply comes back
 * through processFinish, which runs on the main thread. Depending on the reply, it reveals the
 * verification-code section, saves the single account to the "CYPHER_DATA" preferences, or shows a
 * list of several accounts to pick from before the dashboard opens.
 */
package com.fenmetia.so;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.material.navigation.NavigationView;
import com.loopj.android.http.RequestParams;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AsyncResponse so the server task it starts can hand its raw reply and tag back to
 * processFinish on this activity.
 */
public class SO_Login extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {
    /**
     * Created in onCreate and fed by onActivityResult; the LoginButton callback only receives
     * Facebook results because every activity result is forwarded through this manager.
     */
    CallbackManager callbackManager;
    Button btnReset;
    /**
     * Filled from the two text fields at the moment btnLogin is clicked; the password value is
     * posted to the server under the key "otp".
     */
    String phone, password;
    EditText txtPhone, txtPassword;
    /**
     * btnLogin must be assigned in onCreate before any keypad press, because add() triggers it
     * with callOnClick once nine digits are entered.
     */
    Button btnRegisterLogin, btnLogin;
    /**
     * Built in onCreate and shared by every handler for dialogs and for reading stored user
     * details.
     */
    Jawnie_Lib lib;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set locale
        Locale locale = new Locale(LocaleHelper.getLanguage(SO_Login.this));
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());
        setContentView(R.layout.activity_so__login);
        lib = new Jawnie_Lib(this);
        TextView txtTerms = findViewById(R.id.txtTerms);
        Linkify.addLinks(txtTerms,Linkify.WEB_URLS);

        // Each digit button appends its character through add(), and del removes the last
        // character, so the keypad edits txtPhoneLogin without the soft keyboard.
        Button b1 = findViewById(R.id.b1);
        Button b2 = findViewById(R.id.b2);
        Button b3 = findViewById(R.id.b3);
        Button b4 = findViewById(R.id.b4);
        Button b5 = findViewById(R.id.b5);
        Button b6 = findViewById(R.id.b6);
        Button b7 = findViewById(R.id.b7);
        Button b8 = findViewById(R.id.b8);
        Button b9 = findViewById(R.id.b9);
        Button b0 = findViewById(R.id.b0);
        Button del = findViewById(R.id.del);
        b1.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { add("1"); }});
        b2.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { add("2"); }});
        b3.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { add("3"); }});
        b4.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { add("4"); }});
        b5.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { add("5"); }});
        b6.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { add("6"); }});
        b7.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { add("7"); }});
        b8.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { add("8"); }});
        b9.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { add("9"); }});
        b0.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { add("0"); }});
        del.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { del(); }});
        // Navigation drawer setup
        NavigationView nv;
        final DrawerLayout dl;
        ActionBarDrawerToggle t;
        // dl is final because the menu listener and the menu image listener both capture it to
        // open or close the drawer.
        dl = findViewById(R.id.activity_main);
        t = new ActionBarDrawerToggle(this, dl,R.string.nav_app_bar_open_drawer_description,
                R.string.navigation_drawer_close);
        dl.addDrawerListener(t);
        // syncState matches the toggle's indicator to the drawer's current open or closed state
        // after the listener is attached.
        t.syncState();
        nv = findViewById(R.id.nv);
        // Passing null turns off icon tinting, so menu icons show in their own colors.
        nv.setItemIconTintList(null);
        // Navigation drawer menu
        nv.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // The two account items return to the login form because they need a signed-in
                // user, while the information items hide the form and place a fragment in
                // fragment_container.
                switch (item.getItemId()){
                    case R.id.mnuMyAccount:
                    {
                        dl.closeDrawers();
                        Toast.makeText(SO_Login.this,"You have to login to access your account",Toast.LENGTH_SHORT).show();
                        // show_scroll brings the form back even if an information fragment was
                        // showing, leaving that fragment in a container that is now hidden.
                        show_scroll();

                        break;
                    }
                    case R.id.mnuRechargeAccount:
                    {
                        dl.closeDrawers();
                        Toast.makeText(SO_Login.this,"You have to login to recharge your account",Toast.LENGTH_SHORT).show();
                        show_scroll();
                        break;
                    }
                    case R.id.mnuContacts:{
                        dl.closeDrawers();
                        hide_scroll();
                        // replace() removes whatever fragment the container held, so only one
                        // information page is present at a time.
                        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new SO_Contacts_Fragment()).commit();
                        break;
                    }
                    case R.id.mnuAboutSO:{
                        dl.closeDrawers();
                        hide_scroll();
                        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new SO_About_SO_Fragment()).commit();
                        break;
                    }
                    case R.id.mnuProducts:{
                        dl.closeDrawers();
                        hide_scroll();
                        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new SO_Services_Fragment()).commit();
                        break;
                    }
                    case R.id.mnuPromotions:{
                        dl.closeDrawers();
                        hide_scroll();
                        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new SO_Promo_Fragment()).commit();
                        break;
                    }
                    case R.id.mnuFAQs:{
                        dl.closeDrawers();
                        hide_scroll();
                        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new SO_FAQs_Fragment()).commit();
                        break;
                    }
                    case R.id.mnuStoreFinder:{
                        dl.closeDrawers();
                        hide_scroll();
                        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new SO_Stores_Fragment()).commit();
                        break;
                    }
                    case R.id.mnuChangeLanguage:{
                        dl.closeDrawers();
                        ViewGroup viewGroup = findViewById(android.R.id.content);
                        final View dialogView = LayoutInflater.from(SO_Login.this).inflate(R.layout.so_language, viewGroup, false);
                        // Load selected language
                        String mylanguage = LocaleHelper.getLanguage(SO_Login.this);
                        if(mylanguage.equals("")){
                            RadioButton rd = dialogView.findViewById(R.id.rdEnglish);
                            rd.setChecked(true);
                        }
                        if(mylanguage.equals("en")){
                            RadioButton rd = dialogView.findViewById(R.id.rdEnglish);
                            rd.setChecked(true);
                        }
                        if(mylanguage.equals("so")){
                            RadioButton rd = dialogView.findViewById(R.id.rdSomali);
                            rd.setChecked(true);
                        }
                        final AlertDialog.Builder builder = new AlertDialog.Builder(SO_Login.this);
                        builder.setView(dialogView);
                        final AlertDialog alertDialog = builder.create();
                        Button btnPlaceOrder = dialogView.findViewById(R.id.btnPlaceOrder);
                        // In this dialog btnPlaceOrder is the confirm button; it saves the checked
                        // language and restarts the activity.
                        btnPlaceOrder.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                RadioButton rdEnglish = dialogView.findViewById(R.id.rdEnglish);
                                // If neither button is checked, no setLocale call happens, yet the
                                // activity is still recreated with the old language.
                                if(rdEnglish.isChecked()){
                                    LocaleHelper.setLocale(SO_Login.this,"en");
                                }

                                RadioButton rdSomali = dialogView.findViewById(R.id.rdSomali);
                                if(rdSomali.isChecked()){
                                    LocaleHelper.setLocale(SO_Login.this,"so");
                                }


                                // recreate() destroys and rebuilds this activity, so onCreate
                                // reads the newly stored language at its top.
                                SO_Login.this.recreate();
                                alertDialog.dismiss();
                            }
                        });
                        alertDialog.show();
                        break;
                    }
                }
                // Returning true marks the selection as handled for every item id, including ids
                // that match no case.
                return true;
            }
        });
        ImageView imgMenu = findViewById(R.id.imgLoginMenu);
        imgMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dl.openDrawer(Gravity.START);
            }
        });
        callbackManager = CallbackManager.Factory.create();
        LoginButton loginButton = findViewById(R.id.login_button);
        // The LoginButton asks for "email" while the image click below asks only for
        // "public_profile"; both results arrive at the same registered callback.
        loginButton.setReadPermissions("email");
        boolean isLoggedIn = AccessToken.getCurrentAccessToken() != null;
        // An existing Facebook token skips the form, and finish() keeps the login screen off the
        // back stack. The rest of onCreate still runs after finish() is called.
        if(isLoggedIn){
            // Launch Activity immediately
            Intent registered_intent = new Intent(SO_Login.this, SO_Dashboard.class);
            registered_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(registered_intent);
            finish();
        }
        ImageView imgFacebook = findViewById(R.id.imgFacebookLogin);
        imgFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The image acts as a toggle: it starts a login when no token exists and logs out
                // when one does, without reopening the dashboard.
                boolean isLoggedOut = AccessToken.getCurrentAccessToken() == null;
                if(isLoggedOut){
                    LoginManager.getInstance().logInWithReadPermissions(SO_Login.this, Arrays.asList("public_profile"));
                }else{
                    LoginManager.getInstance().logOut();
                }
            }
        });
        // onSuccess opens the dashboard in the same way as the token shortcut. Cancel and error
        // only show a toast and leave the form in place.
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Toast.makeText(SO_Login.this,"Success", Toast.LENGTH_SHORT).show();
                AccessToken.getCurrentAccessToken();
                // Launch Activity immediately
                Intent registered_intent = new Intent(SO_Login.this, SO_Dashboard.class);
                registered_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(registered_intent);
                finish();
            }

            @Override
            public void onCancel() {
                Toast.makeText(SO_Login.this,"Canceled", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException exception) {
                Toast.makeText(SO_Login.this,"Error", Toast.LENGTH_SHORT).show();
            }
        });
        txtPhone = findViewById(R.id.txtPhoneLogin);txtPassword = findViewById(R.id.txtPasswordLogin);btnRegisterLogin = findViewById(R.id.btnRegisterLogin);
        // A second shortcut: a non-empty name from lib counts as a signed-in phone user, and the
        // form is skipped.
        String name = lib.get_user_dets("name");
        if(!name.equals("")){
            // Launch Activity immediately
            Intent registered_intent = new Intent(SO_Login.this, SO_Dashboard.class);
            registered_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(registered_intent);
            finish();
        }
        btnLogin = findViewById(R.id.btnOkay);
        // This button only relabels btnLoginLogin to "PROCEED" and changes no other state.
        Button btnIHaveCode = findViewById(R.id.btnIHaveCode);
        btnIHaveCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button btnLoginLogin = findViewById(R.id.btnLoginLogin);
                btnLoginLogin.setText("PROCEED");
            }
        });
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phone = txtPhone.getText().toString(); password = txtPassword.getText().toString();
                // Only an empty phone is rejected here; there is no length check. A nine-digit
                // entry from the keypad submits automatically through add().
                if(phone.equals("")){ txtPhone.setError("Enter your Phone Number"); }else{
                    // The server receives the phone under "email", the code field under "otp", and
                    // a constant "extension" value.
                    RequestParams post=new RequestParams();
                    post.put("email",phone);
                    post.put("otp",password);
                    post.put("extension","+252");
                    // execute async task
                    new Jawnie_Lib.AsyncAccessServer(SO_Login.this, post, SO_Login.this, "login",true).execute();
                }
            }
        });
    }
    /**
     * hide_scroll and show_scroll keep exactly one of the login form and the fragment container
     * visible.
     */
    private void hide_scroll(){
        ScrollView scrMainContent = findViewById(R.id.scrMainContent);
        scrMainContent.setVisibility(View.GONE);
        FrameLayout fragment_container = findViewById(R.id.fragment_container);
        fragment_container.setVisibility(View.VISIBLE);
    }
    private void show_scroll(){
        ScrollView scrMainContent = findViewById(R.id.scrMainContent);
        scrMainContent.setVisibility(View.VISIBLE);
        FrameLayout fragment_container = findViewById(R.id.fragment_container);
        fragment_container.setVisibility(View.GONE);
    }
    /**
     * Reads the current phone text, appends one digit, and writes it back. When the result is
     * exactly nine characters long it submits, for example "12345678" plus "9". A tenth digit
     * gives length 10 and does not submit again.
     */
    private void add(String nmber){
        EditText txtPhoneLogin = findViewById(R.id.txtPhoneLogin);
        String phone = txtPhoneLogin.getText().toString();
        phone = phone+nmber;
        ((EditText)findViewById(R.id.txtPhoneLogin)).setText(phone);
        if(phone.length()==9){
            btnLogin.callOnClick();
        }

    }
    /**
     * Removes the last character of the phone field. Empty text returns early, because
     * substring(0, -1) would throw; for example "123" becomes "12".
     */
    private void del(){
        EditText txtPhoneLogin = findViewById(R.id.txtPhoneLogin);
        String phone = txtPhoneLogin.getText().toString();
        if(phone.equals("")){
            return;
        }
        phone = phone.substring(0,(phone.length()-1));
        ((EditText)findViewById(R.id.txtPhoneLogin)).setText(phone);

    }
    /**
     * Requests the profile for the given token, limited to the four fields set below. The callback
     * reads them and toasts the email. If any field is absent, getString throws a JSONException,
     * which is only printed.
     */
    private void getUserProfile(AccessToken currentAccessToken){
        GraphRequest request = GraphRequest.newMeRequest(currentAccessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                Log.d("TAG",object.toString());
                try {
                    String first_name = object.getString("first_name");
                    String last_name = object.getString("last_name");
                    String email = object.getString("email");
                    String id = object.getString("id");
                    // The picture address is built from the profile id plus a fixed size query.
                    String image_url = "https://graph.facebook.com/"+id+"/picture?type=normal";
                    Toast.makeText(SO_Login.this,"Here : "+email, Toast.LENGTH_SHORT).show();
                }catch (JSONException e){
                    e.printStackTrace();
                }

            }
        });

        Bundle parameters = new Bundle();
        // The "fields" parameter limits the Graph reply to the four keys read in the callback.
        parameters.putString("fields","first_name,last_name,email,id");
        request.setParameters(parameters);
        request.executeAsync();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void processFinish(final String output, final String tag_res) {
        // process async results on the UI Thread
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject meesage = new JSONObject(output);
                    String status = meesage.getString("status");
                    String status_message = meesage.getString("message");
                    // For "login", ERR shows the server message as a failure. SUCC then branches
                    // on the "otp" flag and on how many accounts came back.
                    if(tag_res=="login"){
                        if(status.equals("ERR")){
                            lib.showDiag("Login Failed", status_message);
                        }else if(status.equals("SUCC")){
                            if(status.equals("SUCC")){
                                // An "otp" value of "1" means the server wants a code. The
                                // verification section and resend button are revealed, and the
                                // next btnLogin click posts whatever is in txtPassword as "otp".
                                boolean login_form_otp = meesage.getString("otp").equals("1");
                                if(login_form_otp==true){
                                    lib.showDiag("Success", status_message);
                                    LinearLayout lnVerificationVode = findViewById(R.id.lnVerificationVode);
                                    lnVerificationVode.setVisibility(View.VISIBLE);
                                    Button btnResendCode = findViewById(R.id.btnResendCode);
                                    btnResendCode.setVisibility(View.VISIBLE);
                                }else{
                                    final JSONArray all_accounts = meesage.getJSONArray("accounts");
                                    // Fewer than two entries in "accounts" (zero or one) take the
                                    // single-account path, which reads the client details from
                                    // top-level keys of the reply rather than from the array.
                                    if(all_accounts.length() < 2){
                                        Toast.makeText(SO_Login.this,status_message, Toast.LENGTH_SHORT).show();
                                        String client_name = meesage.getString("client_name");
                                        String client_id = meesage.getString("client_id");
                                        // commit() writes synchronously, so the dashboard can read
                                        // these keys as soon as it starts. Storing a non-empty
                                        // "name" also makes the onCreate shortcut skip the form on
                                        // the next launch.
                                        SharedPreferences.Editor editor = getSharedPreferences("CYPHER_DATA", MODE_PRIVATE).edit();
                                        editor.putString("client_id", client_id);editor.putString("name",client_name); editor.putString("user_index",meesage.getString("user_index")); editor.putString("user_id",meesage.getString("user_id")); editor.putString("product_name",meesage.getString("product_name")); editor.putString("user_expiry_date",meesage.getString("user_expiry_date")); editor.putString("photo",meesage.getString("photo")); editor.putString("mode","REGISTERED"); editor.putString("mobile",meesage.getString("mobile")); editor.putString("address",meesage.getString("address")); editor.commit();
                                        // Launch Activity immediately
                                        Intent registered_intent = new Intent(getApplication(), SO_Dashboard.class);
                                        registered_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        getApplication().startActivity(registered_intent);
                                        finish();

                                    }else{
                                        // more than one accounts
                                        ViewGroup viewGroup = findViewById(android.R.id.content);
                                        final View dialogView = LayoutInflater.from(SO_Login.this).inflate(R.layout.so_accounts, viewGroup, false);
                                        ListView listView = dialogView.findViewById(R.id.list);
                                        ArrayList<String> arrayList = new ArrayList<>();
                                        // One row per account, labelled "client_name Plan :
                                        // product_name"; for example client "Home" on product
                                        // "Gold" shows "Home Plan : Gold".
                                        for(int i = 0; i < all_accounts.length(); i++){
                                            JSONObject c = all_accounts.getJSONObject(i);
                                            arrayList.add(c.getString("client_name") + " Plan : "+c.getString("product_name"));
                                        }
                                        // Adapter showing one line per account
                                        ArrayAdapter adapter = new ArrayAdapter(getApplicationContext(),android.R.layout.simple_spinner_item, arrayList);
                                        listView.setAdapter(adapter);
                                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                                try{
                                                    JSONObject account = all_accounts.getJSONObject(i);
                                                    Toast.makeText(SO_Login.this,"Login Successful", Toast.LENGTH_SHORT).show();
                                                    String client_name = account.getString("client_name");
                                                    String client_id = account.getString("client_id");
                                                    SharedPreferences.Editor editor = getSharedPreferences("CYPHER_DATA", MODE_PRIVATE).edit();
                                                    editor.putString("client_id", client_id);editor.putString("name",client_name); editor.putString("user_index",account.getString("user_index")); editor.putString("user_id",account.getString("user_id")); editor.putString("product_name",account.getString("product_name")); editor.putString("user_expiry_date",account.getString("user_expiry_date")); editor.putString("photo",account.getString("photo")); editor.putString("mode","REGISTERED"); editor.putString("mobile",account.getString("mobile")); editor.putString("address",account.getString("address")); editor.commit();
                                                    // Launch Activity immediately
                                                    Intent registered_intent = new Intent(getApplication(), SO_Dashboard.class);
                                                    registered_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    getApplication().startActivity(registered_intent);
                                                    finish();
                                                }catch (JSONException e){
                                                    lib.showDiag("Error", e.getLocalizedMessage());
                                                    e.printStackTrace();
                                                }

                                            }
                                        });
                                        final AlertDialog.Builder builder = new AlertDialog.Builder(SO_Login.this);
                                        builder.setView(dialogView);
                                        final AlertDialog alertDialog = builder.create();
                                        // In this dialog the button only dismisses the list
                                        // without choosing an account, leaving the user on the
                                        // login form.
                                        Button btnPlaceOrder = dialogView.findViewById(R.id.btnPlaceOrder);
                                        btnPlaceOrder.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                alertDialog.dismiss();
                                            }
                                        });
                                        alertDialog.show();
                                    }

                                }
                            }
                        }
                    }else if(tag_res=="reset_password"){
                        if(status.equals("ERR")){
                            lib.showDiag("Reset Failed", status_message);
                        }else if(status.equals("SUCC")){
                            lib.showDiag("Response", status_message);
                        }
                    }

                }catch (JSONException e)
                {
                    // Parse errors and missing keys from any branch end here and are reported in a
                    // dialog instead of crashing the main-thread runnable.
                    lib.showDiag("Json Edrror : ",e.getMessage().toString());
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * For each signing signature of the package, computes a "SHA" digest of its bytes,
     * Base64-encodes it and logs it under "KeyHash:". A missing package or an unavailable
     * algorithm is only logged as an error.
     */
    private void printKeyHash() {
        PackageInfo info;
        try {
            info = getPackageManager().getPackageInfo("com.fenmetia.so", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md;
                md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String keyHash = new String(Base64.encode(md.digest(), Base64.DEFAULT));
                Log.d("KeyHash:", keyHash);
            }
        } catch (PackageManager.NameNotFoundException e1) {
            Log.e("KeyHash:", e1.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("KeyHash:", e.toString());
        }
    }
}
