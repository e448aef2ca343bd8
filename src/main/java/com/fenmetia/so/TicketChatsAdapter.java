/*
 * Builds one row per chat for a list, and the adapter's count comes from the texts list handed to
 * ArrayAdapter. getView reads every other list at the same position, so each of them must be at
 * least as long as texts or get throws IndexOutOfBoundsException. The area and seen lists are
 * taken by the constructor but not kept. The sender's avatar is a round letter drawable unless a
 * photo path is given. In that case Picasso loads the photo into a circle and shows the letter
 * drawable until it arrives.
 */
package com.fenmetia.so;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

/**
 * The chats of one ticket, from eight parallel lists read by the same position: the time, an unused
 * area, the text, the sender's photo, whether the consultant sent it ("YES"), the attached file's path
 * ("" for none) and its name, and whether it was seen. A chat with a file shows the file's name.
 */
public class TicketChatsAdapter extends ArrayAdapter<String> {

    private final Activity context;
    private final ArrayList<String> times;
    private final ArrayList<String> texts;
    private final ArrayList<String> photos;
    private final ArrayList<String> fromConsultant;
    private final ArrayList<String> files;
    private final ArrayList<String> fileNames;

    public TicketChatsAdapter(Activity context, ArrayList<String> times, ArrayList<String> area, ArrayList<String> texts,
                              ArrayList<String> photos, ArrayList<String> fromConsultant, ArrayList<String> files,
                              ArrayList<String> fileNames, ArrayList<String> seen) {
        // texts backs the adapter, so getCount is texts.size().
        super(context, R.layout.ticket_chats_list, texts);
        this.context = context;
        this.times = times;
        this.texts = texts;
        this.photos = photos;
        this.fromConsultant = fromConsultant;
        this.files = files;
        this.fileNames = fileNames;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // A fresh row is inflated on each call and the recycled view is not reused. That is why
        // the GONE settings below never need to be reset to VISIBLE.
        View rowView = inflater.inflate(R.layout.ticket_chats_list, null, true);

        // Only the exact string "YES" counts as the consultant. Anything else, including "yes" or
        // "", shows Client.
        String sender = fromConsultant.get(position).equals("YES") ? "Consultant" : "Client";
        ((TextView) rowView.findViewById(R.id.txtChatSender)).setText(sender);
        ((TextView) rowView.findViewById(R.id.txtChatTime)).setText(times.get(position));
        TextView txtText = rowView.findViewById(R.id.txtChatText);
        txtText.setText(texts.get(position));
        // An empty text hides the text line, for example for a chat that only carries a file.
        if (texts.get(position).equals("")) {
            txtText.setVisibility(View.GONE);
        }
        TextView txtFile = rowView.findViewById(R.id.txtChatFile);
        if (files.get(position).equals("")) {
            txtFile.setVisibility(View.GONE);
        } else {
            txtFile.setText(fileNames.get(position));
        }

        ImageView imgSender = rowView.findViewById(R.id.imgChatSender);
        // The letter is the first of the sender word, so both senders get "C". The colour comes
        // from the sender string, so the consultant and the client each get one fixed colour.
        TextDrawable drawable = TextDrawable.builder().buildRound(sender.substring(0, 1), ColorGenerator.MATERIAL.getColor(sender));
        if (photos.get(position).equals("")) {
            imgSender.setImageDrawable(drawable);
        } else {
            try {
                // The stored path is URL-decoded and appended to URLGEN. UTF-8 is supported on
                // every Java platform, so the catch below is not reached in practice.
                Picasso.get().load(new Jawnie_Lib(context).URLGEN + URLDecoder.decode(photos.get(position), "UTF-8"))
                        .placeholder(drawable).transform(new CircleTransform()).into(imgSender);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return rowView;
    }
}
