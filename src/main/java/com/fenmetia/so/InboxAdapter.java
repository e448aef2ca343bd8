/*
 * Renders conversation rows from parallel string lists and supports a case-insensitive title
 * search. A search stores the indexes of matching titles in filteredData. From then on, getCount
 * and getView read through those indexes into the full lists; before any search they use the base
 * adapter's count and the raw position. getView also rewrites empty titles to "Guest" in the title
 * list, and the search reads that same list.
 */
package com.fenmetia.so;

import android.app.Activity;
import android.text.TextUtils;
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
 * Adapter over parallel lists. Every list must hold at least as many entries as itemname, because
 * getView indexes each one by the row's position in itemname (after a search, the position of the
 * matching title).
 */
public class InboxAdapter extends ArrayAdapter<String> implements Filterable {
    private final Activity context;
    /**
     * The base adapter and originalData hold this same list, so titles rewritten in getView are
     * seen by both.
     */
    private final ArrayList<String> itemname;
    private final ArrayList<String> pers;
    private final ArrayList<String> prices_;
    private final ArrayList<String> views;
    private final ArrayList<String> ratings;
    private final ArrayList<String> photos;
    private final ArrayList<String> product_ids;
    private final ArrayList<String> locations;
    private final ArrayList<String> verified;
    private final ArrayList<String> seen;
    //additional filtering stuff
    private List<String> originalData = null;
    /**
     * Null until the first search; afterwards it holds the full-list indexes of the matching rows
     * in ascending order.
     */
    private List<Integer> filteredData = null;
    private InboxAdapter.ItemFilter mFilter = new InboxAdapter.ItemFilter();
    private LayoutInflater mInflater;

    public InboxAdapter(Activity context, ArrayList<String> itemname, ArrayList<String> prices_, ArrayList<String> pers, ArrayList<String> views, ArrayList<String> photos, ArrayList<String> product_ids, ArrayList<String> locations, ArrayList<String> ratings, ArrayList<String> verified, ArrayList<String> seen) {
        // The row count comes from itemname, which the base adapter holds, until a search runs.
        super(context, R.layout.inbox_list, itemname);
        this.context = context;
        this.itemname = itemname;
        this.pers = pers;
        this.prices_ = prices_;
        this.views = views;
        this.ratings = ratings;
        this.photos = photos;
        this.product_ids = product_ids;
        this.locations = locations;
        this.verified = verified;
        this.seen = seen;
        originalData = itemname;
    }

    @Override
    public int getCount() {
        // After a search the row count is the number of matches, e.g. two matching titles give two
        // rows even if ten conversations are loaded.
        return filteredData == null ? super.getCount() : filteredData.size();
    }

    public View getView(int position, View view, ViewGroup parent) {
        // Maps the visible row to its index in the full lists. For example, titles ["Order
        // help","Refund","Order late"] searched for "ord" give filteredData [0,2], so row 1 reads
        // index 2.
        position = filteredData == null ? position : filteredData.get(position);
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.inbox_list, null, true);
        // untitled conversations are shown as guests
        if (itemname.get(position).equals("")) {
            // The replacement is written back into the shared list, so once a row has been drawn a
            // search for "guest" matches it, and the initial taken below always has a first
            // character.
            itemname.set(position, "Guest");
        }
        TextView txtProductName = rowView.findViewById(R.id.txtProductName);
        TextView txtPrices = rowView.findViewById(R.id.txtPrices);
        TextView txtLocation = rowView.findViewById(R.id.txtLocation);
        txtProductName.setText(itemname.get(position));
        txtPrices.setText(prices_.get(position));
        txtLocation.setText(locations.get(position));
        // unread badge
        ColorGenerator generator = ColorGenerator.DEFAULT;
        int rnd = generator.getColor(R.color.colorPrimary);
        // The badge text is this row's entry in the seen list, drawn round in a color the
        // generator picks using the colorPrimary resource id as its key.
        TextDrawable drawable = TextDrawable.builder().buildRound(seen.get(position), rnd);
        ImageView unread = rowView.findViewById(R.id.imgUnread);
        unread.setImageDrawable(drawable);
        // The badge is made visible only for a digit-only value other than "0", such as "3"; for
        // other values it keeps the visibility the layout gives it.
        if ((TextUtils.isDigitsOnly(seen.get(position))) && !(seen.get(position).equals("0"))) {
            unread.setVisibility(View.VISIBLE);
        }

        //imgProductPhoto
        ImageView img = rowView.findViewById(R.id.imgProductPhoto);
        Jawnie_Lib lib = new Jawnie_Lib(context);
        try {
            // The title's first letter on a colored circle is the placeholder shown while the
            // photo loads.
            String initial = String.valueOf(itemname.get(position).charAt(0));
            // getItem reads the base adapter's list, which is the title list, so rows with the
            // same title get the same palette color.
            int color = ColorGenerator.MATERIAL.getColor(getItem(position));
            TextDrawable drawable_ = TextDrawable.builder().buildRound(initial, color);
            // The stored photo path is URL-decoded and appended to lib.URLGEN; resize with width 0
            // scales the image to 200 pixels high and keeps its aspect ratio. UTF-8 is always
            // supported, so the catch exists only for the checked exception.
            Picasso.get().load(lib.URLGEN + URLDecoder.decode(photos.get(position), "UTF-8")).placeholder(drawable_).resize(0, 200).transform(new CircleTransform()).into(img);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return rowView;
    }

    public Filter getFilter() {
        return mFilter;
    }

    /**
     * Keeps the positions of the titles that contain the typed text, ignoring case. For example,
     * "ord" matches "Order help".
     */
    private class ItemFilter extends Filter {
        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {

            // Filtering runs off the UI thread, and both sides are lowercased so case is ignored.
            // An empty constraint matches every title, so clearing the search shows all rows
            // again.
            String filterString = constraint.toString().toLowerCase();

            Filter.FilterResults results = new Filter.FilterResults();

            // Searches the shared title list as it is now, including any "Guest" replacements
            // already made.
            final List<String> list = originalData;

            int count = list.size();
            final ArrayList<Integer> nlist = new ArrayList<Integer>(count);

            String filterableString;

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

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The matching positions are stored in filteredData before the list is told to redraw.
            filteredData = (ArrayList<Integer>) results.values;
            // This makes the list call getCount and getView again, now through the new indexes.
            notifyDataSetChanged();
        }

    }

}
