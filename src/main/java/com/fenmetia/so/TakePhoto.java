/*
 * Fills the photo field from the camera or the gallery in onActivityResult, and the upload click
 * sends that file. Every picture is first copied to a new JPEG-named file in the cache directory,
 * so the upload always reads a local File whatever the source was. The upload's answer returns
 * through processFinish under the "upload_photo" tag. A "SUCC" status saves the server's photo
 * path and moves on, while "ERR" or a malformed answer leaves the user on this screen to try
 * again.
 */
package com.fenmetia.so;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * After registering: the new user takes or picks a profile photo, uploads it with upload_photo for the
 * client_id extra, and goes on to MyHome. Skip goes on without a photo.
 */
public class TakePhoto extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {

    /**
     * These codes are passed to startActivityForResult and tell the camera result from the gallery
     * result in onActivityResult.
     */
    private static final int REQUEST_CAMERA = 0, SELECT_FILE = 1;

    Jawnie_Lib lib;
    String client_id;
    ImageView imgPhoto;
    /**
     * Null until a picture has been copied without error. The upload click refuses to send while
     * it is null.
     */
    File photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_photo);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Your photo");

        lib = new Jawnie_Lib(this);
        client_id = getIntent().getStringExtra("client_id");
        imgPhoto = findViewById(R.id.imgPhoto);

        findViewById(R.id.btnTakePhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
            }
        });
        findViewById(R.id.btnChoosePhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_FILE);
            }
        });
        findViewById(R.id.btnUploadPhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (photo == null) {
                    lib.showDiag("No photo", "Take or choose a photo first");
                    return;
                }
                RequestParams params = new RequestParams();
                params.put("client_id", client_id);
                try {
                    // RequestParams.put with a File throws FileNotFoundException (an IOException)
                    // when the file is gone. The reason is shown and nothing is sent.
                    params.put("photo", photo);
                } catch (IOException e) {
                    lib.showDiag("No photo", e.getMessage());
                    return;
                }
                // The "upload_photo" tag comes back as tag_res in processFinish, which is where
                // the answer is handled.
                new Jawnie_Lib.AsyncAccessServer(TakePhoto.this, params, TakePhoto.this, "upload_photo", true).execute();
            }
        });
        findViewById(R.id.btnSkipPhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHome();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty result returns before any file is made, so the earlier photo and
        // preview stay.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        // The timestamp gives each pick its own cache file, so a new pick never writes over the
        // file of an earlier one.
        File file = new File(getCacheDir(), "profile_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            if (requestCode == REQUEST_CAMERA) {
                // Without an output address the camera hands back only a small bitmap in "data".
                ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 90, out);
            } else if (requestCode == SELECT_FILE) {
                // A gallery pick is a content Uri, so its bytes are copied in 8 KB chunks. read
                // returns -1 at the end of the stream, which ends the loop.
                try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so a result with no extras, no Uri or no bitmap
            // shows this dialog instead of crashing. In that case photo keeps its earlier value.
            lib.showDiag("Photo", "Could not read the photo: " + e.getMessage());
            return;
        }
        photo = file;
        // decodeFile returns null for bytes that are not an image, and that clears the preview.
        // The photo is still kept for upload.
        imgPhoto.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
    }

    private void openHome() {
        Intent intent = new Intent(TakePhoto.this, MyHome.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // Finishing takes this screen out of the back stack, so Back from MyHome does not return
        // here.
        finish();
    }

    @Override
    public void processFinish(String output, String tag_res) {
        try {
            // Both status and message are required. A missing key throws JSONException and ends in
            // the Json Error dialog.
            JSONObject obj = new JSONObject(output);
            String status = obj.getString("status");
            String message = obj.getString("message");
            if (tag_res == "upload_photo") {
                // A status other than "ERR" or "SUCC" does nothing.
                if (status.equals("ERR")) {
                    lib.showDiag("Upload Failed", message);
                } else if (status.equals("SUCC")) {
                    SharedPreferences.Editor editor = getSharedPreferences("CYPHER_DATA", MODE_PRIVATE).edit();
                    editor.putString("photo", obj.getString("photo"));
                    // commit writes the preference before openHome, so the next screen can read
                    // the new photo path.
                    editor.commit();
                    openHome();
                }
            }
        } catch (JSONException e) {
            lib.showDiag("Json Error : ", e.getMessage());
        }
    }
}
