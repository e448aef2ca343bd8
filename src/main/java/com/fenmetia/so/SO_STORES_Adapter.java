/*
 * Shows stores as list rows built from four parallel lists (names, addresses, phones, emails) and
 * searches them by name, ignoring case. ItemFilter stores the indices of matching names in
 * filteredData. getCount and getView then read a list position as an index into filteredData, and
 * map it back into all four lists. Until a filter result is published, filteredData is null and
 * positions map to themselves.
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

import java.util.ArrayList;
import java.util.List;

/**
 * Row adapter over four parallel lists. The list count follows names (or, once filtered, the names
 * that match), so addresses, phones and emails must be at least as long.
 */
public class SO_STORES_Adapter extends ArrayAdapter<String> implements Filterable{


    Jawnie_Lib lib;
    private final Activity context;
    /**
     * The same list object as name. Filtering only reads it.
     */
    private List<String> originalData = null;
    /**
     * null means unfiltered; otherwise it holds ascending indices into name.
     */
    private List<Integer> filteredData = null;
    private ItemFilter mFilter = new ItemFilter();

    private final ArrayList<String> name;
    private final ArrayList<String> address;
    private final ArrayList<String> email;
    private final ArrayList<String> phone;

    private LayoutInflater mInflater;


    public SO_STORES_Adapter(Activity context,
                                 ArrayList<String> names, ArrayList<String> addresses, ArrayList<String> phones, ArrayList<String> emails) {
        super(context, R.layout.so_stores_card, names);
        lib = new Jawnie_Lib(context);
        this.context=context;

        this.name = names;
        // phones is stored as phone and emails as email, so callers must pass phone before email.
        this.address =addresses;
        this.email = emails;
        this.phone = phones;
        originalData = name;


    }

    @Override
    public int getCount() {
        // super.getCount counts the names passed to ArrayAdapter.
        return filteredData == null ? super.getCount() : filteredData.size();
    }

    public View getView(int position, View view, ViewGroup parent) {
        // Example: names ["Main Street", "Airport Road"] filtered by "road" give filteredData [1],
        // so position 0 shows the row at index 1.
        position = filteredData == null ? position : filteredData.get(position);
        LayoutInflater inflater=context.getLayoutInflater();
        View rowView;


        rowView=inflater.inflate(R.layout.so_stores_card, null,true);
        ImageView imgPlanBanner  =  rowView.findViewById(R.id.imgPlanBanner);

        TextView txtQuestion =  rowView.findViewById(R.id.txtQuestion);
        txtQuestion.setText(name.get(position));

        TextView txtAnswer =  rowView.findViewById(R.id.txtAnswer);
        txtAnswer.setText(address.get(position));

        TextView txtPhone =  rowView.findViewById(R.id.txtPhone);
        txtPhone.setText(phone.get(position));


        TextView txtEmail =  rowView.findViewById(R.id.txtEmail);
        txtEmail.setText(email.get(position));



        return rowView;

    }

    public Filter getFilter() {
        return mFilter;
    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Both sides are lowercased, so "ROAD" matches "Airport Road". An empty constraint
            // matches every name, so all indices are kept.
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            final List<String> list = originalData;

            int count = list.size();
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
            // Filter calls publishResults on the UI thread, so swapping the index list and
            // refreshing happen there together.
            filteredData = (ArrayList<Integer>) results.values;
            notifyDataSetChanged();
        }

    }


}
