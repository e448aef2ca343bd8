/*
 * Loads one user's profile from the server and fills the screen with it. onCreate sends a user id
 * to the get_client tag, and the reply comes back through processFinish on the main thread.
 * processFinish checks the status, fills the labels, and shows either the photo loaded by Picasso
 * in a circle or a letter avatar. A reply that is not SUCC, or that cannot be parsed, ends in a
 * dialog instead.
 */
package com.fenmetia.so;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLDecoder;

/**
 * One user's profile: name, photo, county, farmer or client, and the verified mark, from get_client.
 * Shows the user in the extra client_id, or the signed-in user without it.
 */
public class ClientProfile extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {

    Jawnie_Lib lib;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_profile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Profile");

        lib = new Jawnie_Lib(this);
        String client_id = getIntent().getStringExtra("client_id");
        RequestParams params = new RequestParams();
        // Without the extra, get_user_id supplies the stored client_id. When nobody is signed in
        // it gives "NONE", and that is sent as is.
        params.put("client_id", client_id == null ? lib.get_user_id() : client_id);
        // The activity is both the delegate and the context, so the progress dialog and the reply
        // both belong to this screen.
        new Jawnie_Lib.AsyncAccessServer(ClientProfile.this, params, ClientProfile.this, "get_client", true).execute();
    }

    @Override
    public void processFinish(String output, String tag_res) {
        try {
            JSONObject jObject = new JSONObject(output);
            // Any status other than SUCC shows the message and leaves the labels untouched. That
            // includes the ERR reply AsyncAccessServer builds for a failed request.
            if (!jObject.getString("status").equals("SUCC")) {
                lib.showDiag("Profile", jObject.getString("message"));
                return;
            }
            String name = jObject.getString("full_name");
            ((TextView) findViewById(R.id.lblName)).setText(name);
            ((TextView) findViewById(R.id.lblCounty)).setText(jObject.getString("county"));
            ((TextView) findViewById(R.id.lblType)).setText(jObject.getString("farmer").equals("YES") ? "Farmer" : "Client");
            // Only the exact value "YES" shows the verified mark or the Farmer label. Anything
            // else hides the mark or shows Client.
            findViewById(R.id.imgVerified).setVisibility(jObject.getString("verified").equals("YES") ? View.VISIBLE : View.GONE);

            ImageView imgPhoto = findViewById(R.id.imgPhoto);
            TextDrawable drawable = TextDrawable.builder().buildRound(name.isEmpty() ? "?" : name.substring(0, 1),
                    ColorGenerator.MATERIAL.getColor(name));
            // An empty photo field means the letter avatar alone. Otherwise the stored path is
            // URL-decoded and appended to the server address, and the avatar stays as placeholder
            // until Picasso's circle image arrives.
            if (jObject.getString("photo").equals("")) {
                imgPhoto.setImageDrawable(drawable);
            } else {
                Picasso.get().load(lib.URLGEN + URLDecoder.decode(jObject.getString("photo"), "UTF-8"))
                        .placeholder(drawable).transform(new CircleTransform()).into(imgPhoto);
            }
        } catch (JSONException | java.io.UnsupportedEncodingException e) {
            // A missing field or malformed JSON lands here. Any labels already set before the
            // failing field stay filled behind the dialog.
            lib.showDiag("Json Error", e.getMessage());
        }
    }
}
