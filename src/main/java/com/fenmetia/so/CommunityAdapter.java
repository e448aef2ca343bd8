/*
 * Turns parallel per-member lists into community rows. The ArrayAdapter base holds itemname as its
 * items, and filteredData, once set, holds the original indices of the rows still shown. getCount
 * and getView read that index list, so every row lookup goes through it into the parallel lists.
 * ItemFilter matches names case-insensitively off the UI thread and publishes the matching
 * indices, after which the list redraws.
 */
package com.fenmetia.so;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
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
 * Rows come from parallel lists indexed by the same position. Each list must be at least as long
 * as itemname, because itemname sets the row count until a filter picks the positions shown.
 */
public class CommunityAdapter extends ArrayAdapter<String> implements Filterable {
    private LayoutInflater mInflater;
    /**
     * Activity whose layout inflater builds each row.
     */
    private final Activity context;

    /**
     * Same list object as itemname, scanned by the filter.
     */
    private List<String> originalData = null;
    /**
     * Null means no filter has run, so all itemname rows show in order; after filtering it holds
     * original positions, e.g. [0, 3].
     */
    private List<Integer> filteredData = null;
    private ItemFilter mFilter = new ItemFilter();

    private final ArrayList<String> itemname;
    private final ArrayList<String> photos;
    private final ArrayList<String> pers;
    private final ArrayList<String> views;
    private final ArrayList<String> prices_;
    private final ArrayList<String> ratings;
    private final ArrayList<String> product_ids;
    private final ArrayList<String> locations;
    private final ArrayList<String> verified;

    public CommunityAdapter(Activity context, ArrayList<String> itemname,ArrayList<String> prices_, ArrayList<String> pers, ArrayList<String> views, ArrayList<String> photos, ArrayList<String> product_ids,ArrayList<String> locations, ArrayList<String> ratings,ArrayList<String> verified) {
        super(context, R.layout.community_list, itemname);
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
        originalData = itemname;
    }

    @Override
    public int getCount() {
        // For example, 5 names filtered to [0, 3] give 2 rows.
        return filteredData == null ? super.getCount() : filteredData.size();
    }

    @Override
    public View getView(int position,View view,ViewGroup parent) {
        // Converts the visible row to the original index, e.g. row 1 with [0, 3] reads entry 3 of
        // every list.
        position = filteredData == null ? position : filteredData.get(position);
        LayoutInflater inflater = context.getLayoutInflater();
        // A fresh row is inflated for every call, so styles set below never carry over between
        // rows.
        View rowView= inflater.inflate(R.layout.community_list, null, true);

        TextView txtTitle = rowView.findViewById(R.id.txtProductName);
        txtTitle.setText(itemname.get(position));

        TextView txtPrice = rowView.findViewById(R.id.txtPrices);
        String per = "Farmer";
        // For example, prices_ "NO" with pers "East" gives "Client in East"; only the exact value
        // "YES" gives "Farmer".
        if(prices_.get(position).equals("YES")){
            per = "Farmer";
        }
        else{
            per = "Client";
        }
        txtPrice.setText(per+" in "+pers.get(position));

        TextView txtViews = rowView.findViewById(R.id.txtViews);
        txtViews.setText(ratings.get(position));

        // Only the exact text "Online" turns green and bold; other values keep the layout's style.
        if(ratings.get(position).equals("Online")) {
            txtViews.setTextColor(Color.parseColor("#006600"));
            txtViews.setTypeface(null, Typeface.BOLD);
        }

        ImageView imageView = rowView.findViewById(R.id.imgRating);

        ImageView imgVerified = rowView.findViewById(R.id.imgVerified);
        // The badge shows only for exact "YES"; GONE also removes the space it takes.
        if(verified.get(position).equals("YES")){
            imgVerified.setVisibility(View.VISIBLE);
        }
        else{
            imgVerified.setVisibility(View.GONE);
        }
        int color2 = ColorGenerator.DEFAULT.getColor(R.color.colorPrimary);
        TextDrawable drawable2 = TextDrawable.builder().buildRound(ratings.get(position), color2);

        ImageView imageProdPhoto = rowView.findViewById(R.id.imgProductPhoto);
        Jawnie_Lib lib = new Jawnie_Lib(context);
        try {
            // The name must be non-empty for charAt(0).
            String letter = String.valueOf(itemname.get(position).charAt(0));
            // getItem reads the base list, which is itemname, and position is already the original
            // index. The colour is therefore keyed by the member's name and stays the same across
            // redraws.
            int color = ColorGenerator.MATERIAL.getColor(getItem(position));
            TextDrawable drawable = TextDrawable.builder()
                .buildRound(letter, color);
            // The stored photo path is URL-decoded and appended to lib.URLGEN, and the letter
            // drawable shows while loading. resize(0, 200) with onlyScaleDown caps the height at
            // 200 pixels while keeping the aspect ratio, and the "jawnie" tag groups these
            // requests in Picasso.
            Picasso.get().load(lib.URLGEN+URLDecoder.decode(photos.get(position), "UTF-8")).placeholder(drawable).resize(0, 200).onlyScaleDown().noFade().tag("jawnie").transform(new CircleTransform()).into(imageProdPhoto);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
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
            // Lower-casing both sides makes the match case-insensitive; an empty constraint
            // matches every name.
            String filterString = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();
            // Runs on Filter's worker thread and only reads names; e.g. "an" keeps "Jane" and
            // "ANNA".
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
            // Runs on the UI thread; it stores the indices and redraws, and getCount and getView
            // then read them.
            filteredData = (ArrayList<Integer>) results.values;
            CommunityAdapter.this.notifyDataSetChanged();
        }
    }
}
