/*
 * Shows one support ticket's details and chat thread, and lets the client send a text and/or one
 * attached file, pay an outstanding bill, and open files attached to chat entries. Every server
 * call goes through Jawnie_Lib.AsyncAccessServer with this activity as the callback, and
 * processFinish moves to the main thread and branches on the request tag ("get_ticket",
 * "get_ticket_chats", "add_ticket_chat", "pay_ticket_bill"). The ticket response sets
 * bills_cleared, which gates sending. evidence_path and file_name hold the picked attachment until
 * it is sent or removed. A chat attachment is opened from a fixed folder on external storage if it
 * is already there; otherwise DownloadFileAsync fetches it first. In both cases it is opened with
 * an ACTION_VIEW intent whose MIME type is chosen from the file name.
 */
package com.fenmetia.so;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AsyncResponse so that each request started here reports back through processFinish
 * with the tag it was started with.
 */
public class TicketChat extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse  {


    /**
     * Built in onCreate; it supplies the user id sent with every request, the dialogs, and the
     * URLGEN prefix for attachment URLs.
     */
    Jawnie_Lib jawnieLib;
    ImageView imgSendMessage, imgAttachFile;
    EditText txtMessage;
    EditText txtReview;



    //TO create a list of chats here
    ListView list;
    RatingBar rtRatingNow;


    Button btnPayBill;
    Button btnAddReview;
    Button btnSendReviewNow;

    /**
     * Read from the "ticket_id" intent extra; it is sent as "ticket_id" when paying or sending,
     * but as "ticket" when loading details and chats.
     */
    String ticket_id;
    /**
     * Starts true, so sending is allowed until a get_ticket response reports pending_bill "YES".
     */
    boolean bills_cleared = true;// an on paid ticket shud mean client should not be able to send any msg just clear the balance

    /**
     * Local path of the picked attachment, or "" when there is none; the send handler treats "" as
     * no file.
     */
    String evidence_path="";
    /**
     * Display name from the content resolver, uploaded as "file_name" beside the file itself.
     */
    String file_name="";
    TextView txtDocumentName, txtRemoveDoc;


    String fileName = "";
    // progress dialog
    private ProgressDialog pDialog;
    /**
     * Id passed to showDialog and dismissDialog, and matched in onCreateDialog.
     */
    public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
    /**
     * Created in onCreateDialog; onProgressUpdate writes the percentage into it.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Set by the chat-list tap and read later by DownloadFileAsync and onCreateDialog, so only one
     * download target is held at a time; a new tap overwrites it.
     */
    String fileNameDownload = "";
    /**
     * Full URL of the attachment being downloaded; doInBackground reads this field rather than its
     * argument.
     */
    String fileURL = "";
    /**
     * Evaluated once when the activity object is constructed; every download path is built under
     * it.
     */
    File rootDir = Environment.getExternalStorageDirectory();
    LinearLayout lnDocumentList;






    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_chat);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Empty VM policy so file:// URIs can be handed to other apps
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        // An empty VM policy turns off the file-URI exposure check, which is what lets the
        // Uri.fromFile intents below start without throwing FileUriExposedException on newer
        // Android versions.
        StrictMode.setVmPolicy(builder.build());

        jawnieLib = new Jawnie_Lib(TicketChat.this);

        imgSendMessage = findViewById(R.id.imgSendMessage);
        imgAttachFile = findViewById(R.id.imgAttachFile);

        txtDocumentName = findViewById(R.id.txtDocumentName);
        lnDocumentList = findViewById(R.id.lnDocumentList);
        txtRemoveDoc = findViewById(R.id.txtRemoveFile);
        // Drops the pending attachment locally only; nothing is sent to the server.
        txtRemoveDoc.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               evidence_path ="";
               file_name = "";
               lnDocumentList.setVisibility(View.GONE);
           }
       });


        imgAttachFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                startActivityForResult(intent, 7);
            }
        });




        txtMessage = findViewById(R.id.txtMessage);



        btnPayBill = findViewById(R.id.btnPayBill);
        btnPayBill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The response comes back under the "pay_ticket_bill" tag; on success the ticket
                // is reloaded, which recomputes bills_cleared from the server.
                RequestParams params = new RequestParams();
                params.put("client", jawnieLib.get_user_id());
                params.put("ticket_id", ticket_id);
                new Jawnie_Lib.AsyncAccessServer(TicketChat.this, params, TicketChat.this, "pay_ticket_bill", true).execute();


            }
        });

        imgSendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //check and make sure bills are cleared else stopp
                if (bills_cleared ==  false){
                    // An unpaid bill blocks both text and attachments, whatever has been typed.
                    jawnieLib.showDiag("Oops!", "There are pending bills on this ticket. Please clear it off to continue receiving services from this consultant");
                }else{
                    //check validation before proceeddin
                    String message = txtMessage.getText().toString().trim();
                    // Sending needs text or a file. For example, input of "   " trims to "", and
                    // with no attachment that only shows the toast.
                    if (message.equals("") && evidence_path.equals("")){
                        Toast.makeText(TicketChat.this, "Provide a message or attach a file to send", Toast.LENGTH_SHORT).show();
                    }else{
                        //Send the message to the server
                        RequestParams params = new RequestParams();
                        params.put("client", jawnieLib.get_user_id());
                        params.put("ticket_id", ticket_id);
                        params.put("text", message);
                        params.put("seen", "NO");



                        // If opening the file throws FileNotFoundException, the toast is shown and
                        // execution still reaches the request below, which then goes out without
                        // "chat_file".
                        if (!evidence_path.equals("")) {
                            try {
                                //attach the selected file
                                File chatFile = new File(evidence_path);
                                params.put("chat_file", chatFile);
                                params.put("file_name", file_name);//file name to upload

                            } catch (FileNotFoundException e) {
                                Toast.makeText(TicketChat.this, "Error : " + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        }


                        // A success under "add_ticket_chat" clears the input and attachment and
                        // reloads the thread.
                        new Jawnie_Lib.AsyncAccessServer(TicketChat.this, params, TicketChat.this, "add_ticket_chat", true).execute();

                    }
                }


            }
        });




        list = findViewById(R.id.lstChats);

        // This must be read before get_ticket, because both requests started there send ticket_id.
        ticket_id = getIntent().getStringExtra("ticket_id");
        Toast.makeText(this, "Ticket : "+ticket_id, Toast.LENGTH_SHORT).show();

        //Load the ticket details and its chats
        get_ticket(true);


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 7 with RESULT_OK is handled; a cancelled pick leaves any earlier
        // attachment in place.
        if (requestCode == 7 && resultCode == RESULT_OK) {
            String path = data.getData().getPath();
            // This resolved local path is what the send handler uploads.
            evidence_path = PathUtils.getPath(TicketChat.this, data.getData());


            File sourceLocation = new File(path);
            String pickedFileName = sourceLocation.getName();


            Uri returnUri = data.getData();
            // The content resolver supplies the display name and byte size, which the URI path
            // alone does not give.
            Cursor returnCursor =
                    getContentResolver().query(returnUri, null, null, null, null);
            /*
             * Get the column indexes of the data in the Cursor,
             * move to the first row in the Cursor, get the data,
             * and display it.
             */
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
            // The cursor must be moved to its first row before the columns can be read.
            returnCursor.moveToFirst();
            // Shows, for example, "name (size)", with the size formatted by
            // Jawnie_Lib.getStringSizeLengthFile.
            txtDocumentName.setText(returnCursor.getString(nameIndex) + " (" + Jawnie_Lib.getStringSizeLengthFile(returnCursor.getLong(sizeIndex)) + ")");
            // The uploaded name is the provider's display name, not the last segment of the URI
            // path.
            file_name = returnCursor.getString(nameIndex);//get actual filename from here
            returnCursor.close();
            lnDocumentList.setVisibility(View.VISIBLE);
        }
    }




    /**
     * Starts the details request with the caller's choice of progress display, then starts the
     * chat request without one; each response is handled on its own by its tag in processFinish.
     */
    public void get_ticket(boolean progress) {
        RequestParams params, mParam = new RequestParams();
        params = new RequestParams();
        params.put("client", jawnieLib.get_user_id());
        params.put("ticket", ticket_id);
        // The "get_ticket" response fills the header views and sets bills_cleared.
        new Jawnie_Lib.AsyncAccessServer(TicketChat.this, params, TicketChat.this, "get_ticket", progress).execute();

        get_chats();
    }

    public void get_chats() {
        RequestParams params = new RequestParams();
        params.put("client", jawnieLib.get_user_id());
        params.put("ticket", ticket_id);
        // Passes false for progress, so refreshing the chat thread shows no progress indicator.
        new Jawnie_Lib.AsyncAccessServer(TicketChat.this, params, TicketChat.this, "get_ticket_chats", false).execute();
    }
    @Override
    public void processFinish(final String output, final String tag_res) {
        // Responses are posted to the main looper because every branch touches views.
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {

                    // Every response must carry "status" and "message"; if either is missing, a
                    // JSONException is thrown and the catch at the end shows it in a dialog.
                    JSONObject jObject = new JSONObject(output);
                    String status = jObject.getString("status");
                    String message = jObject.getString("message");
                    if (tag_res == "get_ticket") {

                        if (status.equals("SUCC")) {
                            //This is loading real data from online servers
                            JSONArray data = jObject.getJSONArray("data");
                            // Each entry writes to the same header views, so if the array holds
                            // several tickets, the last one is what stays on screen.
                            for (int i = 0; i < data.length(); i++) {
                                org.json.JSONObject j = data.getJSONObject(i);
                                TextView txtTitle = findViewById(R.id.txtTitle);
                                txtTitle.setText(j.getString("title"));
                                TextView txtDescription = findViewById(R.id.txtDescription);
                                txtDescription.setText(j.getString("description"));
                                TextView txtStatus = findViewById(R.id.txtStatus);
                                txtStatus.setText(j.getString("status_"));
                                TextView txtTime = findViewById(R.id.txtTime);
                                txtTime.setText(j.getString("timestamp"));
                                TextView txtClient = findViewById(R.id.txtClient);
                                txtClient.setText(j.getString("client_name"));



                                //Change the color according to status
                                if (j.getString("status_").equals("PENDING")) {
                                    txtStatus.setTextColor(Color.parseColor("#4D88D5"));
                                }
                                if (j.getString("status_").equals("OPEN")) {
                                    txtStatus.setTextColor(Color.parseColor("#FF4D00"));
                                }
                                if (j.getString("status_").equals("CLOSED")) {
                                    txtStatus.setTextColor(Color.parseColor("#5AC18E"));
                                }


                                final TextView txtConsultant = findViewById(R.id.txtConsultant);


                                txtConsultant.setText("Consultant : "+j.getString("consultant"));

                                // An empty consultant string hides the line entirely rather than
                                // showing a bare label.
                                if (j.getString("consultant").equals("")){
                                    //hide the consultant line if none is assigned
                                    txtConsultant.setVisibility(View.GONE);
                                }



                                // "YES" shows the balance panel with amount_due and blocks
                                // sending; any other value hides the panel and allows sending
                                // again.
                                if (j.getString("pending_bill").equals("YES")) {
                                    //Deactivate the ticket
                                    LinearLayout lytBillBalance = findViewById(R.id.lytBillBalance);
                                    lytBillBalance.setVisibility(View.VISIBLE);

                                    TextView txtBalance = findViewById(R.id.txtBalance);
                                    txtBalance.setText(j.getString("amount_due"));
                                    // This flag is the only thing the send handler checks before
                                    // posting.
                                    bills_cleared = false;
                                }else{
                                    LinearLayout lytBillBalance = findViewById(R.id.lytBillBalance);
                                    lytBillBalance.setVisibility(View.GONE);
                                    bills_cleared = true;


                                }
                            }
                        }
                    }

                    if (tag_res == "add_ticket_chat") {

                        if (status.equals("SUCC")) {
                            // Clears the same state as the remove link, plus the typed text, so
                            // that the next send starts empty.
                            txtMessage.setText("");
                            evidence_path ="";
                            file_name = "";
                            lnDocumentList.setVisibility(View.GONE);
                            txtDocumentName.setText("");


                            get_chats();//reload the messages
                            // get_ticket also calls get_chats, so a successful send requests the
                            // chat list twice.
                            get_ticket(false);
                        }
                    }
                    if (tag_res == "pay_ticket_bill") {
                        // A success reloads the ticket with a progress indicator to refresh the
                        // bill panel; "ERR" shows the server's message; any other status is
                        // ignored.
                        if (status.equals("SUCC")) {


                            jawnieLib.showDiag("Succes", "Payment successful. Thank you for subscribing to Mkulima Bora");
                            get_ticket(true);

                        } else if (status.equals("ERR")) {
                            jawnieLib.showDiag("Oops!", message);

                        }
                    }




                        if (tag_res=="get_ticket_chats") {
                        // "ERR" means there are no chats; the list keeps whatever it showed
                        // before.
                        if (status.equals("ERR")) {
                            //nothing to show
                        } else if (status.equals("SUCC")) {


                            JSONArray data = jObject.getJSONArray("data");
                            // Parallel lists in which one index is one chat; the click handler
                            // relies on these indexes matching the list positions.
                            final ArrayList<String> desc = new ArrayList<>();
                            final ArrayList<String> timestamp = new ArrayList<>();
                            final ArrayList<String> area = new ArrayList<>();
                            final ArrayList<String> photo = new ArrayList<>();
                            final ArrayList<String> isConsultant = new ArrayList<>();
                            final ArrayList<String> file = new ArrayList<>();
                            final ArrayList<String> file_name = new ArrayList<>();
                            final ArrayList<String> user_id = new ArrayList<>();
                            final ArrayList<String> chat_id_list = new ArrayList<>();

                            final ArrayList<String> seen = new ArrayList<>();
                            for (int i = 0; i < data.length(); i++) {
                                org.json.JSONObject j = data.getJSONObject(i);
                                desc.add(j.getString("text"));
                                timestamp.add(j.getString("timestamp"));
                                area.add("");
                                photo.add(j.getString("photo"));
                                // The chat's "client" value goes to the adapter in its
                                // isConsultant slot.
                                isConsultant.add(j.getString("client"));
                                file.add(j.getString("file"));
                                file_name.add(j.getString("file_name"));
                                user_id.add(j.getString("client_id"));
                                seen.add(j.getString("seen"));


                            }

                            // A fresh adapter replaces the old one on every reload.
                            TicketChatsAdapter adapter = new TicketChatsAdapter(TicketChat.this, timestamp, area, desc, photo, isConsultant, file, file_name, seen);
                            list.setAdapter(adapter);


                            list.scrollTo(data.length()-1,0);

                            // The listener captures the file and file_name lists of this response
                            // and is replaced on each reload.
                            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                                    // An empty "file" value means the chat has no attachment, so
                                    // the tap does nothing.
                                    if (!file.get(position).equals("")) {
                                        //Means there is a file: open it or download it first

                                        checkAndCreateDirectory("/mkulima_bora");
                                        // The server gives a relative path, and URLGEN is put in
                                        // front of it to form the download URL.
                                        fileURL = jawnieLib.URLGEN + file.get(position);


                                        fileNameDownload = file_name.get(position);
                                        // The name comes from the server, so it is checked below
                                        // before any use.
                                        String targetFileName = rootDir + "/mkulima_bora/" + fileNameDownload;
                                        File dirs = Environment.getExternalStorageDirectory();
                                        File sourceLocation = new File(targetFileName);

                                        // Canonical resolution catches names such as "../x.txt",
                                        // which resolve to rootDir/x.txt, outside the folder;
                                        // these are refused before anything is opened or
                                        // downloaded.
                                        if (!isInsideDownloadDir(sourceLocation)) {
                                            Toast.makeText(TicketChat.this, "Invalid file name", Toast.LENGTH_SHORT).show();
                                            return;
                                        }

                                        // A file with the same name already in the folder is
                                        // opened as it is, with no new download.
                                        if (sourceLocation.exists()) {

                                            //already downloaded, so open it


                                            Intent newIntent = new Intent(android.content.Intent.ACTION_VIEW);
                                            File file = new File(targetFileName);
                                            Uri path = Uri.fromFile(file);
                                            String fullPath = targetFileName.toString();
                                            // Matching uses contains on the whole path, and the
                                            // first branch that matches wins. For example,
                                            // "notes.docx" matches ".doc" and "a.pptx" matches
                                            // ".ppt", while "song.mp3" is given audio/x-wav.
                                            if (fullPath.contains(".doc") || fullPath.contains(".docx")) {
                                                // Word document
                                                newIntent.setDataAndType(path, "application/msword");
                                            } else if (fullPath.contains(".pdf")) {
                                                // PDF file
                                                newIntent.setDataAndType(path, "application/pdf");
                                            } else if (fullPath.contains(".ppt") || fullPath.contains(".pptx")) {
                                                // Powerpoint file
                                                newIntent.setDataAndType(path, "application/vnd.ms-powerpoint");
                                            } else if (fullPath.contains(".xls") || fullPath.contains(".xlsx")) {
                                                // Excel file
                                                newIntent.setDataAndType(path, "application/vnd.ms-excel");
                                            } else if (fullPath.contains(".zip") || fullPath.contains(".rar")) {
                                                // ZIP/RAR archive
                                                newIntent.setDataAndType(path, fullPath.contains(".zip") ? "application/zip" : "application/x-rar-compressed");
                                            } else if (fullPath.contains(".rtf")) {
                                                // RTF file
                                                newIntent.setDataAndType(path, "application/rtf");
                                            } else if (fullPath.contains(".wav") || fullPath.contains(".mp3")) {
                                                // WAV audio file
                                                newIntent.setDataAndType(path, "audio/x-wav");
                                            } else if (fullPath.contains(".gif")) {
                                                // GIF file
                                                newIntent.setDataAndType(path, "image/gif");
                                            } else if (fullPath.contains(".jpg") || fullPath.contains(".jpeg") || fullPath.contains(".png")) {
                                                // JPG file
                                                newIntent.setDataAndType(path, "image/jpeg");
                                            } else if (fullPath.contains(".txt")) {
                                                // Text file
                                                newIntent.setDataAndType(path, "text/plain");
                                            } else if (fullPath.contains(".3gp") || fullPath.contains(".mpg") || fullPath.contains(".mpeg") || fullPath.contains(".mpe") || fullPath.contains(".mp4") || fullPath.contains(".avi")) {
                                                // Video files
                                                newIntent.setDataAndType(path, "video/*");
                                            } else {
                                                newIntent.setDataAndType(path, "*/*");// unknown type
                                            }
                                            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            startActivity(newIntent);
                                        } else {
                                            // go download if not downloaded
                                            new DownloadFileAsync().execute(fileURL);
                                        }

                                    }
                                }
                            });

                        }

                    }
                } catch (JSONException e) {
                    jawnieLib.showDiag("Json.. Error : ", e.getMessage().toString());
                    e.printStackTrace();
                }
            }
        });
    }




    //Thisis the part responsible for reading data online, downloads and redirects them accordingly
    public class DownloadFileAsync extends AsyncTask<String, String, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The first showDialog for this id calls onCreateDialog, which builds mProgressDialog;
            // later calls reuse the dialog already built.
            showDialog(DIALOG_DOWNLOAD_PROGRESS);
            // dialog box
        }

        @Override
        protected String doInBackground(String... aurl) {
            int count;
            try {
                File outFile = new File(rootDir + "/mkulima_bora/", fileNameDownload);
                // Repeats the folder check on this exact name before any file is created.
                if (!isInsideDownloadDir(outFile)) {
                    return "Invalid file name";
                }
                URL url = new URL(fileURL);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setDoOutput(true);
                connection.connect();
                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int totallength = connection.getContentLength();
                // write the file in
                FileOutputStream f_output_stream = new FileOutputStream(outFile);
                // input takes all the data
                InputStream inp_stream = connection.getInputStream();
                // Copies 1 KB at a time; read returns -1 at the end of the stream, which ends the
                // loop.
                byte data[] = new byte[1024];
                long total = 0;
                // do the writing from while
                while ((count = inp_stream.read(data)) > 0) {
                    // For example, 51200 bytes of 102400 published gives "50", on the 0–100 scale
                    // that the progress dialog's max expects.
                    total += count;
                    // publishing the progress....
                    // The integer specified is to be displayed in % that's percentage
                    publishProgress("" + (int) ((total * 100) / totallength));
                    //write data to files
                    f_output_stream.write(data, 0, count);
                } // stop writing and close the file
                // Any exception is returned as the error, and the partly written file is removed,
                // so that onPostExecute shows the error and a later tap downloads it again.
                f_output_stream.close();
            } catch (Exception e) {
                // Removes whatever part of the file was written, so its existence is not later
                // taken to mean a finished download.
                new File(rootDir + "/mkulima_bora/", fileNameDownload).delete();
                return "Error : " + e.getLocalizedMessage();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // showing the download % on progress bar
            Log.d("AsyncHttpClient", progress[0]);
            // The progress type of this task is String, so the percentage is parsed back into an
            // int here.
            mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String error) {
            // Dismissed before the error check, so the dialog closes whether or not the download
            // worked.
            dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
            if (error != null) {
                Toast.makeText(TicketChat.this, error, Toast.LENGTH_SHORT).show();
                return;
            }
            // Display File
            String targetFileName = rootDir + "/mkulima_bora/" + fileNameDownload;

            Intent newIntent = new Intent(android.content.Intent.ACTION_VIEW);
            File file = new File(targetFileName);
            Uri path = Uri.fromFile(file);
            String fullPath = targetFileName.toString();
            if (fullPath.contains(".doc") || fullPath.contains(".docx")) {
                // Word document
                newIntent.setDataAndType(path, "application/msword");
            } else if (fullPath.contains(".pdf")) {
                // PDF file
                newIntent.setDataAndType(path, "application/pdf");
            } else if (fullPath.contains(".ppt") || fullPath.contains(".pptx")) {
                // Powerpoint file
                newIntent.setDataAndType(path, "application/vnd.ms-powerpoint");
            } else if (fullPath.contains(".xls") || fullPath.contains(".xlsx")) {
                // Excel file
                newIntent.setDataAndType(path, "application/vnd.ms-excel");
            } else if (fullPath.contains(".zip") || fullPath.contains(".rar")) {
                // ZIP/RAR archive
                newIntent.setDataAndType(path, fullPath.contains(".zip") ? "application/zip" : "application/x-rar-compressed");
            } else if (fullPath.contains(".rtf")) {
                // RTF file
                newIntent.setDataAndType(path, "application/rtf");
            } else if (fullPath.contains(".wav") || fullPath.contains(".mp3")) {
                // WAV audio file
                newIntent.setDataAndType(path, "audio/x-wav");
            } else if (fullPath.contains(".gif")) {
                // GIF file
                newIntent.setDataAndType(path, "image/gif");
            } else if (fullPath.contains(".jpg") || fullPath.contains(".jpeg") || fullPath.contains(".png")) {
                // JPG file
                newIntent.setDataAndType(path, "image/jpeg");
            } else if (fullPath.contains(".txt")) {
                // Text file
                newIntent.setDataAndType(path, "text/plain");
            } else if (fullPath.contains(".3gp") || fullPath.contains(".mpg") || fullPath.contains(".mpeg") || fullPath.contains(".mpe") || fullPath.contains(".mp4") || fullPath.contains(".avi")) {
                // Video files
                newIntent.setDataAndType(path, "video/*");
            } else {
                newIntent.setDataAndType(path, "*/*");// unknown type
            }
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(newIntent);
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test; an IOException
     * counts as outside the folder.
     */
    private boolean isInsideDownloadDir(File target) {
        try {
            String base = new File(rootDir, "mkulima_bora").getCanonicalPath();
            // Adding the separator stops a sibling such as a folder whose name merely starts with
            // the same text from passing, and the folder itself does not pass either.
            return target.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public void checkAndCreateDirectory(String dirName) {
        // dirName is joined to rootDir as it is, so it has to begin with a separator, as
        // "/mkulima_bora" does.
        File new_dir = new File(rootDir + dirName);
        if (!new_dir.exists()) {
            new_dir.mkdirs();
        }
    }
    // show function
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        // Only DIALOG_DOWNLOAD_PROGRESS builds a dialog; any other id returns null.
        switch (id) {
            case DIALOG_DOWNLOAD_PROGRESS: // configuration details
                mProgressDialog = new ProgressDialog(this);
                // The message is set when the dialog is built, so it shows the name of the file
                // held when the dialog was first created.
                mProgressDialog.setMessage("Downloading " + fileNameDownload);
                mProgressDialog.setIndeterminate(false);
                // A max of 100 matches the percentage published by doInBackground.
                mProgressDialog.setMax(100);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setCancelable(true);
                mProgressDialog.show();
                return mProgressDialog;
            default://none
                return null;
        }
    }
}
