/*
 * Lists activity rows with a date, invoice number, amount and status, drawn from four parallel
 * lists that share one index. Filtering searches only the date list and stores the matching
 * indexes in filteredData. getCount and getView then read through those indexes, so the invoice,
 * amount and status of a matching row stay aligned with its date. Until a filter has been
 * published, filteredData is null and rows map one to one onto the date list.
 */
package com.fenmetia.so;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SO_My_Activity_Adapter extends ArrayAdapter<String> implements Filterable {
    Jawnie_Lib lib;
    private final Activity context;
    private final ArrayList<String> date;
    private final ArrayList<String> invoice;
    private final ArrayList<String> amount;
    private final ArrayList<String> status;
    private List<String> originalData = null;
    /**
     * Indexes into originalData of the rows that passed the last filter, or null before any filter
     * has run.
     */
    private List<Integer> filteredData = null;
    private ItemFilter mFilter = new ItemFilter();
    private LayoutInflater mInflater;

    public SO_My_Activity_Adapter(Activity context,
                                  ArrayList<String> date,
                                  ArrayList<String> invoice,
                                  ArrayList<String> amount,
                                  ArrayList<String> status
    ) {
        // date is the backing list, so the row count follows its size until a filter narrows it.
        // The other three lists need at least as many entries, or getView throws
        // IndexOutOfBoundsException.
        super(context, R.layout.so_my_activity_card, date);
        lib = new Jawnie_Lib(context);
        this.context = context;
        this.date = date;
        this.invoice = invoice;
        this.amount = amount;
        this.status = status;
        originalData = date;

    }

    @Override
    public int getCount() {
        return filteredData == null ? super.getCount() : filteredData.size();
    }

    public View getView(int position, View view, ViewGroup parent) {
        // Translates a visible position into an index of the source lists. Example: entries ["ab",
        // "cd", "AB"] filtered by "ab" give filteredData [0, 2], so getCount returns 2 and
        // position 1 reads index 2 of every list.
        position = filteredData == null ? position : filteredData.get(position);
        LayoutInflater inflater = context.getLayoutInflater();
        // A new row is inflated on every call; the view argument passed in is not reused.
        View rowView = inflater.inflate(R.layout.so_my_activity_card, null, true);

        TextView lblDate = rowView.findViewById(R.id.lblDate);
        lblDate.setText(date.get(position));

        TextView lblInvoiceNo = rowView.findViewById(R.id.lblInvoiceNo);
        lblInvoiceNo.setText(invoice.get(position));

        TextView lblAmount = rowView.findViewById(R.id.lblAmount);
        lblAmount.setText(amount.get(position));

        TextView lblStatus = rowView.findViewById(R.id.lblStatus);
        lblStatus.setText(status.get(position));


        return rowView;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    //=================Filter String list======================
    private class ItemFilter extends Filter {
        /**
         * This keeps the positions of originalData entries that contain the constraint, ignoring
         * case. An empty constraint keeps every entry.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Both the constraint and each entry are lower-cased, which is what makes the match
            // ignore case.
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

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

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replacing filteredData and then notifying makes the list redraw with the new count
            // and position mapping.
            filteredData = (ArrayList<Integer>) results.values;
            notifyDataSetChanged();
        }

    }

}
