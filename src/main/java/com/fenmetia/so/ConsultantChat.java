/*
 * Shows one support ticket and its chat thread: it loads the ticket header and the messages from
 * the server, posts text with an optional attached file, bills the ticket, pays its bill, takes
 * the case or closes it, and opens files sent in the chat. Every server call goes through
 * Jawnie_Lib.AsyncAccessServer with a tag string. processFinish receives each reply with that same
 * tag, moves to the main thread and branches on the tag to update views or start the next request.
 * The ticket id is read from the launching intent before the first request. The picked attachment
 * is held in evidence_path and file_name from the picker result until a successful send, and each
 * download shares fileURL and fileNameDownload between the row click handler, the progress dialog
 * and DownloadFileAsync.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsultantChat extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {

    /**
     * Source of the user id, the dialogs, the URL prefix and the server task used throughout; it
     * is created in onCreate before any listener or request can reach it.
     */
    Jawnie_Lib j;
    /**
     * Taken from the launching intent's "ticket_id" extra and sent with every request, under
     * "ticket" for loads and take_case and under "ticket_id" for the chat, bill, pay and close
     * calls.
     */
    String ticket_id;
    ImageView imgSendMessage;
    TextView txtDocumentName,txtRemoveDoc;
    ImageView imgAttachFile;
    LinearLayout lnDocumentList;



    EditText txtMessage;
    Button btnPayBill;
    ListView list;
    Button btnCloseCase,btnSendReviewNow;
    Button btnBillClient,btnAddReview,btnTakeCase;
    EditText txtBill;
    EditText txtReview;
    EditText txtRemark;
    RatingBar rtRatingNow;
    /**
     * Checked before a message is sent; while false, the send button shows a pending-bill dialog
     * and posts nothing.
     */
    boolean bills_cleared = true;
    /**
     * File path of the attachment as resolved by PathUtils; an empty string means nothing is
     * attached. The remove link and a successful send both clear it.
     */
    String evidence_path = "";



    /**
     * Display name of the attachment from the content provider, sent as "file_name"; it is set and
     * cleared together with evidence_path.
     */
    String file_name="";
    String fileName="";
    /**
     * Last path segment of the tapped chat file's name; it forms the save path, the progress
     * message and the viewer path, so it must stay unchanged while a download runs.
     */
    String fileNameDownload="";
    /**
     * Full download address, URLGEN followed by the chat's file field; it is set by the row click
     * handler just before DownloadFileAsync reads it.
     */
    String fileURL = "";
    /**
     * Base of the download folder; downloaded files are saved and looked up in a fixed subfolder
     * of it.
     */
    File rootDir = Environment.getExternalStorageDirectory();
    private ProgressDialog pDialog;
    /**
     * Id passed to showDialog and dismissDialog, so that onCreateDialog builds the horizontal
     * download progress bar.
     */
    public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
    /**
     * Built in onCreateDialog and updated from onProgressUpdate, so the dialog has to be shown
     * before any progress arrives.
     */
    private ProgressDialog mProgressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consultant_chat);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // Created before any listener is wired, because every handler and get_ticket use it.
        j = new Jawnie_Lib(ConsultantChat.this);
        imgSendMessage = findViewById(R.id.imgSendMessage);
        imgAttachFile = findViewById(R.id.imgAttachFile);
        txtDocumentName = findViewById(R.id.txtDocumentName);
        lnDocumentList = findViewById(R.id.lnDocumentList);


        btnCloseCase = findViewById(R.id.btnCloseCase);

        // Opens a focusable popup that asks for a closing remark. A non-empty remark posts
        // close_ticket and closes the popup.
        btnCloseCase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutInflater layoutInflater
                        = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                final View popupView = layoutInflater.inflate(R.layout.close_ticket_popup, null);
                final PopupWindow popupWindow = new PopupWindow(
                        popupView,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        true);

                // btnSendReviewNow and txtRemark are fields shared with the bill popup, so they
                // refer to whichever popup was opened last.
                btnSendReviewNow = popupView.findViewById(R.id.btnCloseCaseNow);
                txtRemark = popupView.findViewById(R.id.txtRemark);
                popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);


                btnSendReviewNow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String remark = txtRemark.getText().toString();

                        // Only the exact empty string is refused; the remark is not trimmed, so a
                        // remark made only of spaces is accepted.
                        if(remark.equals("")){
                            j.showDiag("Error","Enter a remark");
                            return;
                        }

                        RequestParams p = new RequestParams();

                        p.put("consultant",j.get_user_id());
                        p.put("client",j.get_user_id());
                        p.put("ticket_id",ticket_id);
                        p.put("remarks",remark);


                        new Jawnie_Lib.AsyncAccessServer(ConsultantChat.this,p,ConsultantChat.this,"close_ticket",true).execute();

                        // The popup closes as soon as the request starts, without waiting; the
                        // result appears later through processFinish.
                        popupWindow.dismiss();


                    }
                });

                // Consumes every touch on the popup's own content view.
                popupView.setOnTouchListener(new View.OnTouchListener(){
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        return true;
                    }
                });






            }
        });

        btnTakeCase = findViewById(R.id.btnTakeCase);
        // The button is made visible by the get_ticket reply only when the ticket has no
        // consultant_id.
        btnTakeCase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                take_case();

            }
        });

        btnBillClient = findViewById(R.id.btnBillClient);
        // Opens a popup that takes an amount and an optional remark, then posts bill_ticket for
        // this ticket.
        btnBillClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                LayoutInflater layoutInflater
                        = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                final View popupView = layoutInflater.inflate(R.layout.bill_ticket_popup, null);
                final PopupWindow popupWindow = new PopupWindow(
                        popupView,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        true);

                btnSendReviewNow = popupView.findViewById(R.id.btnSendReviewNow);
                txtRemark = popupView.findViewById(R.id.txtRemark);
                txtBill = popupView.findViewById(R.id.txtBill);
                popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);


                btnSendReviewNow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String remark = txtRemark.getText().toString();
                        String amount = txtBill.getText().toString();

                        // The amount is sent exactly as typed; only an empty field is refused, and
                        // its numeric form is not checked here.
                        if(amount.equals("")){
                            j.showDiag("Error","Enter an amount to bill");
                            return;
                        }

                        RequestParams p = new RequestParams();

                        p.put("consultant",j.get_user_id());
                        p.put("amount_due",amount);
                        p.put("ticket_id",ticket_id);
                        p.put("remarks",remark);


                        new Jawnie_Lib.AsyncAccessServer(ConsultantChat.this,p,ConsultantChat.this,"bill_ticket",true).execute();

                        popupWindow.dismiss();


                    }
                });

                popupView.setOnTouchListener(new View.OnTouchListener(){
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        return true;
                    }
                });

            }
        });

        txtRemoveDoc=findViewById(R.id.txtRemoveFile);
        // Forgets the pending attachment so that the next send carries only text; the name label
        // keeps its old text until a new pick or a successful send replaces it.
        txtRemoveDoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                evidence_path = "";
                file_name = "";

                lnDocumentList.setVisibility(View.GONE);
            }
        });

        // Request code 7 links this picker to the branch in onActivityResult; any MIME type may be
        // picked.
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
        // Posts pay_ticket_bill. On SUCC the reply handler reloads the ticket so the bill line
        // updates, and on ERR it shows the server's message.
        btnPayBill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                RequestParams p = new RequestParams();
                p.put("client",j.get_user_id());
                p.put("ticket_id",ticket_id);

                new Jawnie_Lib.AsyncAccessServer(ConsultantChat.this,p,ConsultantChat.this,"pay_ticket_bill",true).execute();

            }
        });

        imgSendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                if(!bills_cleared){
                    j.showDiag("Oops!","There are pending bills on this ticket. " +
                            "Please clear it off to continue receiving services from this consultant");
                    return;
                }






                // The text is trimmed, so a message made only of spaces counts as empty.
                String message = txtMessage.getText().toString().trim();

                // A send needs text or an attachment; with neither, only a toast appears and
                // nothing is posted.
                if(message.equals("") && evidence_path.equals("")){

                    Toast.makeText(ConsultantChat.this,
                            "Provide a message or attach a file to send",Toast.LENGTH_SHORT).show();

                }
                else{

                    RequestParams p = new RequestParams();
                    p.put("client",j.get_user_id());
                    p.put("consultant",j.get_user_id());
                    p.put("ticket_id",ticket_id);
                    p.put("text",message);
                    // Each new message is posted as unseen.
                    p.put("seen","NO");

                    // The file is added only while a path is held. If RequestParams throws
                    // FileNotFoundException, the toast is shown, "file_name" is skipped, and the
                    // message is still posted without the file.
                    if(!evidence_path.equals("") ) {
                        try {

                            File myFile = new File(evidence_path);
                            p.put("chat_file",myFile);
                            p.put("file_name",file_name);

                        }
                        catch (FileNotFoundException e) {
                            Toast.makeText(ConsultantChat.this,"Error : " + e.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }


                    // The draft and the attachment are cleared only after a SUCC reply, in
                    // processFinish, so a failed send keeps them for another try.
                    new Jawnie_Lib.AsyncAccessServer(ConsultantChat.this,p,ConsultantChat.this,"add_ticket_chat",true).execute();
                }

            }
        });

        list = findViewById(R.id.lstChats);



        Intent mIntent = getIntent();
        // Read before get_ticket runs, so the first requests already carry the id; a missing extra
        // leaves it null.
        ticket_id = mIntent.getStringExtra("ticket_id");



        // get_ticket also starts get_chats, so the header and the chat list load in parallel.
        get_ticket();

    }

    /**
     * Uses the key "ticket", like get_ticket and get_chats. The chat, bill and close calls use
     * "ticket_id".
     */
    public void take_case(){
        RequestParams p = new RequestParams();
        p.put("client",j.get_user_id());
        p.put("ticket",ticket_id);



        new Jawnie_Lib.AsyncAccessServer(ConsultantChat.this,p,ConsultantChat.this,"take_case",false).execute();

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the picker started with code 7 is handled, and a cancelled pick leaves the current
        // attachment unchanged.
        if(requestCode == 7) {
            if(resultCode == RESULT_OK) {

                String pathtofile=data.getData().getPath();

                // PathUtils turns the content Uri into a file path for the upload, while the label
                // and the name sent with the file come from the provider query below.
                evidence_path = (PathUtils.getPath( ConsultantChat.this,data.getData()));

                String filename = new File(pathtofile).getName();





                Uri uri =data.getData();
                // The provider's DISPLAY_NAME and SIZE columns supply the label, for example a
                // file named report.pdf shown with its byte size formatted by
                // getStringSizeLengthFile.
                Cursor mCursor = getContentResolver().query(uri, null, null, null, null);
                int nameIndex = mCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = mCursor.getColumnIndex(OpenableColumns.SIZE);
                // The cursor must be moved to its first row before any column can be read.
                mCursor.moveToFirst();


                txtDocumentName.setText(mCursor.getString(nameIndex) +  " (" + Jawnie_Lib.getStringSizeLengthFile(mCursor.getLong(sizeIndex)) + ")");

                file_name = mCursor.getString(nameIndex);
                // The cursor is closed once the name and size have been read.
                mCursor.close();

                // Reveals the attachment row with its name and the remove link.
                lnDocumentList.setVisibility(View.VISIBLE);



            }

        }
    }

    /**
     * Called on start and again after a successful payment or close, so the header shows the new
     * status and bill.
     */
    public void get_ticket(){
        RequestParams p = new RequestParams();
        p.put("client",j.get_user_id());
        p.put("ticket",ticket_id);



        new Jawnie_Lib.AsyncAccessServer(ConsultantChat.this,p,ConsultantChat.this,"get_ticket",true).execute();

        get_chats();

    }

    /**
     * Reloads the whole chat thread. It runs on start, after a successful send and after billing,
     * and its reply replaces the list's adapter.
     */
    public void get_chats(){
        RequestParams p = new RequestParams();
        p.put("client",j.get_user_id());
        p.put("ticket",ticket_id);



        new Jawnie_Lib.AsyncAccessServer(ConsultantChat.this,p,ConsultantChat.this,"get_ticket_chats",false).execute();

    }

    /**
     * Receives each reply with the tag given to its task and reposts the handling to the main
     * thread, where views may be changed. A reply that is not JSON, or lacks "status" or
     * "message", raises JSONException and ends in the error dialog at the bottom.
     */
    @Override
    public void processFinish(String output,String tag_res) {

        Handler mainHandler = new Handler(Looper.getMainLooper());

        final String finalOutput = output;
        final String finalTag_res = tag_res;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {


                    JSONObject response = new JSONObject(finalOutput);
                    String status = response.getString("status");
                    String message = response.getString("message");

                    // Each row in data fills the same header views, so with several rows the last
                    // one wins and with none the header stays unchanged.
                    if(finalTag_res == "get_ticket"){

                        if(status.equals("SUCC")){
                            JSONArray data = response.getJSONArray("data");
                            int i =0;
                            for (i=0; i <data.length();i++) {
                                JSONObject post_detail = data.getJSONObject(i);

                                TextView txtTitle = findViewById(R.id.txtTitle);
                                txtTitle.setText(post_detail.getString("title"));

                                TextView txtDescription = findViewById(R.id.txtDescription);
                                txtDescription.setText(post_detail.getString("description"));

                                TextView txtStatus = findViewById(R.id.txtStatus);
                                txtStatus.setText(post_detail.getString("status_"));

                                TextView txtTime = findViewById(R.id.txtTime);
                                txtTime.setText(post_detail.getString("timestamp"));

                                TextView txtClient = findViewById(R.id.txtClient);
                                txtClient.setText(post_detail.getString("client_name"));

                                // The status text colour follows the value; any status other than
                                // these three keeps the default colour.
                                if(post_detail.getString("status_").equals("PENDING")){
                                    txtStatus.setTextColor(Color.parseColor("#4D88D5"));
                                }

                                if(post_detail.getString("status_").equals("OPEN")){
                                    txtStatus.setTextColor(Color.parseColor("#FF4D00"));
                                }

                                if(post_detail.getString("status_").equals("CLOSED")){
                                    txtStatus.setTextColor(Color.parseColor("#5AC18E"));
                                }

                                TextView txtConsultant = findViewById(R.id.txtConsultant);
                                txtConsultant.setText("Consultant : " + post_detail.getString("consultant"));

                                // The consultant line is hidden when no consultant name is set.
                                if(post_detail.getString("consultant").equals("")){
                                    txtConsultant.setVisibility(View.GONE);
                                }

                                // The bill line shows the server's amount_due only when
                                // pending_bill is "YES"; otherwise it shows a zero amount.
                                if(post_detail.getString("pending_bill").equals("YES")){
                                    TextView txtBills = findViewById(R.id.txtBills);
                                    txtBills.setText("Bill due on this ticket : " + post_detail.getString("amount_due"));
                                }
                                else{
                                    TextView txtBills = findViewById(R.id.txtBills);
                                    txtBills.setText("Bill due on this ticket : Ksh 0.00");
                                }


                                // This is the only place in the shown code that makes the
                                // take-case button visible, and it does so only when no
                                // consultant_id is set; a successful take_case hides it again.
                                if(post_detail.getString("consultant_id").equals("")){
                                    btnTakeCase.setVisibility(View.VISIBLE);
                                }

                            }
                        }


                    }
                    else
                    if(finalTag_res == "add_ticket_chat") {
                        if (status.equals("SUCC")) {

                            // Clears the draft and the attachment state only once the server has
                            // accepted the message, then reloads the chats so the new message
                            // appears.
                            txtMessage.setText("");
                            evidence_path = "";
                            file_name = "";

                            lnDocumentList.setVisibility(View.GONE);
                            txtDocumentName.setText("");

                            get_chats();


                        }

                    }
                    else
                    if(finalTag_res == "pay_ticket_bill") {
                        if (status.equals("SUCC")) {

                            // Reloads the ticket so the header's bill line reflects the payment.
                            j.showDiag("Succes","Payment successful. Thank you for subscribing to Mkulima Bora");
                            get_ticket();



                        }
                        else if(status.equals("ERR")){
                            j.showDiag("Oops!",message);

                        }

                    }
                    else
                    if(finalTag_res == "take_case") {
                        if (status.equals("SUCC")) {

                            // Hides the button so the same case cannot be taken twice from this
                            // screen.
                            j.showDiag("Success","You have taken the case. Handle the client to his satisfaction");
                            btnTakeCase.setVisibility(View.GONE);


                        }
                    }
                    else
                    if(finalTag_res == "close_ticket") {
                        if (status.equals("SUCC")) {

                            j.showDiag("Success","Ticket has been closed");
                            // Reloads the header to show the new status and hides the close
                            // button.
                            get_ticket();
                            btnCloseCase.setVisibility(View.GONE);


                        }
                    }
                    else
                    if(finalTag_res == "bill_ticket") {
                        if (status.equals("SUCC")) {

                            // Reloads the chats, not the header, so the bill line stays as it was
                            // until the ticket is loaded again.
                            j.showDiag("Success","Bill as been sent to the client");
                           get_chats();


                        }

                    }
                    else
                    if(finalTag_res == "get_ticket_chats") {

                        // An ERR reply leaves the current list and adapter as they are.
                        if (status.equals("ERR")) {

                        }
                        else
                        if(status.equals("SUCC")){
                            JSONArray data = response.getJSONArray("data");

                            // Parallel lists with one slot per chat row, so index i in every list
                            // describes row i and matches adapter position i.
                            ArrayList<String> text = new ArrayList<String>();
                            ArrayList<String> timestamp = new ArrayList<String>();
                            ArrayList<String> area = new ArrayList<String>();
                            ArrayList<String> photo = new ArrayList<String>();
                            ArrayList<String> time = new ArrayList<String>();

                            ArrayList<String> from_consultant = new ArrayList<String>();
                            ArrayList<String> media_url = new ArrayList<String>();
                            ArrayList<String> file_name = new ArrayList<String>();
                            ArrayList<String> user_id = new ArrayList<String>();
                            ArrayList<String> seen = new ArrayList<String>();

                            int i =0;
                            for (i=0; i <data.length();i++) {
                                JSONObject post_detail = data.getJSONObject(i);



                                text.add(post_detail.getString("text"));
                                timestamp.add(post_detail.getString("timestamp"));
                                // Every row gets an empty area value, keeping that list the same
                                // length as the others.
                                area.add("");
                                photo.add(post_detail.getString("photo"));
                                // The reply's "client" field is what the adapter receives as
                                // from_consultant.
                                from_consultant.add(post_detail.getString("client"));
                                media_url.add(post_detail.getString("file"));
                                file_name.add(post_detail.getString("file_name"));
                                user_id.add(post_detail.getString("client_id"));
                                seen.add(post_detail.getString("seen"));


                            }
                            // The adapter is rebuilt on each reload rather than updated, so list
                            // scroll state is not carried over.
                            TicketChatsAdapter adapter=new TicketChatsAdapter( ConsultantChat.this, timestamp, area, text,photo,from_consultant,media_url,file_name,seen);
                            list.setAdapter(adapter);
                            // The listener captures this reply's media_url and file_name lists, so
                            // positions map to the rows just loaded.
                            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                                    // Rows with an empty file field ignore taps.
                                    if(!media_url.get(position).equals("")){

                                        // Makes sure the download folder exists before a file is
                                        // checked for or saved.
                                        checkAndCreateDirectory("/mkulima_bora");
                                        fileURL = j.URLGEN + media_url.get(position);
                                        // Only the last path segment of the chat's file name is
                                        // kept, so any directory parts in it are dropped from the
                                        // save path.
                                        fileNameDownload = new File(file_name.get(position)).getName();

                                        // An empty name or a "." or ".." entry cannot name a file
                                        // in the folder, so such taps do nothing.
                                        if (fileNameDownload.isEmpty() || fileNameDownload.equals(".") || fileNameDownload.equals("..")) {
                                            return;
                                        }

                                        String pathtofile = rootDir + "/mkulima_bora/" + fileNameDownload;

                                        File extStore = Environment.getExternalStorageDirectory();
                                        File myFile = new File(pathtofile);

                                        // A file of the same name that is already in the folder is
                                        // opened without downloading again, even if it came from
                                        // another chat.
                                        if (myFile.exists()) {


                                            Intent i = new Intent(Intent.ACTION_VIEW);
                                            Uri ur=Uri.fromFile(new File(pathtofile));

                                            // The MIME type comes from the first substring match
                                            // in this order, so slides.pptx matches ".ppt" and
                                            // gets the PowerPoint type, report.docx matches
                                            // ".doc", and photo.png gets image/jpeg.
                                            if (pathtofile.toString().contains(".doc") || pathtofile.toString().contains(".docx")) {

                                                i.setDataAndType(ur, "application/msword");
                                            }
                                            else if(pathtofile.toString().contains(".pdf")) {

                                                i.setDataAndType(ur, "application/pdf");
                                            }
                                            else if(pathtofile.toString().contains(".ppt") || pathtofile.toString().contains(".pptx")) {

                                                i.setDataAndType(ur, "application/vnd.ms-powerpoint");
                                            }
                                            else if(pathtofile.toString().contains(".xls") || pathtofile.toString().contains(".xlsx")){

                                                i.setDataAndType(ur, "application/vnd.ms-excel");
                                            }
                                            else if(pathtofile.toString().contains(".zip") || pathtofile.toString().contains(".rar")) {

                                                i.setDataAndType(ur, pathtofile.contains(".zip") ? "application/zip" : "application/x-rar-compressed");
                                            }
                                            else if(pathtofile.toString().contains(".rtf")) {

                                                i.setDataAndType(ur, "application/rtf"); }
                                            else if(pathtofile.toString().contains(".wav") || pathtofile.toString().contains(".mp3")) {

                                                i.setDataAndType(ur, "audio/x-wav"); }
                                            else if(pathtofile.toString().contains(".gif")) {

                                                i.setDataAndType(ur, "image/gif");   }

                                            else if(pathtofile.toString().contains(".jpg") || pathtofile.toString().contains(".jpeg") || pathtofile.toString().contains(".png")) {

                                                i.setDataAndType(ur, "image/jpeg");    }

                                            else if(pathtofile.toString().contains(".txt")) {

                                                i.setDataAndType(ur, "text/plain");         }

                                            else if(pathtofile.toString().contains(".3gp") || pathtofile.toString().contains(".mpg")  ||

                                                    pathtofile.toString().contains(".mpeg") ||  pathtofile.toString().contains(".mpe")   ||

                                                    pathtofile.toString().contains(".mp4") || pathtofile.toString().contains(".avi"))     {i.setDataAndType(ur, "video/*");  }


                                            else{
                                                // Any extension not listed is opened with a wildcard
                                                // type, leaving the choice of app to the system.
                                                i.setDataAndType(ur, "*/*");
                                            }


                                            // The viewer starts in a new task, with read
                                            // permission on the Uri requested in the intent.
                                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            startActivity(i);



                                        }
                                        else{

                                            // The file is not saved yet, so it is downloaded;
                                            // DownloadFileAsync opens it when done.
                                            new DownloadFileAsync().execute(fileURL);
                                        }

                                    }


                                }
                            });

                        }

                    }
                } catch (JSONException e) {
                    // Any parse or missing-key error in any branch ends here with the exception
                    // message.
                    j.showDiag("Json.. Error : ",e.getMessage().toString());
                    e.printStackTrace();
                }
            }
        });

    }


    /**
     * Appends dirName directly to rootDir, so dirName must begin with a slash; missing parent
     * folders are created as well.
     */
    public void checkAndCreateDirectory(String dirName){
        File new_dir = new File( rootDir + dirName );
        if( !new_dir.exists() ){
            new_dir.mkdirs();
        }
    }
    /**
     * Reached through showDialog from onPreExecute; the message uses fileNameDownload as it is
     * when the dialog is built. The Activity keeps a managed dialog per id after this first call,
     * so later showDialog calls reuse that instance instead of building it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_DOWNLOAD_PROGRESS: //we set this to 0
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage("Downloading " + fileNameDownload);
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setMax(100);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setCancelable(true);
                mProgressDialog.show();
                return mProgressDialog;
            default:
                return null;
        }
    }

    /**
     * Downloads fileURL into the download folder as fileNameDownload while showing a progress bar,
     * then opens the file with a viewer, or shows the error when the download failed.
     */
    class DownloadFileAsync extends AsyncTask<String, String, String> {

        /**
         * Runs on the main thread before the download starts, showing the dialog so that
         * mProgressDialog exists before onProgressUpdate uses it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(DIALOG_DOWNLOAD_PROGRESS);
        }

        /**
         * Ignores its argument and reads fileURL. It streams the response body into the download
         * folder in 1 KB chunks, publishing a percentage after each chunk, and returns null on
         * success or an error text on any exception.
         */
        @Override
        protected String doInBackground(String... aurl) {

            try {

                URL url = new URL(fileURL);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.setDoOutput(true);
                c.connect();




                // The percentage is bytes so far times 100 divided by this length; for example,
                // 512 of 2048 bytes gives 25. total is a long, so total * 100 does not overflow
                // int on large files.
                final int lenghtOfFile = c.getContentLength();
                // The name and folder here must match the path that the click handler and
                // onPostExecute build, or the saved file would not be found.
                File outFile = new File(rootDir + "/mkulima_bora/",fileNameDownload);
                FileOutputStream fos = new FileOutputStream(outFile);
                InputStream inputstream = c.getInputStream();
                byte[] buffer = new byte[1024];
                int count = 0;
                long total = 0;
                // Reads until read returns -1, and the loop condition also stops on a 0 read; each
                // chunk is written at its actual count, so a short last chunk writes no stale
                // bytes.
                while ((count = inputstream.read(buffer)) > 0) {
                    total += count;
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    fos.write(buffer, 0, count);
                }

                fos.close();

            } catch (Exception e) {
                // The partly written file is removed, so that a later tap downloads it again.
                new File(rootDir + "/mkulima_bora/", fileNameDownload).delete();
                return "Error : " + e.getLocalizedMessage();
            }

            // null tells onPostExecute that the file is complete and can be opened.
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {

            // Runs on the main thread with the percentage text from doInBackground and parses it
            // back to an int for the bar.
            Log.d("AsyncHttpClient", progress[0]);
            mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String error) {

            // The progress dialog is dismissed before the viewer starts, or before a failed
            // download's error is shown. The same MIME rules as the click handler are applied.
            dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
            if (error != null) {
                Toast.makeText(ConsultantChat.this, error, Toast.LENGTH_SHORT).show();
                return;
            }

            // Reached only after a full download; this is the same path that doInBackground wrote
            // to.
            String pathtofile = rootDir + "/mkulima_bora/" + fileNameDownload;

            Intent i = new Intent(Intent.ACTION_VIEW);
            Uri ur=Uri.fromFile(new File(pathtofile));

            if (pathtofile.toString().contains(".doc") || pathtofile.toString().contains(".docx")) {

                i.setDataAndType(ur, "application/msword");
            }
            else if(pathtofile.toString().contains(".pdf")) {

                i.setDataAndType(ur, "application/pdf");
            }
            else if(pathtofile.toString().contains(".ppt") || pathtofile.toString().contains(".pptx")) {

                i.setDataAndType(ur, "application/vnd.ms-powerpoint");
            }
            else if(pathtofile.toString().contains(".xls") || pathtofile.toString().contains(".xlsx")){

                i.setDataAndType(ur, "application/vnd.ms-excel");
            }
            else if(pathtofile.toString().contains(".zip") || pathtofile.toString().contains(".rar")) {

                i.setDataAndType(ur, pathtofile.contains(".zip") ? "application/zip" : "application/x-rar-compressed");
            }
            else if(pathtofile.toString().contains(".rtf")) {

                i.setDataAndType(ur, "application/rtf"); }
            else if(pathtofile.toString().contains(".wav") || pathtofile.toString().contains(".mp3")) {

                i.setDataAndType(ur, "audio/x-wav"); }
            else if(pathtofile.toString().contains(".gif")) {

                i.setDataAndType(ur, "image/gif");   }

            else if(pathtofile.toString().contains(".jpg") || pathtofile.toString().contains(".jpeg") || pathtofile.toString().contains(".png")) {

                i.setDataAndType(ur, "image/jpeg");    }

            else if(pathtofile.toString().contains(".txt")) {

                i.setDataAndType(ur, "text/plain");         }

            else if(pathtofile.toString().contains(".3gp") || pathtofile.toString().contains(".mpg")  ||

                    pathtofile.toString().contains(".mpeg") ||  pathtofile.toString().contains(".mpe")   ||

                    pathtofile.toString().contains(".mp4") || pathtofile.toString().contains(".avi"))     {i.setDataAndType(ur, "video/*");  }


            else{
                i.setDataAndType(ur, "*/*");
            }


            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Starts the viewer for the newly saved file; the next tap on this row finds the file
            // and skips the download.
            startActivity(i);
        }
    }


}
