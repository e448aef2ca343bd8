/*
 * A form screen that creates or edits a product through two server tags. onCreate wires the photo
 * picker and the submit button, then reads the product_id extra, which decides whether the form is
 * first filled from the server. A picked photo is copied to a cache file and attached to the
 * request only when one exists. After a successful add the form is cleared for another product;
 * after a successful edit the screen closes.
 */
package com.fenmetia.so;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;

/**
 * Posts a product for sale ("add_product"): name, price, unit, place, description and a photo. Given the extra
 * "product_id" (MyProducts' Edit) it first loads that product with "get_product" and sends it back with its id,
 * so the stored product changes. Replies come back through processFinish, told apart by their tag.
 */
public class Sell extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {

    Jawnie_Lib lib;
    EditText txtProductName, txtPrice, txtPer, txtLocation, txtDescription;
    ImageView imgPhoto;
    Button btnSell;
    /**
     * product_id is null for a new product, and that null decides both the title and what happens
     * after a successful save.
     */
    String user_id, product_id;
    /** The picked photo, copied to the cache; null until one is picked, and then no file is sent. */
    File photo_file;
    /**
     * The request code that onActivityResult matches to recognise the picker's answer.
     */
    private int SELECT_FILE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sell);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        SharedPreferences myPrefs = getSharedPreferences("CYPHER_DATA", MODE_PRIVATE);
        // Read straight from CYPHER_DATA with the same "NONE" default as get_user_id.
        user_id = myPrefs.getString("client_id", "NONE");
        lib = new Jawnie_Lib(this);

        txtProductName = findViewById(R.id.txtProductName);
        txtPrice = findViewById(R.id.txtPrice);
        txtPer = findViewById(R.id.txtPer);
        txtLocation = findViewById(R.id.txtLocation);
        txtDescription = findViewById(R.id.txtDescription);
        imgPhoto = findViewById(R.id.imgPhoto);
        btnSell = findViewById(R.id.btnSell);

        imgPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any app offering images can answer, and the chooser shows the pick list even
                // when a default app is set.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, "Select a photo"), SELECT_FILE);
            }
        });

        btnSell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only name and price are required. The other fields may be sent empty after
                // trimming.
                if (txtProductName.getText().toString().trim().equals("") || txtPrice.getText().toString().trim().equals("")) {
                    lib.showDiag("Error", "Enter the product's name and price");
                    return;
                }
                RequestParams params = new RequestParams();
                params.put("product_name", txtProductName.getText().toString().trim());
                params.put("product_price", txtPrice.getText().toString().trim());
                params.put("per", txtPer.getText().toString().trim());
                params.put("address", txtLocation.getText().toString().trim());
                params.put("description", txtDescription.getText().toString().trim());
                params.put("client", user_id);
                params.put("product_id", product_id);
                // With no picked photo the request carries no file, so an edit without a new pick
                // sends no photo field at all.
                if (photo_file != null) {
                    try {
                        params.put("photo", photo_file);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                // A progress dialog covers the request, and the reply returns with the tag
                // add_product.
                new Jawnie_Lib.AsyncAccessServer(Sell.this, params, Sell.this, "add_product", true).execute();
            }
        });

        // This is read after the listeners are set, but they only run on later clicks, by which
        // time product_id is in place.
        product_id = getIntent().getStringExtra("product_id");
        if (product_id != null) {
            getSupportActionBar().setTitle("Edit product");
            RequestParams params = new RequestParams();
            params.put("product_id", product_id);
            // The form stays empty until the get_product reply fills it.
            new Jawnie_Lib.AsyncAccessServer(Sell.this, params, Sell.this, "get_product", true).execute();
        } else {
            getSupportActionBar().setTitle("Sell a product");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns without RESULT_OK and changes nothing, so any earlier photo is
        // kept.
        if (requestCode == SELECT_FILE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The picked content is copied to a file, the form the upload takes.
            File file = new File(getCacheDir(), "sell_photo.jpg");
            // Every pick overwrites the same cache file, so only the latest photo is kept.
            // photo_file is set only after the copy finishes.
            try (InputStream in = getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                photo_file = file;
                imgPhoto.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
            } catch (IOException | NullPointerException e) {
                // A null stream from openInputStream fails at the first read with a
                // NullPointerException. Both that and an IOException end here, leaving photo_file
                // and the preview as they were.
                lib.showDiag("Photo", "The photo could not be read");
            }
        }
    }

    /**
     * Empties the form for the next product and puts back the placeholder image.
     */
    private void clear_controls() {
        txtProductName.setText("");
        txtPrice.setText("");
        txtPer.setText("");
        txtLocation.setText("");
        txtDescription.setText("");
        txtProductName.requestFocus();
        photo_file = null;
        // R.drawable.scan is also the error image used when an edited product's photo fails to
        // load.
        imgPhoto.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.scan));
    }

    @Override
    public void processFinish(final String output, final String tag_res) {
        // Delegate calls already arrive on the main thread, so posting again only defers this work
        // to a later turn of the loop.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject res = new JSONObject(output);
                    String status = res.getString("status");
                    // Every reply must carry both status and message. One without message throws
                    // before either tag is checked.
                    String message = res.getString("message");

                    if (tag_res == "get_product") {
                        if (status.equals("ERR")) {
                            lib.showDiag("Error", message);
                        } else if (status.equals("SUCC")) {
                            // The reply names the place "location", while the submit request sends
                            // it as "address".
                            txtProductName.setText(res.getString("product_name"));
                            txtPrice.setText(res.getString("product_price"));
                            txtPer.setText(res.getString("per"));
                            txtLocation.setText(res.getString("location"));
                            txtDescription.setText(res.getString("description"));
                            // An empty photo keeps the placeholder. Otherwise the decoded relative
                            // path is added to the base address, and a failed load shows
                            // R.drawable.scan.
                            if (!res.getString("photo").equals("")) {
                                Picasso.get().load(lib.URLGEN + URLDecoder.decode(res.getString("photo"), "UTF-8"))
                                        .fit().centerCrop().error(R.drawable.scan).into(imgPhoto);
                            }
                        }
                    }

                    if (tag_res == "add_product") {
                        if (status.equals("ERR")) {
                            lib.showDiag("Failed To Save Product", message);
                        } else if (status.equals("SUCC")) {
                            // A new product gets a dialog and a cleared form for the next entry.
                            // An edit gets a short toast, and finish returns to the screen that
                            // opened it.
                            if (product_id == null) {
                                lib.showDiag("Product Added", message);
                                clear_controls();
                            } else {
                                Toast.makeText(Sell.this, message, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        }
                    }
                } catch (JSONException | java.io.UnsupportedEncodingException e) {
                    // Malformed JSON or a missing field in either reply lands here.
                    lib.showDiag("Json Error : ", e.getMessage());
                }
            }
        });
    }
}
