/*
 * Feeds a list or grid with product rows (name, price per unit, view count and a round photo
 * loaded through Picasso) and lets the rows be narrowed by name. The filter never copies data:
 * performFiltering collects the original indexes whose name contains the lowercased constraint,
 * and publishResults stores them in filteredData. getCount and getView then read every parallel
 * list through that index map. Until a filter has run, filteredData is null and rows map one to
 * one onto itemname.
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
 * Row adapter over parallel lists that share one index per product. itemname backs the adapter, so
 * its size sets the row count until a filter has run, and every other list must have at least that
 * many entries.
 */
public class MyProductsAdaptor extends ArrayAdapter<String> implements Filterable {
    private final Activity context;
    private final ArrayList<String> itemname;
    private final ArrayList<String> prices_;
    private final ArrayList<String> pers;
    private final ArrayList<String> photos;
    private final ArrayList<String> ratings;
    private final ArrayList<String> views;
    private final ArrayList<String> product_ids;
    /**
     * Same list object as itemname, so filtering scans exactly the names the adapter shows.
     */
    private List<String> originalData = null;
    /**
     * Null means no filter has run yet; afterwards it holds original indexes in ascending order,
     * one per visible row.
     */
    private List<Integer> filteredData = null;
    private ItemFilter mFilter = new ItemFilter();
    private LayoutInflater mInflater;


    public MyProductsAdaptor(Activity context,ArrayList<String> itemname,
                             ArrayList<String> prices_,ArrayList<String> pers,ArrayList<String> views,ArrayList<String> photos,ArrayList<String> product_ids,
                             ArrayList<String> ratings) {
        super(context,R.layout.my_products, itemname);
        this.context=context;
        this.itemname=itemname;
        this.pers=pers;
        this.prices_ =prices_;
        this.views=views;
        this.ratings=ratings;
        this.photos=photos;
        this.product_ids=product_ids;
        originalData = itemname;


    }

    @Override
    public int getCount() {
        // With filteredData [2, 5] the adapter reports 2 rows, whatever the size of itemname.
        return filteredData == null ? super.getCount() : filteredData.size();
    }

    /**
     * Every call inflates a new row and fills it from index `position` of each list (the row's
     * index in the filter's result, once a filter has run).
     */
    public View getView(int position,View view,ViewGroup parent) {
        // Turns the visible row into the original index, e.g. row 1 with filteredData [2, 5] reads
        // index 5 of every list.
        position = filteredData == null ? position : filteredData.get(position);
        LayoutInflater inflater=context.getLayoutInflater();
        View rowView=inflater.inflate(R.layout.my_products_list, null,true);
        TextView txtName = rowView.findViewById(R.id.txtProductName);

        TextView txtPrices = rowView.findViewById(R.id.txtPrices);
        TextView txtViews = rowView.findViewById(R.id.txtViews);


        ImageView img = rowView.findViewById(R.id.imgProductPhoto);

        txtName.setText(itemname.get(position));
        txtPrices.setText(prices_.get(position)+" per "+pers.get(position));
        txtViews.setText("Viewed "+views.get(position)+" times");
        Jawnie_Lib lib = new Jawnie_Lib(context);


        try {
            // An empty photo string shows a round badge of the name's first letter, or none for an
            // empty name.
            if (photos.get(position).equals("")){
                // No photo: show a round badge with the item's first letter as placeholder
                String letter = itemname.get(position).isEmpty() ? "" : String.valueOf(itemname.get(position).charAt(0));

                // getItem reads itemname at the remapped index, so the color is picked from the
                // name's hash and one name keeps the same color across rows and redraws.
                int color = ColorGenerator.MATERIAL.getColor(getItem(position));
                TextDrawable drawable = TextDrawable.builder().buildRound(letter, color);

                // With an empty photo string the URL is URLGEN alone; the letter badge is shown
                // while that load is pending.
                Picasso.get()
                        .load(lib.URLGEN+ URLDecoder.decode(photos.get(position), "UTF-8"))
                        .placeholder(drawable)
                        .transform(new CircleTransform())

                        .into(img);
            } else {


                // The stored photo value is URL-decoded before being appended, e.g. "my%20cow.jpg"
                // becomes "my cow.jpg".
                Picasso.get()
                        .load(lib.URLGEN+URLDecoder.decode(photos.get(position), "UTF-8"))
                        .transform(new CircleTransform())
                        .into(img);


            }
        } catch (UnsupportedEncodingException e) {
            // Reached only if UTF-8 were unsupported, which the Java platform rules out; the row
            // would then be returned with no image request.
            e.printStackTrace();
        }


        return rowView;

    }

    public Filter getFilter() {
        // The same ItemFilter instance is returned on every call.
        return mFilter;
    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Lowercasing both sides makes the match case-insensitive; an empty constraint matches
            // every name, since contains("") is true.
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            final List<String> list = originalData;

            int count = list.size();
            final ArrayList<Integer> nlist = new ArrayList<Integer>(count);

            String filterableString;

            for (int i = 0; i < count; i++) {
                filterableString = list.get(i);
                // e.g. "ap" keeps "Apple" and "Grape" but not "Maize".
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


            // Runs on the UI thread, and the next getCount and getView read the new index list.
            // filteredData never returns to null, so clearing a search means filtering with an
            // empty string.
            filteredData = (ArrayList<Integer>) results.values;
            notifyDataSetChanged();


        }

    }

}
