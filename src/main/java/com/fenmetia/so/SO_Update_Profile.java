/*
 * Lets the signed-in user view and edit their profile and replace their photo. onCreate shows the
 * photo stored in the Jawnie_Lib session, asks the server for the full profile with a "get_data"
 * request, and wires the update button to send an "update_profile" request built from the form
 * fields. Picking a photo goes through a chooser dialog, a permission check and a camera or
 * gallery activity, whose result comes back through onActivityResult and sets evidence_path. The
 * update attaches that file when the path is non-empty. processFinish handles both server replies
 * on the main thread, either filling the form or updating the session.
 */
package com.fenmetia.so;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SO_Update_Profile extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse
{

    Jawnie_Lib lib;
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
     * a camera capture from a gallery pick.
     */
    private int REQUEST_CAMERA = 0, SELECT_FILE = 1;
    /**
     * Set by the photo dialog before the permission result is known, so onRequestPermissionsResult
     * can resume the chosen action after a grant.
     */
    private String userChoosenTask;

    ImageView imgPhoto;
    /**
     * Local path of a newly picked or captured image. An empty value means there is no new file,
     * and the update then sends only the photo name.
     */
    String evidence_path;
    /**
     * Photo name returned by the profile fetch, sent back in the "photo" field of every update.
     */
    String photo="";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_so__update__profile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        lib = new Jawnie_Lib(this);

        imgPhoto = findViewById(R.id.imgPhoto);
        evidence_path = "";

        imgPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectImage();
            }
        });

        // Skips the Glide load when the session holds an empty photo value.
        if(!lib.get_user_dets("photo").equals("")){
            RequestOptions options = new RequestOptions();
            options.circleCrop();
            // The stored value is URL-decoded and appended to lib.URLGEN to form the image
            // address.
            String img = lib.URLGEN+ URLDecoder.decode(lib.get_user_dets("photo"));

            Glide.with(this).load(img).apply(options).into((ImageView) findViewById(R.id.imgPhoto));
        }

        // Fetches the full profile. The "get_data" tag comes back to processFinish, which fills
        // the form from the "my_profile" array.
        RequestParams params = new RequestParams();
        params.put("my_profile", "");
        params.put("user_index", lib.get_user_dets("user_index"));
        Jawnie_Lib.AsyncAccessServer async = new Jawnie_Lib.AsyncAccessServer(SO_Update_Profile.this, params, SO_Update_Profile.this, "get_data", true);
        async.execute();


        Button submit =   findViewById(R.id.btnUpdateProfile);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestParams p = new RequestParams();
                String name   =   ((EditText)findViewById(R.id.txtFirstName)).getText().toString();
                String gender =   ((Spinner)findViewById(R.id.spinGender)).getSelectedItem().toString();
                String address   =   ((EditText)findViewById(R.id.txtAddress)).getText().toString();
                String dob   =   ((EditText)findViewById(R.id.txtDOB)).getText().toString();
                String phone   =   ((EditText)findViewById(R.id.txtPhoneNumber)).getText().toString();
                String email  =   ((EditText)findViewById(R.id.txtEmail)).getText().toString();

                // The phone number goes out as "mobile". "photo" carries the name loaded by the
                // profile fetch, and it is still empty if that reply has not arrived yet.
                p.put("user_index", lib.get_user_dets("user_index") );
                p.put("name", name );
                p.put("gender", gender );
                p.put("address", address );
                p.put("dob", dob );
                p.put("mobile", phone );
                p.put("email", email );
                p.put("photo", photo );



                // A new image is attached as "photo_file" only when one was picked or captured.
                // RequestParams.put with a File throws FileNotFoundException if the file does not
                // exist. Either failure shows a dialog, and the request is still sent without the
                // file.
                if(!evidence_path.equals("")){
                    File file = null;
                    try {
                        file = new File(evidence_path);
                        p.put("photo_file", file);
                    } catch(FileNotFoundException e) {
                        e.printStackTrace();
                        lib.showDiag("Error", e.toString());
                    }catch(Exception e) {
                        lib.showDiag("Error", e.toString());
                    }
                }

                // The reply arrives in processFinish under the "update_profile" tag.
                Jawnie_Lib.AsyncAccessServer async = new Jawnie_Lib.AsyncAccessServer(SO_Update_Profile.this, p, SO_Update_Profile.this, "update_profile", true);
                async.execute();
            }
        });
    }


    /**
     * Shows a three-item chooser. Utility.checkPermission is called on every tap. When it returns
     * false, the intent is not started here, and only the recorded choice in userChoosenTask lets
     * onRequestPermissionsResult start it later.
     */
    private void selectImage() {
        final CharSequence[] items = {"Take Photo", "Choose from Library",
                "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Add Photo!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                boolean result=Utility.checkPermission(SO_Update_Profile.this);

                if (items[item].equals("Take Photo")) {
                    userChoosenTask ="Take Photo";

                    if(result)
                        cameraIntent();

                } else if (items[item].equals("Choose from Library")) {
                    userChoosenTask ="Choose from Library";
                    if(result)
                        galleryIntent();

                } else if (items[item].equals("Cancel")) {
                    userChoosenTask ="Cancel";
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    private void cameraIntent() {
        // No output URI is given, so the camera app returns a small bitmap in the "data" extra,
        // which onCaptureImageResult reads.
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    private void galleryIntent() {
        // Lets the user pick any image type through a system chooser. The picked URI arrives as
        // data.getData() in onSelectFromGalleryResult.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select File"),SELECT_FILE);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case Utility.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:
                // Resumes the action chosen in the dialog only if the first permission was
                // granted. A denial or an empty result does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(userChoosenTask.equals("Take Photo"))
                        cameraIntent();
                    else if(userChoosenTask.equals("Choose from Library"))
                        galleryIntent();
                }
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick leaves evidence_path and the preview unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_FILE)
                onSelectFromGalleryResult(data);
            else if (requestCode == REQUEST_CAMERA)
                onCaptureImageResult(data);
        }
    }

    /**
     * Decodes the picked image for the circular preview and resolves its URI to a file path
     * through PathUtils, so the update can upload the file. If decoding throws, bm stays null and
     * only the stack trace is printed.
     */
    private void onSelectFromGalleryResult(Intent data) {
        Bitmap bm=null;
        if (data != null) {
            try {
                bm = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), data.getData());

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        data.getData();

        RequestOptions options = new RequestOptions();
        options.circleCrop();
        Glide.with(this).load(bm).apply(options).into((ImageView) findViewById(R.id.imgPhoto));


        // The upload uses this path, not the decoded bitmap. The submit handler attaches a file
        // only when this value is non-empty.
        evidence_path = com.fenmetia.so.PathUtils.getPath(SO_Update_Profile.this, data.getData());
    }

    /**
     * Compresses the camera thumbnail to JPEG at quality 90 and shows it as the circular preview.
     * It then writes the bytes to a timestamp-named file in external storage and records that path
     * for upload.
     */
    private void onCaptureImageResult(Intent data) {
        Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, bytes);

        File destination = new File(Environment.getExternalStorageDirectory(),
                System.currentTimeMillis() + ".jpg");

        RequestOptions options = new RequestOptions();
        options.circleCrop();
        Glide.with(this).load(thumbnail).apply(options).into((ImageView) findViewById(R.id.imgPhoto));


        FileOutputStream fo;
        try {
            // Write errors are only printed, and evidence_path is still set to the destination
            // path afterwards.
            destination.createNewFile();
            fo = new FileOutputStream(destination);
            fo.write(bytes.toByteArray());
            fo.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        evidence_path = destination.getPath();
    }




    /**
     * Called by AsyncAccessServer with the raw reply and the tag given when the request was built.
     * The work is posted to the main looper because it touches views and shows dialogs. Each reply
     * must be JSON with "status" and "message" strings, or the JSON error dialog is shown instead.
     */
    @Override
    public void processFinish(final String output, final String tag_res) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                JSONObject reader;
                try {
                    reader = new JSONObject(output);
                    final String status   = reader.getString("status");
                    final String message  = reader.getString("message");
                    JSONArray data;
                    if(tag_res.equals("update_profile")){
                        if(status.equals("ERR")){
                            lib.showDiag("Error", message);
                        }
                        else if(status.equals("SUCC")){
                            lib.showDiag("Success", message);

                            // On success, the session's photo is replaced by the server's "photo"
                            // field and its address by the form value, so the next onCreate shows
                            // the new picture.
                            lib.setSession("photo", reader.getString("photo"));
                            lib.setSession("address", ((EditText) findViewById(R.id.txtAddress)).getText().toString());
                        }
                    }

                    if(tag_res == "get_data"){ // Customer Details
                        if(status.equals("ERR")){
                            lib.showDiag("School Addition Failed", message);
                        }
                        else if(status.equals("SUCC")){

                            // Each record in "my_profile" overwrites the form, so with several
                            // records the last one wins. Name and mobile each fill both a label
                            // and an edit field.
                            data = reader.getJSONArray("my_profile");
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject rec = data.getJSONObject(i);

                                ((TextView) findViewById(R.id.lblName)).setText(rec.getString("name"));
                                ((EditText) findViewById(R.id.txtEmail)).setText(rec.getString("email"));
                                ((EditText) findViewById(R.id.txtFirstName)).setText(rec.getString("name"));
                                ((TextView) findViewById(R.id.lblMobile)).setText(rec.getString("mobile"));

                                ((EditText) findViewById(R.id.txtDOB)).setText(rec.getString("dob"));
                                ((EditText) findViewById(R.id.txtPhoneNumber)).setText(rec.getString("mobile"));
                                ((EditText) findViewById(R.id.txtAddress)).setText(rec.getString("address"));

                                // Kept so that a later update resends the current photo name.
                                photo = rec.getString("photo");

                                // Gender is matched by equals against the spinner's adapter items,
                                // so the server text must equal an item exactly. If nothing
                                // matches, the current selection stays.
                                selectValue(findViewById(R.id.spinGender), rec.getString("gender") );

                            }
                         }
                    }
                } catch (JSONException e) {
                    lib.showDiag("Json Error : ", e.getMessage().toString());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Selects the first position whose adapter item equals value and stops there. The scan is
     * linear over getCount().
     */
    private void selectValue(Spinner spinner, Object value){
        for(int i = 0; i < spinner.getCount(); i++){
            if(spinner.getItemAtPosition(i).equals(value)){
                spinner.setSelection(i);
                break;
            }
        }
    }
}
