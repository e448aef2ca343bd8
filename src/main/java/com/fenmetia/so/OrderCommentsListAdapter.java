/*
 * Shows order comment rows, each with its text, time and the commenter's photo, all read from
 * parallel lists at the same position. ItemFilter searches the comment texts and publishes
 * matching source positions into filteredData. getCount and getView then read through that
 * position map. Photos load asynchronously through Picasso as circles. When a commenter has no
 * photo, a round letter avatar is used as the placeholder.
 */
package com.fenmetia.so;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Comment rows built from four parallel lists read by the same position. Only comment backs the
 * ArrayAdapter, so times, photo and name must be at least as long. Once a filter has run, the rows
 * are the positions that it kept.
 */
public class OrderCommentsListAdapter extends ArrayAdapter<String> implements Filterable {

    private final Activity context;
    private final ArrayList<String> comment;
    private final ArrayList<String> times;
    private final ArrayList<String> photo;
    private final ArrayList<String> name;

    /*Search Variables*/
    private List<String> originalData = null;
    /**
     * Null until a filter result is published. After that, row i shows source index
     * filteredData.get(i).
     */
    private List<Integer> filteredData = null;
    private ItemFilter mFilter = new ItemFilter();
    private LayoutInflater mInflater;

    public OrderCommentsListAdapter(Activity context, ArrayList<String> times
            , ArrayList<String> comment, ArrayList<String> photo, ArrayList<String> name) {
        super(context, R.layout.order_comment_card, comment);
        this.context = context;
        this.times = times;
        this.comment = comment;
        this.photo = photo;
        this.name = name;
        // Shares the comment reference, so searches see later additions to it.
        originalData = comment;
    }

    @Override
    public int getCount() {
        // Unfiltered, this is the comment count. Filtered, it is the number of kept positions.
        return filteredData == null ? super.getCount() : filteredData.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Maps the row to its source index. For example, with kept positions [2, 4], row 1 reads
        // index 4 of all four lists.
        position = filteredData == null ? position : filteredData.get(position);
        LayoutInflater inflater = context.getLayoutInflater();
        // Inflates a new card on every call, without reusing the passed-in view.
        View rowView = inflater.inflate(R.layout.order_comment_card, null, true);

        final TextView txtComment = rowView.findViewById(R.id.lblCommentReview);
        final TextView txtTime = rowView.findViewById(R.id.lblTimeReview);
        txtComment.setText(comment.get(position));

        txtTime.setText(times.get(position));

        final ImageView imgUser = rowView.findViewById(R.id.imgUserPhoto);

        //Changes the photo if any
        Jawnie_Lib lib = new Jawnie_Lib(this.context);

        try {
            // An empty photo gets a letter avatar from the first character of the name. An empty
            // name throws StringIndexOutOfBoundsException here, and the catch below does not cover
            // it.
            if(photo.get(position).equals("")) {
                String first = String.valueOf(name.get(position).charAt(0));
                ColorGenerator generator = ColorGenerator.DEFAULT;
                // getItem reads the comment list, so the colour is keyed by the comment text at
                // this source index.
                int color = generator.getColor(getItem(position));
                TextDrawable drawable = TextDrawable.builder().buildRound(first, color);
                // The load still runs with the empty photo, so only URLGEN is requested and the
                // avatar stays as the placeholder.
                Picasso.get().load(lib.URLGEN + URLDecoder.decode(photo.get(position), "UTF-8"))
                        .placeholder(drawable).transform(new CircleTransform()).into(imgUser);

            } else {
                // The stored photo is URL-decoded before it is appended, so "a%20b.jpg" becomes "a
                // b.jpg". There is no placeholder in this branch.
                Picasso.get().load(lib.URLGEN + URLDecoder.decode(photo.get(position), "UTF-8"))
                        .transform(new CircleTransform()).into(imgUser);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return rowView;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    /**
     * Keeps the positions of the entries whose lowercase form contains the lowercase constraint.
     * An empty constraint keeps all of them.
     */
    private class ItemFilter extends Filter{
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Lowercasing both sides makes the search case-insensitive.
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            // Always searches the full comment list, not the previous result.
            final List<String> list = originalData;

            int count = list.size();
            final ArrayList<Integer> nlist = new ArrayList<>(count);

            String filterableString ;

            for (int i = 0; i < count; i++) {
                filterableString = list.get(i);
                if (filterableString.toLowerCase().contains(filterString)) {
                    nlist.add(i);
                }
            }

            results.values = nlist;
            results.count = nlist.size();

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread, then asks attached views to redraw with the new position map.
            filteredData = (ArrayList<Integer>) results.values;
            notifyDataSetChanged();
        }

    }
}
