/*
 * Adapter for a list of books whose fields come from separate lists indexed by position.
 * ArrayAdapter counts rows from names only, so the other five lists must be at least that long.
 * Each call inflates a fresh row and fills its texts. It then shows either a letter avatar or the
 * photo, which Picasso fetches and crops to fill the image view, with the avatar as placeholder.
 */
package com.fenmetia.so;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Book rows from six parallel lists read by the same position: the name, the price, the category, the
 * place, the photo's full address and the time it was added.
 */
public class KBListAdapter extends ArrayAdapter<String> {

    private final Activity context;
    private final ArrayList<String> names;
    private final ArrayList<String> prices;
    private final ArrayList<String> categories;
    private final ArrayList<String> locations;
    private final ArrayList<String> photos;
    private final ArrayList<String> times;

    public KBListAdapter(Activity context, ArrayList<String> names, ArrayList<String> prices, ArrayList<String> categories,
                         ArrayList<String> locations, ArrayList<String> photos, ArrayList<String> times) {
        // Passing names makes its size the row count.
        super(context, R.layout.kb_list, names);
        this.context = context;
        this.names = names;
        this.prices = prices;
        this.categories = categories;
        this.locations = locations;
        this.photos = photos;
        this.times = times;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // The row is built from scratch on each call instead of reusing the passed view, so no
        // earlier row's text or image carries over.
        View rowView = inflater.inflate(R.layout.kb_list, null, true);

        ((TextView) rowView.findViewById(R.id.txtBookName)).setText(names.get(position));
        ((TextView) rowView.findViewById(R.id.txtBookPrice)).setText("KES " + prices.get(position));
        ((TextView) rowView.findViewById(R.id.txtBookCategory)).setText(categories.get(position));
        ((TextView) rowView.findViewById(R.id.txtBookLocation)).setText(locations.get(position));
        ((TextView) rowView.findViewById(R.id.txtBookTime)).setText(times.get(position));

        ImageView imgBook = rowView.findViewById(R.id.imgBook);
        String name = names.get(position);
        // The avatar uses the title's first character, or "?" when it is empty. The colour comes
        // from the title, so a book keeps the same colour across rows.
        TextDrawable drawable = TextDrawable.builder().buildRound(name.isEmpty() ? "?" : name.substring(0, 1),
                ColorGenerator.MATERIAL.getColor(name));
        // A book without a photo has only the server's address as its image.
        if (photos.get(position).equals(new Jawnie_Lib(context).URLGEN)) {
            imgBook.setImageDrawable(drawable);
        } else {
            // fit and centerCrop scale the photo to the view's measured size, filling it and
            // trimming the overflow.
            Picasso.get().load(photos.get(position)).placeholder(drawable).fit().centerCrop().into(imgBook);
        }
        return rowView;
    }
}
