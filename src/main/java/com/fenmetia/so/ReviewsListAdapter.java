/*
 * Adapter for reviews and comments, counted by the comments list, with times, ratings, photos and
 * names read at the same position. Each row is inflated anew. The rating bar is hidden for an
 * empty rating and otherwise set from the parsed number. The avatar is a letter image, or the
 * reviewer's photo, whose stored path is URL-decoded and added to the server address before
 * Picasso loads it in a circle.
 */
package com.fenmetia.so;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

/**
 * Review and comment rows built from five parallel lists read by the same position: the reviewer's photo
 * and name, the rating (hidden when it is ""), the comment and its time.
 */
public class ReviewsListAdapter extends ArrayAdapter<String> {

    private final Activity context;
    private final ArrayList<String> times;
    private final ArrayList<String> ratings;
    private final ArrayList<String> comments;
    private final ArrayList<String> photos;
    private final ArrayList<String> names;

    public ReviewsListAdapter(Activity context, ArrayList<String> times, ArrayList<String> ratings,
                              ArrayList<String> comments, ArrayList<String> photos, ArrayList<String> names) {
        // Here comments, not names, gives the row count, so the other four lists must be at least
        // as long.
        super(context, R.layout.reviews_list, comments);
        this.context = context;
        this.times = times;
        this.ratings = ratings;
        this.comments = comments;
        this.photos = photos;
        this.names = names;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.reviews_list, null, true);

        ((TextView) rowView.findViewById(R.id.lblName)).setText(names.get(position));
        ((TextView) rowView.findViewById(R.id.lblCommentReview)).setText(comments.get(position));
        ((TextView) rowView.findViewById(R.id.lblTimeReview)).setText(times.get(position));

        RatingBar rating = rowView.findViewById(R.id.rtRating);
        // Comments without a rating pass "", which hides the bar. A value such as "4" sets the bar
        // to 4.0.
        if (ratings.get(position).equals("")) {
            rating.setVisibility(View.GONE);
        } else {
            rating.setRating(Float.parseFloat(ratings.get(position)));
        }

        ImageView imgUser = rowView.findViewById(R.id.imgUserPhoto);
        String name = names.get(position);
        TextDrawable drawable = TextDrawable.builder().buildRound(name.isEmpty() ? "?" : name.substring(0, 1),
                ColorGenerator.MATERIAL.getColor(name));
        // An empty photo path means the letter avatar. Otherwise the path is stored encoded and
        // relative: for example, "uploads%2Fa.jpg" decodes to "uploads/a.jpg" and is appended to
        // the base address.
        if (photos.get(position).equals("")) {
            imgUser.setImageDrawable(drawable);
        } else {
            try {
                // The circle crop matches the photo in ClientProfile, and the letter avatar stays
                // in place until the image arrives.
                Picasso.get().load(new Jawnie_Lib(context).URLGEN + URLDecoder.decode(photos.get(position), "UTF-8"))
                        .placeholder(drawable).transform(new CircleTransform()).into(imgUser);
            } catch (UnsupportedEncodingException e) {
                // Every Java platform supports UTF-8, so this branch is reached only in name. It
                // exists because decode(String, String) declares the checked exception.
                e.printStackTrace();
            }
        }
        return rowView;
    }
}
