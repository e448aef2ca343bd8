/*
 * Shows market products as grid rows built from parallel lists, where a product's name, price,
 * unit, views, location, verified flag, rating and photo path all sit at the same index. Filtering
 * never changes those lists: ItemFilter collects the indices of names that contain the typed text,
 * and getCount and getView then read through that index list. Before any filter has run, row
 * positions map straight onto list indices.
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

public class MarketProductsAdapter extends android.widget.ArrayAdapter<String> implements Filterable {

    private LayoutInflater mInflater;
    private final Activity context;
    /**
     * Every list that getView reads must hold at least as many entries as itemname, because a row
     * reads each of them at the same index.
     */
    private final ArrayList<String> itemname;
    private final ArrayList<String> pers;
    private final ArrayList<String> prices_;
    private final ArrayList<String> views;
    private final ArrayList<String> ratings;
    private final ArrayList<String> photos;
    private final ArrayList<String> product_ids;
    private final ArrayList<String> locations;
    private final ArrayList<String> verified;

    /**
     * This is the same list object as itemname, so filtering searches product names only.
     */
    private List<String> originalData = null;
    /**
     * Null until the first filter publishes; afterwards it holds original indices in name order,
     * e.g. [0, 2] when a search keeps the first and third products.
     */
    private List<Integer> filteredData = null;
    private ItemFilter mFilter = new ItemFilter();

    public MarketProductsAdapter(Activity context, ArrayList<String> itemname, ArrayList<String> prices, ArrayList<String> pers, ArrayList<String> views, ArrayList<String> photos, ArrayList<String> product_ids, ArrayList<String> locations, ArrayList<String> ratings ,ArrayList<String> verified) {
        // itemname is the list handed to the superclass, so getItem comes from it, and so does
        // the row count until a filter has run.
        super(context, R.layout.market_products_grid, itemname);
        this.context = context;
        this.itemname = itemname;
        this.pers = pers;
        this.prices_ = prices;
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
        // With filteredData [0, 2], this returns 2 even when itemname has three entries.
        return filteredData == null ? super.getCount() : filteredData.size();
    }

    @Override
        public View getView(int position, View view, ViewGroup parent) {
        // Turns the visible row into a list index, so row 1 in the example above reads the entries
        // at index 2.
        position = filteredData == null ? position : filteredData.get(position);

        try {
			LayoutInflater inflater = context.getLayoutInflater();
			// A new row is inflated on every call; the recycled view passed in is not reused.
			View rowView = inflater.inflate(R.layout.market_products_grid, null, true);


			TextView txtTitle = rowView.findViewById(R.id.txtProductName);
			txtTitle.setText(itemname.get(position));

			TextView txtPrice = rowView.findViewById(R.id.txtPrices);
            // A price "120" with unit "kg" shows as "120 @ kg".
            txtPrice.setText(prices_.get(position)+" @ "+pers.get(position));

            TextView txtViews = rowView.findViewById(R.id.txtViews);
            txtViews.setText(views.get(position)+" views");

            TextView txtLocation = rowView.findViewById(R.id.txtLocation);
            txtLocation.setText(locations.get(position));


			ImageView imgRating = rowView.findViewById(R.id.imgRating);
            ImageView imgVerified = rowView.findViewById(R.id.imgVerified);
            // Only the exact, case-sensitive text "YES" shows the verified badge; any other value
            // hides it and frees its space.
            if (verified.get(position).equals("YES")) {
                imgVerified.setVisibility(View.VISIBLE);
            }
            else {
                imgVerified.setVisibility(View.GONE);
            }

            ColorGenerator generator = ColorGenerator.DEFAULT;
            // The resource id is only a hashing key into the palette here, so every rating badge
            // gets the same colour.
            int color = generator.getColor(R.color.colorPrimary);
            TextDrawable imageRating =  TextDrawable.builder()
                    .buildRound(ratings.get(position), color);

            imgRating.setImageDrawable(imageRating);


            ImageView imgProductImage = rowView.findViewById(R.id.imgProductPhoto);

            Jawnie_Lib lib = new Jawnie_Lib(context);
            try {
                StringBuilder sb = new StringBuilder();
                // The placeholder text is the first letter of the name; an empty name has none.
                if (!itemname.get(position).isEmpty()) {
                    sb.append(itemname.get(position).charAt(0));
                }

                ColorGenerator generator1 = ColorGenerator.MATERIAL;
                // placeholder colour derived from the item
                int color1 = generator1.getColor(getItem(position));

                TextDrawable drawable = TextDrawable.builder()
                        .buildRoundRect(sb.toString(), color1, 1);
                // The stored photo path is URL-decoded and appended to lib.URLGEN; a width of 250
                // with height 0 keeps the aspect ratio, and the letter drawable shows until the
                // image arrives.
                Picasso.get().load(lib.URLGEN + URLDecoder.decode(photos.get(position), "UTF-8")).resize(250, 0).noFade().tag("jawnie")
                        .placeholder(drawable).into(imgProductImage);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }



            return rowView;
        }catch (Exception ex){
			return null;
		}


    }
	
	@Override
    public Filter getFilter() {
        return mFilter;
    }

    /**
     * Keeps the positions of entries of originalData that contain the constraint, ignoring case.
     */
    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Lowercasing both sides makes the match case-insensitive, so "MA" keeps both "Mango"
            // and "Maize".
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            final List<String> list = originalData;

            int count = list.size();
            final ArrayList<Integer> nlist = new ArrayList<Integer>(count);

            String filterableString ;

            for (int i = 0; i < count; i++) {
                filterableString = list.get(i);
                // An empty constraint is contained in every name, so it keeps every index.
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
            // Replacing the index list and then notifying makes the list view call getCount and
            // getView again with the new mapping.
            filteredData = (ArrayList<Integer>) results.values;
            notifyDataSetChanged();
        }

    }
}
