/*
 * Lists tickets or orders with date, status and description from parallel lists, and colours each
 * status. Depending on mode and status, a row can show a cancel button that opens a confirmation
 * dialog. Confirming sends a cancellation request for that row's order_id, and processFinish
 * reports the server's reply. Filtering stores positions in the date list, which getView maps back
 * to the shared index of all four lists.
 */
package com.fenmetia.so;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SO_My_Tickets_Adapter extends ArrayAdapter<String> implements Filterable, Jawnie_Lib.AsyncAccessServer.AsyncResponse {
    Jawnie_Lib lib;
    private final Activity context;
    private final ArrayList<String> date;
    private final ArrayList<String> status;
    private final ArrayList<String> description;
    private final ArrayList<String> order_id;
    private List<String> originalData = null;
    /**
     * Indexes of matching rows in originalData, or null before any filter has run; getCount and
     * getView read through it.
     */
    private List<Integer> filteredData = null;
    private ItemFilter mFilter = new ItemFilter();
    private LayoutInflater mInflater;
    /**
     * Holds the row most recently built by getView, whichever position that was; showCustomDialog
     * looks up its content view from it.
     */
    View gen_view;
    /**
     * Compared in getView, where "my_recharge_orders" makes the cancel button visible.
     */
    private final String mode;

    public SO_My_Tickets_Adapter(Activity context,
                                 ArrayList<String> date,
                                 ArrayList<String> status,
                                 ArrayList<String> description,
                                 String mode,
                                 ArrayList<String> order_id) {
        // date drives the row count until a filter narrows it. status, description and order_id
        // need at least as many entries.
        super(context, R.layout.so_my_tickets_card, date);
        lib = new Jawnie_Lib(context);
        this.context = context;
        this.date = date;
        this.status = status;
        this.description = description;
        this.mode = mode;
        this.order_id = order_id;
        originalData = date;

    }

    @Override
    public int getCount() {
        return filteredData == null ? super.getCount() : filteredData.size();
    }

    public View getView(int filteredPosition, View view, ViewGroup parent) {
        // position is final so the click listener below can capture it. It indexes all the
        // parallel lists and is mapped through filteredData when a filter is active.
        final int position = filteredData == null ? filteredPosition : filteredData.get(filteredPosition);
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.so_my_tickets_card, null, true);

        gen_view = rowView;

        TextView lblDate = rowView.findViewById(R.id.lblDate);
        lblDate.setText(date.get(position));

        TextView lblStatus = rowView.findViewById(R.id.lblStatus);
        lblStatus.setText(status.get(position));

        TextView lblDescription = rowView.findViewById(R.id.lblDescription);
        lblDescription.setText(description.get(position));


        // In "my_recharge_orders" mode the cancel button is shown. In other modes it keeps the
        // visibility the layout gives it.
        if (mode.equals("my_recharge_orders")) {

            Button btnCancel = rowView.findViewById(R.id.btnCancel);
            btnCancel.setVisibility(View.VISIBLE);

        }

        // This runs after the mode check, so a row whose status is "REQUEST TO CANCEL" hides the
        // button even in recharge-order mode. INVISIBLE keeps the button's space in the row.
        if (status.get(position).equals("REQUEST TO CANCEL")) {

            Button btnCancel = rowView.findViewById(R.id.btnCancel);
            btnCancel.setVisibility(View.INVISIBLE);

        }


        // The listener is attached for every row, whatever the button's visibility, and passes the
        // order_id at the row's index.
        Button btnCancel = rowView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                showCustomDialog(order_id.get(position));

            }
        });


        //Update the status colour
        if (status.get(position).equals("NEW")
                || status.get(position).equals("PENDING")) {

            // The comparisons are exact and case-sensitive, so for example "new" falls through to
            // the last branch.
            lblStatus.setTextColor(Color.parseColor("#ff0000"));

        } else if (status.get(position).equals("ON-GOING")
                || status.get(position).equals("IN-PROGRESS")) {

            lblStatus.setTextColor(Color.parseColor("#0000ff"));


        } else {

            // Any status not matched above, including "REQUEST TO CANCEL", gets this colour.
            lblStatus.setTextColor(Color.parseColor("#347B2B"));

        }


        return rowView;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    /**
     * Builds and shows a confirmation dialog for one order. Nothing is sent unless the user ticks
     * the checkbox and presses the confirm button.
     */
    private void showCustomDialog(String order_id) {


        // The dialog view is inflated with attachToRoot false, so viewGroup only supplies layout
        // parameters.
        ViewGroup viewGroup = gen_view.findViewById(android.R.id.content);
        //then we will inflate the custom alert dialog xml that we created
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.so_cancel_order_card, viewGroup, false);


        //Now we need an AlertDialog.Builder object
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        //setting the view of the builder to our custom view that we already inflated
        builder.setView(dialogView);

        //finally creating the alert dialog
        AlertDialog alertDialog = builder.create();


        Button btnCancel = dialogView.findViewById(R.id.btnCancel);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The dialog's own cancel button just closes it without sending anything.
                alertDialog.dismiss();


            }
        });

        Button btnPlaceOrder = dialogView.findViewById(R.id.btnPlaceOrder);

        btnPlaceOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                CheckBox chkUnderstood = dialogView.findViewById(R.id.chkUnderstood);


                // Without the tick, a toast is shown and the dialog stays open for another try.
                if (!chkUnderstood.isChecked()) {
                    Toast.makeText(context, "You need to tick the checkbox ro proceed.", Toast.LENGTH_SHORT).show();

                    return;

                }

                Toast.makeText(getContext(), "Sending Request", Toast.LENGTH_SHORT).show();


                String user_index = lib.get_user_dets("user_index");

                RequestParams params = new RequestParams();
                // The request carries the row's order_id, the stored user_index and a status of
                // "NEW", under the tag "cancellation_request".
                params.add("order_id", order_id);
                params.add("user_index", user_index);
                params.add("status", "NEW");

                Jawnie_Lib.AsyncAccessServer cancel_request = new Jawnie_Lib.AsyncAccessServer(
                        SO_My_Tickets_Adapter.this,
                        params,
                        getContext(), "cancellation_request", true);
                cancel_request.execute();

                // The dialog closes as soon as the request starts, without waiting for the reply,
                // which arrives in processFinish.
                alertDialog.dismiss();


            }
        });


        alertDialog.show();


    }

    @Override
    public void processFinish(String output, String tag_res) {
        // An ERR reply shows the server's message; only SUCC is reported as submitted.
        try {
            // tag_res is not checked, since the only request this adapter sends is the
            // cancellation request. A missing status or message key goes to the catch.
            JSONObject dets = new JSONObject(output);
            String status = dets.getString("status");
            String message = dets.getString("message");
            if (status.equals("ERR")) {
                lib.showDiag("Oops!", message);
            } else if (status.equals("SUCC")) {
                Toast.makeText(context, "Request Submitted", Toast.LENGTH_SHORT).show();
                lib.showDiag("Success", "Request has been submitted");
            }
        } catch (JSONException ex) {
            lib.showDiag("Json Error : ", ex.getMessage());
        }

    }

    //=================Filter String list======================
    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // This keeps the positions of originalData entries that contain the constraint, ignoring
            // case. An empty constraint keeps all of them.
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            final List<String> list = originalData;

            int count = list.size();
            final ArrayList<Integer> nlist = new ArrayList<Integer>(count);

            String filterableString;

            for (int i = 0; i < count; i++) {
                filterableString = list.get(i);
                // Example: entries ["ab", "cd", "AB"] with constraint "ab" give [0, 2], so getView
                // position 1 reads index 2.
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
            // Replacing filteredData and notifying redraws the list with the new count and
            // position mapping.
            filteredData = (ArrayList<Integer>) results.values;
            notifyDataSetChanged();
        }

    }

}
