/*
 * Looks up each widget of one chat row once, when the holder is built, and keeps the references in
 * package-private fields that the adapter sets directly on every bind. The left-side fields show
 * received messages and the right-side ones show sent messages.
 */
package com.fenmetia.so;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class ChatAppMsgViewHolder extends RecyclerView.ViewHolder{

    LinearLayout leftMsgLayout;

    LinearLayout rightMsgLayout;

    TextView leftMsgTextView;

    TextView rightMsgTextView;

    ImageView imgPhoto;

    ImageView imgReceiver;

    TextView txtDateSender;

    TextView txtDateSenderReceiver;

    ImageView imgDownloadFile;

    TextView txtFileName;

    ImageView imgDownloadFileReceiver;

    TextView txtFileNameReceiver;

    public ChatAppMsgViewHolder(View view) {
        super(view);
        // With a null view every field stays null.
        if(view == null)
        {
            return;
        }
        // Each field's type must match the widget type in the layout. findViewById returns null for an id
        // the layout lacks.
        leftMsgLayout = view.findViewById(R.id.chat_left_msg_layout);
        rightMsgLayout = view.findViewById(R.id.chat_right_msg_layout);
        leftMsgTextView = view.findViewById(R.id.chat_left_msg_text_view);
        rightMsgTextView = view.findViewById(R.id.chat_right_msg_text_view);
        // imgPhoto holds the imgSender view, the avatar on the received (left) side.
        imgPhoto = view.findViewById(R.id.imgSender);
        imgReceiver = view.findViewById(R.id.imgReceiver);
        txtDateSender = view.findViewById(R.id.txtDateSender);
        // txtDateSenderReceiver is the time on the sent (right) side; imgDownloadFileReceiver and
        // txtFileNameReceiver below likewise belong to that side.
        txtDateSenderReceiver = view.findViewById(R.id.txtDateSenderReceiver);
        imgDownloadFile = view.findViewById(R.id.imgDownloadFile);
        txtFileName = view.findViewById(R.id.txtFileName);
        imgDownloadFileReceiver = view.findViewById(R.id.imgDownloadFileReceiver);
        txtFileNameReceiver = view.findViewById(R.id.txtFileNameReceiver);
    }
}
