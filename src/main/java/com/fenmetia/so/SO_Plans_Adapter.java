/*
 * Lists plans, each row showing a name and a banner image loaded with Picasso. The image URL is
 * built from lib.URLGEN and the URL-decoded photo path at the same index. Filtering matches
 * against the name list and stores the matching positions, which getCount and getView map back to
 * the shared index of the name and photo lists. Before any filter is published, rows follow the
 * name list one to one.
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

import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class SO_Plans_Adapter extends ArrayAdapter<String> implements Filterable {
    Jawnie_Lib lib;
    private final Activity context;
    private final ArrayList<String> name;
    private final ArrayList<String> photo;
    private final ArrayList<String> description;
    private List<String> originalData = null;
    /**
     * Positions in originalData that matched the last filter, or null until a filter has run.
     */
    private List<Integer> filteredData = null;
    private ItemFilter mFilter = new ItemFilter();
    private LayoutInflater mInflater;

    public SO_Plans_Adapter(Activity context,
                            ArrayList<String> name,
                            ArrayList<String> photo,
                            ArrayList<String> description
    ) {
        // name is the backing list, so the row count follows its size (or, once filtered, the
        // number of matching names). photo should have at least as many entries.
        super(context, R.layout.so_plans_card, name);
        lib = new Jawnie_Lib(context);
        this.context = context;
        this.name = name;
        this.photo = photo;
        this.description = description;
        originalData = name;

    }

    @Override
    public int getCount() {
        return filteredData == null ? super.getCount() : filteredData.size();
    }

    public View getView(int position, View view, ViewGroup parent) {
        // Maps the visible position to the source index. For example, names ["ab", "cd", "AB"]
        // filtered by "ab" give [0, 2], so position 1 reads index 2.
        position = filteredData == null ? position : filteredData.get(position);
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.so_plans_card, null, true);

        TextView lblPlanName = rowView.findViewById(R.id.lblPlanName);
        ImageView imgPlanBanner = rowView.findViewById(R.id.imgPlanBanner);

        lblPlanName.setText(name.get(position));

        String url = "";

        String photo_path = "";
        // Any failure in this block, such as photo having fewer entries than name, is caught, so
        // the row still shows its name with no banner loaded.
        try {
            photo_path = photo.get(position);
            // The photo path is URL-decoded as UTF-8 before being appended to lib.URLGEN.
            url = lib.URLGEN + URLDecoder.decode(photo_path, "UTF-8");
            Picasso.get().load(url).into(imgPlanBanner);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception ex) {
        }


        return rowView;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    //=================Filter String list======================
    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // This keeps the positions of originalData entries containing the constraint, ignoring
            // case. An empty constraint keeps every entry.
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
            // Replacing filteredData and then notifying redraws the list with the new count and
            // mapping.
            filteredData = (ArrayList<Integer>) results.values;
            notifyDataSetChanged();
        }

    }

}
