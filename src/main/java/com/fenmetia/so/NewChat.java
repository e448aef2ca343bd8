/*
 * Shows and sends one ticket's chat thread. onCreate reads the ticket_id extra and asks the server
 * for its chats. processFinish parses each reply on the main looper and, for get_ticket_chats,
 * appends one ChatAppMsgDTO per chat to msgDtoList, the list behind the RecyclerView adapter. The
 * attach icon opens the system picker, whose result (request code 7) fills evidence_path and
 * file_name and shows the document strip; the remove link and each send clear them again. Sending
 * echoes the message locally, uploads the text and optional file under the add_ticket_chat tag and
 * plays a sound, and the server's reply to that plays a second one.
 */
package com.fenmetia.so;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewChat extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {
    RecyclerView msgRecyclerView;
    List<ChatAppMsgDTO> msgDtoList;
    ChatAppMsgAdapter chatAppMsgAdapter;
    Jawnie_Lib j;
    ImageView imgAttachFile;
    TextView txtDocumentName,txtRemoveDoc;
    LinearLayout lnDocumentList;
    /**
     * Both are "" when nothing is attached; the send handler attaches a file only when
     * evidence_path is not "".
     */
    String ticket_id,evidence_path = "",file_name="";
    public void get_chats(){

        RequestParams params = new RequestParams();
        params.put("client",j.get_user_id());
        params.put("ticket",ticket_id);

        // The tag string is handed back as tag_res and picks the branch in processFinish.
        new Jawnie_Lib.AsyncAccessServer(this, params, this, "get_ticket_chats",true).execute();


    }

    @Override
    public void processFinish(final String output, final String tag_res) {

        // Posting puts all list and view updates on the UI thread, whichever thread delivers the
        // reply. It also means the reply is handled only after onCreate returns. By then
        // msgDtoList and the adapter exist, even though get_chats is called before they are
        // created.
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {

            @Override
            public void run() {
                try {
                    // A reply without status or message throws JSONException, which ends handling
                    // with the error dialog.
                    JSONObject jOut = new JSONObject(output);

                    String status = jOut.getString("status");
                    String status_message = jOut.getString("message");

                    if (tag_res == "add_ticket_chat") {
                        // The pop sound plays for every add_ticket_chat reply, whatever its
                        // status.
                        final AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.pop);
                        FileDescriptor fd = afd.getFileDescriptor();
                        MediaPlayer mp = new MediaPlayer();
                        try {
                            mp.setDataSource(fd, afd.getStartOffset(),
                                    afd.getLength());
                            // setDataSource has already taken the descriptor range, so the asset
                            // descriptor can be closed before playback.
                            afd.close();
                            mp.setLooping(false); // set looping
                            float log1 = (float) (Math.log(48 - 3) / Math.log(48));
                            float log2 = (float) (Math.log(50 - 2) / Math.log(50));

                            AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                            float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                            // Playback follows the current media volume as a fraction, e.g. level
                            // 6 of 15 gives 0.4 on both channels.
                            float volume = actualVolume / maxVolume;
                            mp.setVolume(volume, volume);
                            mp.prepare();
                            // The player releases itself once the sound finishes.
                            mp.setOnCompletionListener(MediaPlayer::release);
                            mp.start();
                        } catch (IOException e) {}

                    }



                    if (tag_res == "get_ticket_chats") {

                        // An ERR reply leaves the thread unchanged and shows nothing.
                        if (status.equals("ERR")) {
                        } else if (status.equals("SUCC")) {

                            JSONArray jChats = jOut.getJSONArray("data");
                            final ArrayList<String> text = new ArrayList<>();
                            final ArrayList<String> timestamp = new ArrayList<>();
                            final ArrayList<String> path = new ArrayList<>();
                            final ArrayList<String> photo = new ArrayList<>();
                            final ArrayList<String> client = new ArrayList<>();
                            final ArrayList<String> file = new ArrayList<>();
                            final ArrayList<String> file_name = new ArrayList<>();
                            final ArrayList<String> client_id = new ArrayList<>();
                            final ArrayList<String> seen = new ArrayList<>();

                            final ArrayList<String> att_icon = new ArrayList<>();
                            // Walks the array from its last element to its first, so with three
                            // chats element 2 becomes the top row and element 0 the bottom.
                            for(int i=(jChats.length()-1);i>-1;i--) {
                                JSONObject jChat = jChats.getJSONObject(i);


                                text.add(jChat.getString("text"));
                                timestamp.add(jChat.getString("timestamp"));
                                path.add("");
                                photo.add(jChat.getString("photo"));
                                client.add(jChat.getString("client"));
                                file.add(jChat.getString("file"));
                                file_name.add(jChat.getString("file_name"));
                                client_id.add(jChat.getString("client_id"));
                                seen.add(jChat.getString("seen"));


                                String message_type = "";
                                // Chats whose client_id equals the signed-in user's id are marked
                                // sent; all others are marked received.
                                if (jChat.getString("client_id").equals(j.get_user_id())){
                                    message_type = "MSG_TYPE_SENT";
                                }else{
                                    message_type = "MSG_TYPE_RECEIVED";
                                }

                                ChatAppMsgDTO msg = new ChatAppMsgDTO(message_type, jChat.getString("text"),jChat.getString("photo"), jChat.getString("timestamp"),jChat.getString("file"),jChat.getString("file_name"));

                                // Appends to whatever msgDtoList already holds; the list is never
                                // cleared here.
                                msgDtoList.add(msg);
                                int newMsgPosition = msgDtoList.size() - 1;


                                // Notifying per insert and scrolling each time leaves the view on
                                // the last appended chat.
                                chatAppMsgAdapter.notifyItemInserted(newMsgPosition);

                                msgRecyclerView.scrollToPosition(newMsgPosition);



                            }

                            msgRecyclerView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Toast.makeText(NewChat.this, "Here we are", Toast.LENGTH_SHORT).show();
                                }
                            });

                        }
                    }

                } catch (JSONException e) {
                    j.showDiag("Json.. Error : ",e.getMessage().toString());
                    e.printStackTrace();

                }

            }
        });


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Request code 7 is the one the attach icon uses. Cancelled picks and other results are
        // ignored, which keeps any earlier attachment.
        if (requestCode == 7 && resultCode == RESULT_OK){
            String filePath = intent.getData().getPath();
            // evidence_path is the path the send handler later opens as a File for upload.
            evidence_path = PathUtils.getPath(NewChat.this, intent.getData());
            File fl = new File(filePath);
            String fileName = fl.getName();

            Uri uri = intent.getData();
            Cursor returnCursor =
                    getContentResolver().query(uri, null, null, null, null);
            /*
             * Get the column indexes of the data in the Cursor,
             * move to the first row in the Cursor, get the data,
             * and display it.
             */
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
            // The query returns the picked document's row, and the cursor must be moved onto it
            // before name and size can be read.
            returnCursor.moveToFirst();
            // The strip shows the display name followed by the size text in brackets.
            txtDocumentName.setText(returnCursor.getString(nameIndex)+" ("+Jawnie_Lib.getStringSizeLengthFile(returnCursor.getLong(sizeIndex))+")");

            // The display name, not the path's last segment, is what gets sent as file_name.
            file_name = returnCursor.getString(nameIndex);
            returnCursor.close();


            lnDocumentList.setVisibility(View.VISIBLE);

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_chat);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        imgAttachFile = findViewById(R.id.imgAttachFile);
        lnDocumentList = findViewById(R.id.lnDocumentList);
        txtDocumentName = findViewById(R.id.txtDocumentName);
        txtRemoveDoc = findViewById(R.id.txtRemoveFile);

        j = new Jawnie_Lib(this);
        // Must be set before get_chats, which sends it.
        ticket_id = getIntent().getStringExtra("ticket_id");
        get_chats();
        imgAttachFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");

                startActivityForResult(intent, 7);
            }
        });

        txtRemoveDoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing both fields is what keeps the next send from carrying the removed file.
                evidence_path = "" ;
                file_name = "";
                lnDocumentList.setVisibility(View.GONE);
            }
        });
        msgRecyclerView = findViewById(R.id.chat_recycler_view);
        LinearLayoutManager chatLinearLayoutManager = new LinearLayoutManager(this);
        msgRecyclerView.setLayoutManager(chatLinearLayoutManager);
        msgDtoList = new ArrayList<>();
        chatAppMsgAdapter = new ChatAppMsgAdapter(msgDtoList);
        msgRecyclerView.setAdapter(chatAppMsgAdapter);
        final EditText msgInputText = findViewById(R.id.txtMessage);
        ImageView sendMsgIcon = findViewById(R.id.imgSendMessage);
        sendMsgIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message = msgInputText.getText().toString();
                // Text is required; a picked file with empty text sends nothing and stays
                // attached.
                if(!TextUtils.isEmpty(message)) {


                    Toast.makeText(NewChat.this, "Evidence : "+evidence_path, Toast.LENGTH_SHORT).show();
                    // The local echo is added before the server answers, with "Now" as its
                    // timestamp, no photo and the current attachment.
                    ChatAppMsgDTO msg = new ChatAppMsgDTO("MSG_TYPE_SENT", message,"", "Now", evidence_path,file_name);

                    msgDtoList.add(msg);
                    int newMsgPosition = msgDtoList.size() - 1;


                    chatAppMsgAdapter.notifyItemInserted(newMsgPosition);

                    msgRecyclerView.scrollToPosition(newMsgPosition);

                    msgInputText.setText("");

                    if(message.equals("") ){
                        Toast.makeText(NewChat.this, "Provide a message or attach a file to send", Toast.LENGTH_SHORT).show();
                    } else{
                        RequestParams params = new RequestParams();
                        params.put("client",j.get_user_id());
                        params.put("ticket_id",ticket_id);
                        params.put("text",message);
                        params.put("seen","NO");
                        // If the file cannot be opened, the toast shows the error and the text is
                        // still sent without it.
                        if (!evidence_path.equals("")){
                            try {
                                params.put("chat_file", new File(evidence_path));
                                params.put("file_name",file_name);
                            } catch (FileNotFoundException e) {
                                Toast.makeText(NewChat.this, "Error : "+ e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        }


                        // The reply comes back under add_ticket_chat, which plays the pop sound.
                        new Jawnie_Lib.AsyncAccessServer(NewChat.this, params, NewChat.this, "add_ticket_chat",false).execute();

                        // Reset once the request is built, so the next message starts with no
                        // attachment.
                        evidence_path = "" ;
                        file_name = "";
                        lnDocumentList.setVisibility(View.GONE);

                        final AssetFileDescriptor afd;


                        // pop_send plays as the message goes out; pop plays later, when the reply
                        // arrives.
                        afd = getResources().openRawResourceFd(R.raw.pop_send);
                        FileDescriptor fd = afd.getFileDescriptor();

                        MediaPlayer mp = new MediaPlayer();
                        try {
                            mp.setDataSource(fd, afd.getStartOffset(),
                                    afd.getLength());
                            afd.close();

                            mp.setLooping(false); // set looping
                            float log1 = (float) (Math.log(48 - 3) / Math.log(48));
                            float log2 = (float) (Math.log(50 - 2) / Math.log(50));

                            AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

                            float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                            float volume = actualVolume / maxVolume;

                            mp.setVolume(volume, volume);
                            mp.prepare();
                            mp.setOnCompletionListener(MediaPlayer::release);
                            mp.start();

                        } catch (IOException e) {
                        }



                    }




                }

            }
        });
    }

}
