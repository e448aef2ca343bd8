/*
 * Shows FAQ entries as list rows built from two parallel lists, questions and answers, which must
 * share indices, and narrows the rows by question text through the adapter's filter. ItemFilter
 * checks each question for the lowercased constraint and stores the matching indices in
 * filteredData. getCount and getView then read through that index list, so a filtered row still
 * takes its question and answer from the same original index. Before any filter result is
 * published, filteredData is null and rows map one to one onto the lists.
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

public class SO_FAQS_Adapter extends ArrayAdapter<String> implements Filterable {
    Jawnie_Lib lib;
    private final Activity context;
    private final  ArrayList<String> question;
    private final  ArrayList<String> answer;
    private LayoutInflater mInflater;

    private List<String> originalData = null;
    /**
     * Indices into the question list of the rows that passed the last filter; null until a filter
     * result has been published.
     */
    private List<Integer> filteredData = null;
    private ItemFilter mFilter = new ItemFilter();

    public SO_FAQS_Adapter(Activity context, ArrayList<String> question,ArrayList<String> answer) {
        // The superclass gets the question list, so the row count is its size (or, once filtered,
        // the number of matching questions) and getView only sees positions within it.
        super(context, R.layout.so_faqs_card, question);
        lib = new Jawnie_Lib(context);
        this.context = context;
        this.question = question;
        this.answer = answer;
        originalData = question;
    }

    @Override
    public int getCount() {
        return filteredData == null ? super.getCount() : filteredData.size();
    }

    @Override
    public View getView(final int filteredPosition, View view, ViewGroup parent) {
        // Maps the visible row to its original index. For example, with questions "Pay bill",
        // "Reset router", "Pay later" and filter "pay", filteredData is [0, 2], so row 1 shows
        // item 2 and its answer.
        final int position = filteredData == null ? filteredPosition : filteredData.get(filteredPosition);
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.so_faqs_card, null, true);
        ImageView plan_banner = rowView.findViewById(R.id.imgPlanBanner);


        //this code gets references to objects in the so_faqs_card.xml file
        TextView que = rowView.findViewById(R.id.txtQuestion);
        que.setText(question.get(position));
        TextView ans = rowView.findViewById(R.id.txtAnswer);
        ans.setText(answer.get(position));

        return rowView;
    }

    public Filter getFilter() {
        return mFilter;
    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Matching ignores case because both the constraint and each question are lowercased;
            // an empty constraint is contained in every string, so it keeps all rows.
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            List<String> list = originalData;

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
            // Android runs performFiltering off the UI thread and this method on it, so the index
            // list is swapped and the list redrawn on the UI thread.
            filteredData = (ArrayList<Integer>) results.values;
            notifyDataSetChanged();
        }

    }
}
