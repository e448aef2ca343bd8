/*
 * Renders promotions in a grid, one handpicked card per row showing price, price label and name,
 * with an image that Glide loads from lib.URLGEN plus the URL-decoded photo value. The four lists
 * are parallel: index p of each describes the same promotion. A name filter stores the indices of
 * matching entries, and once it has run, getCount and getView read rows through those indices
 * instead of directly.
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class SO_Promotions_Adapter extends ArrayAdapter<String> implements Filterable {
    Jawnie_Lib lib;
    private final Activity context;
    private final ArrayList<String> name;
    private final ArrayList<String> photo;
    private final ArrayList<String> price;
    private final ArrayList<String> price_label;
    private LayoutInflater mInflater;
    /**
     * Points at the name list; the filter searches it.
     */
    private List<String> originalData = null;
    /**
     * Original indices of the names that matched the last filter; null until a filter result
     * arrives, which means every row is shown.
     */
    private List<Integer> filteredData = null;
    private ItemFilter mFilter = new ItemFilter();



    public SO_Promotions_Adapter(Activity context,
                                 ArrayList<String> name, ArrayList<String>photo, ArrayList<String> price, ArrayList<String> price_label) {
        // Passing name to the superclass means the row count follows name's size (or, once
        // filtered, the number of matching names). The other lists are read at the same positions.
        super(context, R.layout.so_hold_handpicked_card , name);
        lib = new Jawnie_Lib(context);
        this.context = context;
        this.name = name;
        this.photo = photo;
        this.price = price;
        this.price_label = price_label;
        originalData = name;
    }

    @Override
    public int getCount() {
        // For example, with 5 names and a filter that matches indices 0 and 3, the count is 2.
        return filteredData == null ? super.getCount() : filteredData.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Turns a shown row into an original index; continuing the example, row 1 becomes index 3.
        position = filteredData == null ? position : filteredData.get(position);
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.so_hold_handpicked_card, null, true);
        TextView product_price = rowView.findViewById(R.id.lblPrice);
        product_price.setText(price.get(position));
        TextView product_label = rowView.findViewById(R.id.lblPriceLabel);
        product_label.setText(price_label.get(position));

        TextView product_name = rowView.findViewById(R.id.campaign_name);
        product_name.setText(name.get(position));
        ImageView product_photo = rowView.findViewById(R.id.imgPlanBanner);
        try{
            RequestOptions options = new RequestOptions();
            // Failures other than decoding are swallowed, so the row is shown without an image.
            Glide.with(getContext()).load(lib.URLGEN + URLDecoder.decode(photo.get(position), "UTF-8")).apply(options).fitCenter().override(Target.SIZE_ORIGINAL, product_photo.getHeight()).into(product_photo);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }catch (Exception e){

        }

        return rowView;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Matching is case-insensitive substring search, so an empty constraint matches every
            // name.
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();
            List<String> list = originalData;

            int count = list.size();
            ArrayList<Integer> nlist = new ArrayList<>(count);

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

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The new index list replaces the old one before notifyDataSetChanged, so the redraw
            // uses the new count and mapping.
            filteredData = (ArrayList<Integer>) results.values;
            notifyDataSetChanged();
        }
    }



}
