/*
 * Displays a feed of posts as list rows, each assembled from one shared index into thirteen
 * parallel string lists. The list calls getView with a displayed position, which is mapped through
 * filteredData to an index into those lists. getView fills in the author's name, time, counts and
 * auto-linked post text, loads the avatar and post photo with Picasso, and sets click handlers
 * that open detail screens or an enlarged image. getFilter returns an ItemFilter that searches the
 * post texts case-insensitively on a background thread. Its publishResults stores the matching
 * indices and refreshes the list, which changes what getCount and getView return.
 */
package com.fenmetia.so;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.luseen.autolinklibrary.AutoLinkMode;
import com.luseen.autolinklibrary.AutoLinkOnClickListener;
import com.luseen.autolinklibrary.AutoLinkTextView;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Each row's data sits at the same index across the parallel lists. The adapter's own item list is
 * name, so the row count is name.size() (or, once the filter has run on the post texts, the number
 * of matching positions) and every other list must be at least that long.
 */
public class FeedListAdaptor extends ArrayAdapter<String> implements Filterable {
    private final Activity context;
    private final ArrayList<String> time;
    private final ArrayList<String> name;
    private final ArrayList<String> comment;
    private final ArrayList<String> photo;
    private final ArrayList<String> views;
    private final ArrayList<String> likes;
    private final ArrayList<String> comments;
    private final ArrayList<String> verified;
    private final ArrayList<String> status_update;
    private final ArrayList<String> feed_photo;
    private final ArrayList<String> feed_type;
    private final ArrayList<String> external_id;
    private final ArrayList<String> feed_id;
    /**
     * Holds the row most recently built by getView; every step after inflation reads it.
     */
    View rowView;
    /**
     * Supplies the URLGEN prefix used to build avatar image URLs.
     */
    Jawnie_Lib lib;
    private LayoutInflater mInflater;
    /**
     * Refers to the same list object as comment, so the filter searches the post texts.
     */
    private List<String> originalData = null;
    /**
     * Null until a filter has published results; afterwards it holds the underlying indices of the
     * matching rows, in ascending order.
     */
    private List<Integer> filteredData = null;
    private ItemFilter mFilter = new ItemFilter();

    public FeedListAdaptor(Activity context,
                           ArrayList<String> photo, ArrayList<String> list, ArrayList<String> name,
                           ArrayList<String> comment, ArrayList<String> time, ArrayList<String> views, ArrayList<String> feed_photo,
                           ArrayList<String> likes, ArrayList comments, ArrayList verified, ArrayList status_update, ArrayList feed_type, ArrayList external_id, ArrayList feed_id) {
        // Passing name makes it the adapter's backing list, so super.getCount() is name.size() and
        // getItem(i) returns name.get(i).
        super(context, R.layout.feeds_list, name);
        this.context = context;
        this.name = name;
        this.time = time;
        this.comment = comment;
        this.photo = photo;
        this.views = views;
        this.feed_photo = feed_photo;
        this.likes = likes;
        this.comments = comments;
        this.verified = verified;
        this.status_update = status_update;
        this.feed_type = feed_type;
        this.external_id = external_id;
        this.feed_id = feed_id;
        this.lib = new Jawnie_Lib(context);
        originalData = comment;
    }

    @Override
    public int getCount() {
        // With filteredData null, every row is shown; once a search on "cat" has matched indices 2
        // and 5, only 2 rows are reported.
        return filteredData == null ? super.getCount() : filteredData.size();
    }

    @Override
    @NonNull
    public View getView(int filteredPosition, View view, @NonNull ViewGroup parent) {
        // Turns the displayed position into an index into the parallel lists; with filteredData
        // [2, 5], displayed row 1 reads index 5. All lookups and listeners below use this index.
        final int position = filteredData == null ? filteredPosition : filteredData.get(filteredPosition);
        LayoutInflater inflater = context.getLayoutInflater();
        try {
            // The view argument is not reused; each call inflates a fresh row, so every widget
            // starts from the layout's defaults.
            rowView = inflater.inflate(R.layout.feeds_list, null, true);
        } catch (Exception ignored) {
        }
        TextView txtName = rowView.findViewById(R.id.txtName);
        TextView txtTime = rowView.findViewById(R.id.txtTime);
        AutoLinkTextView txtComment = rowView.findViewById(R.id.txtCommentAuto);
        TextView txtViews = rowView.findViewById(R.id.txtViews);
        TextView txtLikes = rowView.findViewById(R.id.txtLikes);
        TextView txtComments = rowView.findViewById(R.id.txtComments);
        TextView txtStatus_Update = rowView.findViewById(R.id.txtStatusUpdate);
        txtViews.setText(views.get(position));
        txtLikes.setText(likes.get(position));
        txtComments.setText(comments.get(position));
        txtName.setText(name.get(position));

        txtTime.setText(time.get(position));
        txtComment.setText(comment.get(position));
        // The link modes are registered before setAutoLinkText hands the text over.
        txtComment.addAutoLinkMode(AutoLinkMode.MODE_HASHTAG, AutoLinkMode.MODE_PHONE, AutoLinkMode.MODE_URL, AutoLinkMode.MODE_MENTION,
                AutoLinkMode.MODE_CUSTOM);
        txtComment.setAutoLinkText(comment.get(position));
        txtComment.setAutoLinkOnClickListener(new AutoLinkOnClickListener() {
            @Override
            public void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText) {
                // Only matches whose mode prints as "Phone" after trimming get a response; taps on
                // hashtags, URLs, mentions and custom matches do nothing here.
                if (autoLinkMode.toString().trim().equals("Phone")) {
                    // ACTION_DIAL opens the dialer with the number filled in from a tel: URI; it
                    // does not place the call.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", matchedText, null));
                    context.startActivity(callIntent);
                }
            }
        });

        // Short posts are shown in a larger font
        if (comment.get(position).length() < 50) {
            // A 49-character post gets size 30 and gravity 4. No else branch is needed because the
            // freshly inflated row already has the layout's size and gravity.
            txtComment.setTextSize(30);
            txtComment.setGravity(4);
        }

        // The match is exact and case-sensitive, so only "YES" shows the badge and the status
        // line. Any other value hides the status line and leaves the badge at its layout
        // visibility.
        if (verified.get(position).equals("YES")) {
            rowView.findViewById(R.id.imgVerified).setVisibility(View.VISIBLE);
            txtStatus_Update.setText(status_update.get(position));
            rowView.findViewById(R.id.txtStatusUpdate).setVisibility(View.VISIBLE);
        } else {
            rowView.findViewById(R.id.txtStatusUpdate).setVisibility(View.GONE);
        }

        final CardView cv = rowView.findViewById(R.id.cdFeed);
        // Routes by feed_type: "PRODUCT" opens ViewProduct and "BOOK" opens ViewBook, both passing
        // external_id under the "product_id" key. Any other type opens ViewStatus with feed_id
        // under "feed_id". position is final, so the listener keeps the underlying index.
        cv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (feed_type.get(position).equals("PRODUCT")) {
                    Intent view_product = new Intent(getContext(), ViewProduct.class);
                    view_product.putExtra("product_id", external_id.get(position));
                    getContext().startActivity(view_product);
                } else if (feed_type.get(position).equals("BOOK")) {
                    Intent view_book = new Intent(getContext(), ViewBook.class);
                    view_book.putExtra("product_id", external_id.get(position));
                    getContext().startActivity(view_book);
                } else {
                    Intent view_feed = new Intent(getContext(), ViewStatus.class);
                    view_feed.putExtra("feed_id", feed_id.get(position));
                    getContext().startActivity(view_feed);
                }
            }
        });

        try {
            final ImageView profile_image = rowView.findViewById(R.id.profile_image);
            // With no photo path, a round letter drawable is built from the name's first
            // character, or "M" for an empty name, and used as the Picasso placeholder.
            if (photo.get(position).equals("")) {
                String firstLetter = "M";
                if (!name.get(position).equals("")) {
                    firstLetter = String.valueOf(name.get(position).charAt(0));
                }
                ColorGenerator generator = ColorGenerator.MATERIAL;
                // getItem returns the name, so the generator derives the colour from the name and
                // rows with the same name share a colour.
                int color = generator.getColor(getItem(position));
                TextDrawable drawable = TextDrawable.builder().buildRound(firstLetter, color);
                Picasso.get().load(lib.URLGEN + URLDecoder.decode(photo.get(position), "UTF-8")).placeholder(drawable).resize(50, 50).transform(new CircleTransform()).into(profile_image);
            } else {
                // The stored photo path is URL-decoded, appended to lib.URLGEN and cropped to a
                // circle. Only this branch makes the avatar tappable.
                Picasso.get().load(lib.URLGEN + URLDecoder.decode(photo.get(position), "UTF-8")).transform(new CircleTransform()).into(profile_image);
                profile_image.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        final Dialog dialog = new Dialog(getContext());
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                            public void onDismiss(DialogInterface arg0) {
                            }
                        });
                        ImageView imgView = new ImageView(getContext());
                        // The dialog shows whatever drawable the avatar holds when tapped, without
                        // a new network load.
                        imgView.setImageDrawable(profile_image.getDrawable());
                        dialog.addContentView(imgView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                        dialog.show();
                    }
                });
            }


        } catch (UnsupportedEncodingException e) {
            // URLDecoder.decode with "UTF-8" declares this checked exception; it is printed, and
            // the row is still returned.
            e.printStackTrace();
        }

        // An empty feed_photo hides the whole photo card. Otherwise the decoded value is loaded as
        // a complete URL, with no lib.URLGEN prefix.
        if (!feed_photo.get(position).equals("")) {
            try {
                Picasso.get().load(URLDecoder.decode(feed_photo.get(position), "UTF-8")).into((ImageView) rowView.findViewById(R.id.imgFeedView));

                rowView.findViewById(R.id.imgFeedView).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        final Dialog dialog = new Dialog(getContext());
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                            public void onDismiss(DialogInterface arg0) {
                            }
                        });
                        ImageView imgView = new ImageView(getContext());
                        // v is the tapped imgFeedView, so the cast holds and the dialog copies its
                        // current drawable.
                        imgView.setImageDrawable(((ImageView) v).getDrawable());
                        dialog.addContentView(imgView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                        dialog.show();
                    }
                });

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            rowView.findViewById(R.id.cdFeedPhoto).setVisibility(View.GONE);
        }

        return rowView;
    }

    @Override
    public Filter getFilter() {
        // One ItemFilter instance serves every search, so all results are written to the same
        // filteredData field.
        return mFilter;
    }


    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Lower-casing both the query and each post makes the match case-insensitive; "Cat"
            // matches "my CAT". An empty query matches every post, because contains("") is always
            // true.
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            // originalData is the live comment list, so the indices stay valid only while the
            // other lists keep the same order and length.
            List<String> list = originalData;

            int count = list.size();
            // Capacity is the full post count, the most entries a search can match.
            final ArrayList<Integer> nlist = new ArrayList<>(count);

            String filterableString;

            for (int i = 0; i < count; i++) {
                filterableString = list.get(i);
                if (filterableString.toLowerCase().contains(filterString)) {
                    // Indices are stored rather than texts, so getView can read every parallel
                    // list for a match.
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
            // FilterResults.values is typed Object. performFiltering always stores an
            // ArrayList<Integer> of positions, so the cast holds.
            filteredData = (ArrayList<Integer>) results.values;
            // Makes the list call getCount and getView again, which now go through the new
            // filteredData.
            notifyDataSetChanged();
        }

    }
}
