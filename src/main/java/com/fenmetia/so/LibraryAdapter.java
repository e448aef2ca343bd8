/*
 * Grid adapter for library categories. Cells are counted from names, and images, descriptions and
 * ebooks are read at the same position, so each must be at least as long. Every cell is inflated
 * anew and given its texts and a count label. It then shows a letter avatar or the category photo,
 * which Picasso fetches with the avatar as placeholder.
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
 * Library category cards for a grid, from four parallel lists read by the same position: the name, the
 * photo's full address, the description and the number of e-books.
 */
public class LibraryAdapter extends ArrayAdapter<String> {

    private final Activity context;
    private final ArrayList<String> names;
    private final ArrayList<String> images;
    private final ArrayList<String> descriptions;
    private final ArrayList<String> ebooks;

    public LibraryAdapter(Activity context, ArrayList<String> names, ArrayList<String> images,
                          ArrayList<String> descriptions, ArrayList<String> ebooks) {
        // names sets the cell count, so additions to it are what the grid sees after
        // notifyDataSetChanged.
        super(context, R.layout.library_grid, names);
        this.context = context;
        this.names = names;
        this.images = images;
        this.descriptions = descriptions;
        this.ebooks = ebooks;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // Inflating with a null parent means the grid supplies the cell's layout params rather
        // than the XML root.
        View rowView = inflater.inflate(R.layout.library_grid, null, true);

        ((TextView) rowView.findViewById(R.id.txtCategoryName)).setText(names.get(position));
        ((TextView) rowView.findViewById(R.id.txtCategoryDescription)).setText(descriptions.get(position));
        ((TextView) rowView.findViewById(R.id.txtEbooks)).setText(ebooks.get(position) + " eBooks");

        ImageView imgCategory = rowView.findViewById(R.id.imgCategory);
        String name = names.get(position);
        TextDrawable drawable = TextDrawable.builder().buildRound(name.isEmpty() ? "?" : name.substring(0, 1),
                ColorGenerator.MATERIAL.getColor(name));
        // A category without a photo has only the server's address as its image.
        if (images.get(position).equals(new Jawnie_Lib(context).URLGEN)) {
            imgCategory.setImageDrawable(drawable);
        } else {
            // Image addresses in this list are already full, unlike the relative paths in
            // ReviewsListAdapter, so they load without adding the base address.
            Picasso.get().load(images.get(position)).placeholder(drawable).fit().centerCrop().into(imgCategory);
        }
        return rowView;
    }
}
