/*
 * Binds a list of chat messages to RecyclerView rows, showing each message on the left or right
 * half of one shared row layout according to its type. onCreateViewHolder inflates the row,
 * records the context and builds the Jawnie_Lib whose URLGEN prefix the bind step uses for avatar
 * URLs, so a holder must be created before any bind. onBindViewHolder fills one half with text,
 * time and file name, picks a download icon from the attachment's extension, loads the avatar with
 * Picasso, and hides the other half. getItemCount turns a null list into an empty one.
 */
package com.fenmetia.so;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class ChatAppMsgAdapter extends RecyclerView.Adapter<ChatAppMsgViewHolder> {

    /**
     * Kept by reference from the constructor, so the caller's later edits show up on the next bind
     * or count; it may start null, which getItemCount replaces.
     */
    private List<ChatAppMsgDTO> msgDtoList = null;

    File rootDir = Environment.getExternalStorageDirectory();

    String fileNameDownload = "",fileURL = "";

    public ChatAppMsgAdapter(List<ChatAppMsgDTO> msgDtoList) {
        this.msgDtoList = msgDtoList;
    }
    public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
    private ProgressDialog mProgressDialog;

    /**
     * Replaced with a new instance in every onCreateViewHolder call; bind reads its URLGEN, so it
     * stays null until the first holder is created.
     */
    Jawnie_Lib lib;
    public Context ctx;
    @Override
    public void onBindViewHolder(final ChatAppMsgViewHolder holder, int position) {
        // Rows are recycled, so each view touched below must be set again on every bind; a type
        // equal to neither constant changes nothing and leaves the row as it was last bound.
        ChatAppMsgDTO dto = msgDtoList.get(position);

        if(ChatAppMsgDTO.MSG_TYPE_RECEIVED.equals(dto.getMsgType())){
            // Made visible again because a recycled row may have had this half hidden by an
            // earlier sent message.
            holder.leftMsgLayout.setVisibility(View.VISIBLE);
            holder.leftMsgTextView.setText(dto.getMsgContent());
            holder.txtDateSender.setText(dto.getTime());
            holder.txtFileName.setText(dto.getFileName());
            // getFile() must not be null, as equals is called on it; only the exact empty string
            // counts as no attachment.
            if(dto.getFile().equals("")){
                //For If user is not sending any file
                holder.imgDownloadFile.setVisibility(View.GONE);
            }
            else{
                holder.imgDownloadFile.setVisibility(View.VISIBLE);
                // pick the download icon by file extension
                String extension = dto.getFile().substring(Math.max(0, dto.getFile().lastIndexOf(".")));
                // The extension keeps its dot, so "docs/cv.docx" gives ".docx"; a file with no '.'
                // gives the whole name. Matching is case-sensitive, so ".PDF" hits none of the
                // checks. An unlisted extension shows no icon, not the one a recycled row had.
                holder.imgDownloadFile.setImageDrawable(null);
                if (extension.equals(".pdf")) {
                    holder.imgDownloadFile.setImageResource(R.drawable.download_pdf);
                }
                if (extension.equals(".jpeg") || extension.equals(".png") || extension.equals(".jpg") || extension.equals(".gif")) {
                    holder.imgDownloadFile.setImageResource(R.drawable.download_image);
                }

                if (extension.equals(".doc") || extension.equals(".docx")) {
                    holder.imgDownloadFile.setImageResource(R.drawable.download_doc);
                }
            }

            // getPhoto() must not be null either. With an empty photo the request URL is just the
            // URLGEN prefix, since decoding "" gives "", and the round initial is the placeholder
            // while that load runs.
            if(dto.getPhoto().equals("")){
                //User has not selected a picture to be display.
                String firstLetter = String.valueOf("Jawnie".charAt(0));
                // The initial is always "J", and its color is drawn from the default palette on
                // every bind, so the same message can show a different color after it scrolls back
                // into view.
                ColorGenerator generator = ColorGenerator.DEFAULT;
                // generate random color
                int color = generator.getRandomColor();
                TextDrawable drawables = TextDrawable.builder()
                        .buildRound(firstLetter, color);
                // decode turns "+" and "%20" into spaces and "%2F" into "/", so "a+b%2Fc.png"
                // becomes "a b/c.png" before the prefix is added; UTF-8 is a charset every Java
                // platform must support, so the catch does not fire.
                try {
                    Picasso.get()
                            .load(lib.URLGEN + URLDecoder.decode(dto.getPhoto(), "UTF-8"))
                            .placeholder(drawables)
                            .transform(new CircleTransform())
                            .into(holder.imgPhoto);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }


            }else{
                // A set photo is loaded with no placeholder drawable.
                try {
                    Picasso.get().load(lib.URLGEN + URLDecoder.decode(dto.getPhoto(), "UTF-8"))
                            .transform(new CircleTransform())
                            .into(holder.imgPhoto);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            // hide message on right side
            holder.rightMsgLayout.setVisibility(View.GONE);
        }else if(ChatAppMsgDTO.MSG_TYPE_SENT.equals(dto.getMsgType())){
            // Made visible again for the same recycling reason as the left half.
            holder.rightMsgLayout.setVisibility(View.VISIBLE);
            // show message on right side
            holder.rightMsgTextView.setText(dto.getMsgContent());
            holder.txtDateSenderReceiver.setText(dto.getTime());
            holder.txtFileNameReceiver.setText(dto.getFileName());
            // Unlike the received branch, the file name text is hidden here as well when there is
            // no attachment, and made visible again below when there is one.
            if(dto.getFile().equals("")){
                //For If user is not sending any file
                holder.imgDownloadFileReceiver.setVisibility(View.GONE);
                holder.txtFileNameReceiver.setVisibility(View.GONE);
            }
            else{
                    holder.imgDownloadFileReceiver.setVisibility(View.VISIBLE);
                    holder.txtFileNameReceiver.setVisibility(View.VISIBLE);
                    // pick the download icon by file extension
                    String extension = dto.getFile().substring(Math.max(0, dto.getFile().lastIndexOf(".")));
                    // Same extension rules and icon reset as the received branch, applied to the
                    // right-hand download icon.
                    holder.imgDownloadFileReceiver.setImageDrawable(null);
                    if (extension.equals(".pdf")) {
                        holder.imgDownloadFileReceiver.setImageResource(R.drawable.download_pdf);
                    }
                    if (extension.equals(".jpeg") || extension.equals(".png") || extension.equals(".jpg") || extension.equals(".gif")) {
                        holder.imgDownloadFileReceiver.setImageResource(R.drawable.download_image);
                    }

                    if (extension.equals(".doc") || extension.equals(".docx")) {
                        holder.imgDownloadFileReceiver.setImageResource(R.drawable.download_doc);
                    }

            }

            // Same avatar logic as the received branch, but the target is imgReceiver, the
            // right-hand avatar.
            if(dto.getPhoto().equals("")){
                //User has not selected a picture to be display.
                String firstLetter = String.valueOf("Jawnie".charAt(0));
                ColorGenerator generator = ColorGenerator.DEFAULT;
                // generate random color
                int color = generator.getRandomColor();
                TextDrawable drawables = TextDrawable.builder()
                        .buildRound(firstLetter, color);
                try {
                    Picasso.get()
                            .load(lib.URLGEN + URLDecoder.decode(dto.getPhoto(), "UTF-8"))
                            .placeholder(drawables)
                            .transform(new CircleTransform())
                            .into(holder.imgReceiver);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }else{
                try {
                    Picasso.get().load(lib.URLGEN + URLDecoder.decode(dto.getPhoto(), "UTF-8"))
                            .transform(new CircleTransform())
                            .into(holder.imgReceiver);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            // hide message on left side
            holder.leftMsgLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public ChatAppMsgViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        ctx = parent.getContext();
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // lets the row take its layout params from it.
        View v = inflater.inflate(R.layout.activity_chat_app_item_view,parent,false);
        lib = new Jawnie_Lib(parent.getContext());
        ChatAppMsgViewHolder viewHolder = new ChatAppMsgViewHolder(v);
        return viewHolder;
    }

    @Override
    public int getItemCount() {
        // Replacing null with an empty list keeps both size() and the get in onBindViewHolder off
        // a null reference; that new list belongs to the adapter, not to the caller.
        if(msgDtoList == null)
        {
            msgDtoList = new ArrayList<>();
        }

        return msgDtoList.size();
    }
}
