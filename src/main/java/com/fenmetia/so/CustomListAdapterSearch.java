/*
 * Turns parallel lists of listing fields into search-result rows with a round image, and filters
 * those rows by name. The lists are indexed together: row i uses index i of each. Filtering never
 * copies data. ItemFilter produces the positions in itemname that match and stores them in
 * filteredData. getCount and getView then map each visible row back to its original position
 * through that list. Until a filter runs, filteredData is null and rows map one to one.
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

public class CustomListAdapterSearch extends ArrayAdapter<String> implements Filterable {
    private LayoutInflater mInflater;

    /**
     * The same list object as itemname. Filtering reads it but never changes it.
     */
    private List<String> originalData = null;
    /**
     * Original positions of the rows kept by the last filter, in ascending order. null means no
     * filter has run and all rows show.
     */
    private List<Integer> filteredData = null;
    private ItemFilter mFilter = new ItemFilter();
    private final Activity context;
    private final ArrayList<String> itemname;
    private final ArrayList<String> time_;
    private final ArrayList<String> location_;
    private final ArrayList<String> prices_;
    private final ArrayList<String> phone_;
    private final ArrayList<String> category_;
    private final ArrayList<String> photos;

    public CustomListAdapterSearch(Activity context, ArrayList<String> itemname, ArrayList<String> prices_, ArrayList<String> category_, ArrayList<String> location_, ArrayList<String> photos, ArrayList<String> phone_, ArrayList<String> time_) {
        // The base ArrayAdapter is backed by itemname, so getItem follows that list, and so does
        // getCount until a filter has run.
        super(context, R.layout.mylistsearch, itemname);

        this.context = context;
        this.itemname = itemname;
        this.photos = photos;
        this.location_ = location_;
        this.category_ = category_;
        this.prices_ = prices_;
        this.phone_ = phone_;
        this.time_ = time_;
        originalData = itemname;


    }

    @Override
    public int getCount() {
        // With a filter applied, the count is the number of matches, for example 2 when a query
        // keeps two of five names.
        return filteredData == null ? super.getCount() : filteredData.size();
    }

    @Override
    public View getView(final int filteredPosition, View view, ViewGroup parent) {
        // Example: with filteredData [1, 4], visible row 1 maps to original position 4, and every
        // field list is read at index 4.
        final int position = filteredData == null ? filteredPosition : filteredData.get(filteredPosition);
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.mylistsearch, null, true);

        TextView txtItemName = rowView.findViewById(R.id.item);
        TextView txtQuantity = rowView.findViewById(R.id.txtQuantitylbl);
        TextView txtLocation = rowView.findViewById(R.id.txtLocationList);
        TextView txtPrice = rowView.findViewById(R.id.txtPriceList);
        TextView txtTime = rowView.findViewById(R.id.txtTime);

        txtItemName.setText(itemname.get(position));

        // An empty location is shown as Anywhere rather than as a blank label.
        if (location_.get(position).equals("")) {
            txtLocation.setText("Anywhere");
        } else {
            txtLocation.setText(location_.get(position));
        }
        txtPrice.setText("Price Range : " + prices_.get(position));
        txtTime.setText("Posted " + time_.get(position));
        final ImageView imageView = rowView.findViewById(R.id.imgCustomerContact);

        final Jawnie_Lib lib = new Jawnie_Lib(context);

        try {

            if (photos.get(position).equals("")) {
                // no photo: show a round letter placeholder colored from the item name
                int color = ColorGenerator.MATERIAL.getColor(getItem(position));

                // An empty name has no first letter, so its placeholder shows none.
                String letter = itemname.get(position).isEmpty() ? "" : String.valueOf(itemname.get(position).charAt(0));

                TextDrawable drawable = TextDrawable.builder()
                        .buildRound(letter, color);
                // The stored path is URL-decoded and appended to lib.URLGEN. The letter drawable
                // shows while the image loads, and CircleTransform crops the loaded image to a
                // circle.
                Picasso.get().load(lib.URLGEN + URLDecoder.decode(photos.get(position), "UTF-8")).placeholder(drawable).transform(new CircleTransform()).into(imageView);
            } else {
                Picasso.get().load(lib.URLGEN + URLDecoder.decode(photos.get(position), "UTF-8")).transform(new CircleTransform()).into(imageView);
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
     * Case-insensitive substring match over originalData, giving the positions of the rows kept.
     * For example, "mai" keeps "Maize" and "MAIN road" and drops "Rice".
     */
    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Both sides are lowercased, which makes the match case-insensitive. An empty query
            // keeps every row, because every string contains the empty string, and filteredData
            // then lists all positions instead of becoming null.
            constraint = constraint.toString().toLowerCase();
            FilterResults result = new FilterResults();

            final List<String> list = originalData;

            int count = list.size();
            // The capacity equals count, which covers the case where every row matches.
            final ArrayList<Integer> nlist = new ArrayList<Integer>(count);

            String filterableString;

            for (int i = 0; i < count; i++) {
                filterableString = list.get(i);
                if (filterableString.toLowerCase().contains(constraint)) {
                    nlist.add(i);
                }
            }

            result.values = nlist;
            result.count = nlist.size();

            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // This runs on the UI thread. Swapping in the new index list and notifying makes
            // getCount and getView use the new matches.
            filteredData = (ArrayList<Integer>) results.values;

            notifyDataSetChanged();
        }
    }

}
