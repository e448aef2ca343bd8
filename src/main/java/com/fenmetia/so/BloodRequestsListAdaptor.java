/*
 * Array adapter that draws blood request rows and supports a search by name. getView turns a shown
 * position into an original index through filteredData once a search has run, then fills the row's
 * text views and a round icon showing the name's first letter. ItemFilter collects the positions
 * of matching names rather than copies of rows, so publishResults only swaps that position list
 * and asks the list to redraw.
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

import java.util.ArrayList;
import java.util.List;

/**
 * Builds each row from parallel lists indexed by position. The row count comes from name (after a
 * search, from the positions of the matching names), so every other list must be at least as long.
 */
public class BloodRequestsListAdaptor extends ArrayAdapter<String> implements Filterable{
    private LayoutInflater mInflater;

    private final Activity context;
    private final ArrayList<String> name;
    private final ArrayList<String> time;
    private final ArrayList<String> description;
    private final ArrayList<String> urgency;
    private final ArrayList<String> location;
    private final ArrayList<String> group;
    /**
     * This is the same list object as name, so a search reads the names the rows show.
     */
    private List<String> originalData = null;
    /**
     * Stays null until the first search, and rows then map one to one; after a search it holds the
     * original indexes of the matching rows in ascending order.
     */
    private List<Integer> filteredData = null;
    private ItemFilter mFilter = new ItemFilter();

    public BloodRequestsListAdaptor(Activity context, ArrayList<String> name, ArrayList<String> description, ArrayList<String> time, ArrayList<String> urgency, ArrayList<String> location, ArrayList<String> group) {
        // Passing name to super makes getItem, and getCount until a search runs, read from name.
        super(context, R.layout.mylist, name);

        this.context=context;
        this.name = name;
        this.time = time;
        this.description = description;
        this.urgency = urgency;
        this.location = location;
        this.group = group;
        originalData = name;



    }

    @Override
    public int getCount() {
        return filteredData == null ? super.getCount() : filteredData.size();
    }


    public View getView(int position,View view,ViewGroup parent) {
        // For example, with matches [2, 5], shown row 1 reads index 5 from every list.
        position = filteredData == null ? position : filteredData.get(position);
        LayoutInflater inflater=context.getLayoutInflater();
        // The row is inflated fresh on each call, so the view passed in is not reused.
        View rowView=inflater.inflate(R.layout.blood_requests_list, null,true);
        TextView txtName = rowView.findViewById(R.id.txtName);
        TextView txtTime = rowView.findViewById(R.id.txtTime);
        TextView txtDescription = rowView.findViewById(R.id.txtDescription);
        TextView txtUrgency = rowView.findViewById(R.id.txtUrgency);
        TextView txtLookingFor = rowView.findViewById(R.id.txtLookingFor);
        txtUrgency.setText(urgency.get(position));
        txtLookingFor.setText("Looking for " + group.get(position));
        txtName.setText(name.get(position));
        txtTime.setText(time.get(position) + " - " + location.get(position));
        txtDescription.setText(description.get(position));
        // charAt(0) needs a non-empty name; an empty name throws here.
        String profileLetter = String.valueOf(name.get(position).charAt(0));

        // pick a color derived from the item
        int color = ColorGenerator.MATERIAL.getColor(getItem(position));

        // create a round icon with letter & color
        TextDrawable drawable = TextDrawable.builder()
                .buildRound(profileLetter, color);

        // set image
        ImageView image = rowView.findViewById(R.id.profile_image);
        image.setImageDrawable(drawable);

        return rowView;

    };
    public Filter getFilter() {
        return mFilter;
    }

    private class ItemFilter extends Filter {


        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // An empty query matches every name, because every string contains the empty string.
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            final List<String> list = originalData;

            int count = list.size();
            // The initial capacity is the full count, the most matches possible.
            final ArrayList<Integer> nlist = new ArrayList<Integer>(count);

            String filterableString ;

            for (int i = 0; i < count; i++) {
                filterableString = list.get(i);
                // Matching is a case-insensitive substring test on the name. For example, "ami"
                // matches "Amina Wanjiru".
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
            // Filter runs performFiltering on a worker thread and publishResults on the UI thread,
            // so filteredData is only replaced on the UI thread.
            filteredData = (ArrayList<Integer>) results.values;
            notifyDataSetChanged();
        }
    }
}
