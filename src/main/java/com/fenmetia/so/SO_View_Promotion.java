/*
 * Shows one promotion passed in through the launching Intent and lets the user send an inquiry
 * about it. Its name and its "start to end" date range fill text views. Its HTML description is
 * cleaned with Jsoup's relaxed safelist and reformatted by WebHelper for a WebView, and its photo
 * is loaded with Glide. The order button opens a dialog whose submit posts a "promotions_inquiry"
 * request, and processFinish reports the server's answer in a dialog.
 */
package com.fenmetia.so;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

public class SO_View_Promotion extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {

    Jawnie_Lib lib;
    String photo;
    String name;
    String promotions_id;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_so__view__promotion);

        photo = getIntent().getStringExtra("photo");;
        name = getIntent().getStringExtra("name");;
        String description = getIntent().getStringExtra("description");
        // Sent as the "promotion" field of the inquiry. name is used only for display and the
        // dialog title.
        promotions_id = getIntent().getStringExtra("promotions_id");
        String start_date = getIntent().getStringExtra("start_date");
        String end_date = getIntent().getStringExtra("end_date");

        ((TextView) findViewById(R.id.txtName)).setText(name);
        ((TextView) findViewById(R.id.txtDuration)).setText(start_date+" to "+end_date);


        // The description is sanitized before it reaches a WebView that has JavaScript enabled.
        // The relaxed safelist keeps formatting and image tags but drops scripts.
        Document doc = Jsoup.parse(Jsoup.clean(description, Safelist.relaxed()));
        String html = WebHelper.docToBetterHTML(doc, getApplicationContext());

        WebView wb                  =   findViewById(R.id.wbDescription);
        wb.getSettings().setJavaScriptEnabled(true);
        wb.loadDataWithBaseURL("", html.trim(), "text/html", "UTF-8", "");
        wb.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        ImageView imageView         = findViewById(R.id.imgPhoto);
        lib = new Jawnie_Lib(this);


        try {

            // Glide is bound to the application context, so this load follows the application's
            // lifecycle rather than this activity's.
            Context ctx = getApplication();
            RequestOptions options = new RequestOptions();

            // The target keeps the source width and uses whatever height the ImageView reports at
            // this point in onCreate. fitCenter scales the image to fit inside that box.
            Glide.with(ctx)
                    .load(lib.URLGEN + URLDecoder.decode(photo, "UTF-8"))
                    .apply(options)
                    .fitCenter()
                    .override(Target.SIZE_ORIGINAL, findViewById(R.id.imgPhoto).getHeight())
                    .into(imageView);




        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        Button order = findViewById(R.id.btnOrder);
        order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showCustomDialog();
            }
        });

    }


    /**
     * Builds the inquiry dialog from my_dialague. When the session's mode is empty, the phone and
     * email fields are shown and email is prefilled, and the submit adds customer_name, email and
     * phone. No mode field is sent from this screen.
     */
    private void showCustomDialog() {
        ViewGroup viewGroup = findViewById(android.R.id.content);

        //then we will inflate the custom alert dialog xml that we created
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.my_dialague, viewGroup, false);

        ((TextView) dialogView.findViewById(R.id.txtTitle)).setText(name);


        if(lib.get_user_dets("mode").equals("")) {
            dialogView.findViewById(R.id.txtPhone).setVisibility(View.VISIBLE);
            dialogView.findViewById(R.id.lblPhone).setVisibility(View.VISIBLE);
            dialogView.findViewById(R.id.txtEmail).setVisibility(View.VISIBLE);
            dialogView.findViewById(R.id.lblEmail).setVisibility(View.VISIBLE);
            ((EditText) dialogView.findViewById(R.id.txtEmail)).setText(lib.get_user_dets("email"));
        }

        AlertDialog.Builder builder     =    new AlertDialog.Builder(this);
        builder.setView(dialogView);

        final AlertDialog alertDialog     =    builder.create();

        Button btnSubmit = dialogView.findViewById(R.id.btnPlaceOrder);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The dialog closes as soon as the request starts, and processFinish shows the
                // result later.
                Toast.makeText(SO_View_Promotion.this, "Sending Inquiry", Toast.LENGTH_SHORT).show();
                String description = ((EditText)dialogView.findViewById(R.id.txtDescription)).getText().toString().trim();
                String phone = ((EditText)dialogView.findViewById(R.id.txtPhone)).getText().toString().trim();
                String email = ((EditText)dialogView.findViewById(R.id.txtEmail)).getText().toString().trim();

                RequestParams params = new RequestParams();
                params.add("promotion", promotions_id);
                params.add("inquiry", description);
                params.add("user_index", lib.get_user_dets("user_index"));

                if(lib.get_user_dets("mode").equals("") ){
                    params.put("customer_name", lib.get_user_dets("name"));
                    params.put("email", email);
                    params.put("phone", phone);
                }

                Jawnie_Lib.AsyncAccessServer async = new Jawnie_Lib.AsyncAccessServer(SO_View_Promotion.this, params, SO_View_Promotion.this, "promotions_inquiry", true);
                async.execute();
                alertDialog.dismiss();

            }
        });


        alertDialog.show();
    }


    /**
     * Posted to the main looper because it shows dialogs. The reply must be JSON with "status" and
     * "message". Only the "promotions_inquiry" tag is acted on, and a status other than ERR or
     * SUCC shows nothing.
     */
    @Override
    public void processFinish(final String output, final String tag_res) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                JSONObject reader;
                try {
                    reader = new JSONObject(output);
                    final String status = reader.getString("status");
                    final String message =   reader.getString("message");

                    if(tag_res == "promotions_inquiry"){
                        if(status.equals("ERR")){
                            lib.showDiag("Submission Failed", message);
                        }
                        else if(status.equals("SUCC")){
                            lib.showDiag("Completed", message);
                        }
                    }

                } catch (JSONException e) {
                    lib.showDiag("Json Erroccr : ", e.getMessage().toString());
                    e.printStackTrace();
                }

            }
        });

    }
}
