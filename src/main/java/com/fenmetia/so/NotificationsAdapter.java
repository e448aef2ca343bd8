/*
 * Shows notification rows, each with a header, a body and an icon chosen by category, all read
 * from three parallel lists at the same position. Searching goes through getFilter: ItemFilter
 * matches against the header list and publishes a list of source positions into filteredData. From
 * then on getCount and getView read through that position map instead of the raw row index. Until
 * the first filter result arrives, rows map one to one onto the header list.
 */
package com.fenmetia.so;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over three parallel lists read by the same position. Only header backs the ArrayAdapter,
 * so the row count follows header (after a search, the matching headers); body and category must be
 * at least as long.
 */
public class NotificationsAdapter extends ArrayAdapter<String> implements Filterable {

   private final Activity context;
   private final ArrayList<String> body;
   /**
    * Same list object that is handed to the ArrayAdapter superclass, so super.getCount() is its
    * size.
    */
   private final ArrayList<String> header;
   private final ArrayList<String> category;

    /*Search Variables*/
    private List<String> originalData = null;
    /**
     * Null until a filter result is published. After that, entry i holds the source index shown in
     * row i.
     */
    private List<Integer> filteredData = null;
    /**
     * One filter instance per adapter, so each search result lands in this adapter's filteredData.
     */
    private ItemFilter mFilter = new ItemFilter();
    private LayoutInflater mInflater;

    public NotificationsAdapter(Activity context, ArrayList<String> header, ArrayList<String> body
                                    , ArrayList<String> category) {
        super(context, R.layout.comments_list, header);
        this.context = context;
        this.header = header;
        this.body = body;
        this.category = category;
        // Shares the header reference, so a search sees entries added to header after
        // construction.
        originalData = header;
    }

    @Override
    public int getCount() {
        // Unfiltered, this is the header size. After a search it is the number of matches; for
        // example, five headers with matches at [1, 3] give 2 rows.
        return filteredData == null ? super.getCount() : filteredData.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Converts the row index into a source index, so row 1 in that example reads position 3 of
        // all three lists.
        position = filteredData == null ? position : filteredData.get(position);
        LayoutInflater inflater = context.getLayoutInflater();
        // A new row is inflated on every call, and the passed-in view is not reused.
        View rowView = inflater.inflate(R.layout.notifications_item, null, true);

        final TextView txtHeader = rowView.findViewById(R.id.txtHeader);
        final TextView txtBody = rowView.findViewById(R.id.txtBody);
        final ImageView imgCategory = rowView.findViewById(R.id.imgCategory);

        // Case-sensitive exact matches. A category that matches none of the checks leaves whatever
        // image the layout defines, and both consultation categories share one icon.
        if(category.get(position).equals("BOOK")) {
            imgCategory.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.book_icon));
        }

        if(category.get(position).equals("RENEW")) {
            imgCategory.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.slide_one));
        }

        if(category.get(position).equals("PRODUCT")) {
            imgCategory.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.sell));
        }

        if(category.get(position).equals("ORDER")) {
            imgCategory.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.orders));
        }

        if(category.get(position).equals("PROFILE")) {
            imgCategory.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.profile));
        }

        if(category.get(position).equals("CONSULTATION")) {
            imgCategory.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.consult));
        }

        if(category.get(position).equals("CONSULTATION_CONSULTANT")) {
            imgCategory.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.consult));
        }

        // Header and body use the same remapped position as the icon, which keeps the three lists
        // aligned.
        txtHeader.setText(header.get(position));
        txtBody.setText(body.get(position));

        return rowView;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    /**
     * Keeps the positions of the headers whose lowercase form contains the lowercase constraint,
     * in their original order.
     */
    private class ItemFilter extends Filter{
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Both sides are lowercased, so "ORDER" finds "Order shipped".
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            // Always scans the full header list rather than the previous result, so each search
            // starts fresh. For example, headers ["Order shipped", "New book", "ORDER paid"] with
            // "order" give [0, 2].
            final List<String> list = originalData;

            int count = list.size();
            // Sized for the worst case, in which every header matches.
            final ArrayList<Integer> nlist = new ArrayList<Integer>(count);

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
            // The Filter framework calls this on the UI thread. It stores the matching positions
            // and asks attached views to redraw.
            filteredData = (ArrayList<Integer>) results.values;
            notifyDataSetChanged();
        }

    }
}
