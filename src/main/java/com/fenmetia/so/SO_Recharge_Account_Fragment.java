/*
 * Loads the user's recharge accounts, a tax rate, a default amount and a plan from the server,
 * lists the accounts, and on a tap opens a stepped dialog that totals the amount with tax and
 * places a recharge order. onCreateView sends a "get_data" request. processFinish receives every
 * reply and branches on its tag; the "get_data" branch fills the list and the tax, amount and
 * service fields. A row tap stores that row's account and calls showCustomDialog, whose Place
 * order button sends "recharge_order" with those fields. That reply writes the order id into the
 * dialog view kept in diag, which is always set by then because the request is only sent from
 * inside the dialog.
 */
package com.fenmetia.so;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each AsyncAccessServer request built with this fragment as its callback reports back through
 * processFinish, with the tag given when it was created.
 */
public class SO_Recharge_Account_Fragment extends Fragment implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {

    View view;
    /**
     * Percentage rate, so 15 adds 15% to amount. Set from the get_data reply, or 0 when that reply
     * has no readable number for it.
     */
    double tax = 0;
    /**
     * amount plus its tax. Recomputed when the dialog opens and on every parsed edit, then sent as
     * amount_payable and written into instructions.
     */
    double total = 0;
    /**
     * Starts as the server's default from get_data and is then overwritten by whatever parsable
     * value the user types in the dialog.
     */
    double amount = 0;
    /**
     * View of the most recently opened dialog; processFinish reaches lblOrderNo through it when
     * the order reply arrives.
     */
    View diag;
    /**
     * branch_account of the tapped row, set just before showCustomDialog runs.
     */
    String account_no = "";
    String service = "";
    /**
     * The copy listener reads this field when the label is tapped, so it copies the string from
     * the latest Place order press.
     */
    String instructions = "";
Jawnie_Lib lib;
    public SO_Recharge_Account_Fragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
       view = inflater.inflate(R.layout.fragment_so__recharge__account, container, false);

     // Asks for the current user's recharge accounts; the reply comes back to processFinish tagged
     // get_data.
     final   RequestParams params = new RequestParams();
        lib = new Jawnie_Lib(getContext());
        params.put("recharge_accounts", "");
        params.put("user_index", lib.get_user_dets("user_index"));



        Jawnie_Lib.AsyncAccessServer asyncAccessServer = new Jawnie_Lib.AsyncAccessServer(this, params, getActivity(), "get_data",true);
        asyncAccessServer.execute();
        // Both labels open SO_Ticket_Status and differ only in the "mode" extra they pass.
        TextView lblTrackOrders = view.findViewById(R.id.lblTrackOrders);

        lblTrackOrders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent a = new Intent(getActivity(), SO_Ticket_Status.class);
                a.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                a.putExtra("mode", "my_recharge_orders");
                startActivity(a);
            }
        });

        TextView lblMyTickets = view.findViewById(R.id.lblMyTickets);

        lblMyTickets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent a = new Intent(getActivity(), SO_Ticket_Status.class);
                a.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                a.putExtra("mode", "tickets");
                startActivity(a);
            }
        });
        return view;
    }

    /**
     * Builds the dialog from the current amount and tax. Its steps are panels (lnStep1, lnStep2,
     * lnStep3) inside one dialog, switched by setting one VISIBLE and another GONE.
     */
    private void showCustomDialog() {
        // Inflate the custom layout for the dialog
        final View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.so_recharge_dialogue, view.findViewById(android.R.id.content), false);
        // Kept so the recharge_order reply, which arrives later, can fill this dialog's order
        // number.
        diag = dialogView;

        ((EditText) dialogView.findViewById(R.id.txtAmountToPay)).setText(String.valueOf(amount));


        // Example: tax 15 and amount 200 give tax_p 30 and total 230, shown as "$230.0" because
        // String.valueOf of a double keeps a decimal part.
        double tax_p = (tax / 100) * (amount);
        total = tax_p + amount;


        ((TextView) dialogView.findViewById(R.id.txtTotalAmount)).setText("$" + String.valueOf(total));

        dialogView.findViewById(R.id.txtAmountToPay).findFocus();
        ((EditText) dialogView.findViewById(R.id.txtAmountToPay)).setCursorVisible(true);


        ((EditText) dialogView.findViewById(R.id.txtAmountToPay)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {


            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Recalculate the total including tax as the amount is edited
                try {
                    if (!charSequence.equals("")) {
                        // Text that does not parse as a double (an empty field too) throws. amount
                        // and total then keep their last values, and Place order is disabled until
                        // the amount parses again, so they are never sent for it.
                        amount = Double.valueOf(String.valueOf(charSequence));

                        // Same formula as when the dialog opens, so the shown total follows the
                        // last amount that parsed.
                        double tx = (tax / 100) * (amount);
                        total = tx + amount;


                        ((TextView) dialogView.findViewById(R.id.txtTotalAmount)).setText("$" + String.valueOf(total));
                        // Turns the button back on after an earlier failed parse turned it off.
                        dialogView.findViewById(R.id.btnPlaceOrder).setEnabled(true);
                    }
                } catch (Exception e) {
                    dialogView.findViewById(R.id.btnPlaceOrder).setEnabled(false);
                }


            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(dialogView);

        // Create the AlertDialog

        final AlertDialog alertDialog = builder.create();

        // Both this button and lnStep2Continue only close the dialog; neither sends anything to
        // the server.
        Button okButton = dialogView.findViewById(R.id.btnIHavePaid);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                alertDialog.dismiss();

            }
        });


        // The Back buttons step the panels backwards without resetting amount, total or
        // instructions.
        Button btnStep2Back = dialogView.findViewById(R.id.btnStep2Back);
        btnStep2Back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                dialogView.findViewById(R.id.lnStep1).setVisibility(View.VISIBLE);
                dialogView.findViewById(R.id.lnStep2).setVisibility(View.GONE);

            }
        });


        Button btnStep3Back = dialogView.findViewById(R.id.btnStep3Back);
        btnStep3Back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                dialogView.findViewById(R.id.lnStep2).setVisibility(View.VISIBLE);
                dialogView.findViewById(R.id.lnStep3).setVisibility(View.GONE);

            }
        });

        Button lnStep2Continue = dialogView.findViewById(R.id.lnStep2Continue);
        lnStep2Continue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                alertDialog.dismiss();
            }
        });


        // Moves from step 1 to step 2, builds the instructions and sends the order. Every press
        // sends a new request.
        Button btnPlaceOrder = dialogView.findViewById(R.id.btnPlaceOrder);
        btnPlaceOrder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                dialogView.findViewById(R.id.lnStep1).setVisibility(View.GONE);
                dialogView.findViewById(R.id.lnStep2).setVisibility(View.VISIBLE);

                // Example: account_no "4455" and total 230.0 give "*889*4455*230.0#"; the double's
                // formatting of total is carried into the string.
                instructions = "*889*"+account_no+"*"+total+"#";
                ((TextView) dialogView.findViewById(R.id.lblInstructions)).setText(instructions);

                // Tapping the instructions copies them to the clipboard under the label
                // "INSTRUCTIONS".
                dialogView.findViewById(R.id.lblInstructions).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData c = ClipData.newPlainText("INSTRUCTIONS",instructions);
                        clipboard.setPrimaryClip(c);

                        Toast.makeText(getContext(),"Copied",Toast.LENGTH_SHORT).show();

                    }
                });


                // price is the amount as last edited, which may differ from the server default.
                // tax is the rate, not the computed tax value.
                RequestParams params = new RequestParams();
                params.put("service", service);
                params.put("price", amount);
                params.put("tax", tax);
                params.put("amount_payable", total);
                params.put("account", account_no);
                params.put("instructions", instructions);

                params.put("status", "NEW");
                params.put("user_index", lib.get_user_dets("user_index"));



                // Its reply returns to processFinish tagged recharge_order.
                Jawnie_Lib.AsyncAccessServer asyncAccessServer = new Jawnie_Lib.AsyncAccessServer(SO_Recharge_Account_Fragment.this, params, getActivity(), "recharge_order",true);
                asyncAccessServer.execute();



            }
        });



        alertDialog.show();
    }

    @Override
    public void processFinish(final String output, final String tag_res) {
        // Posting to the main looper makes all view and dialog work run on the UI thread,
        // whichever thread calls processFinish.
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {

            @Override
            public void run() {
                // The fragment may have left its activity before the post runs; the reply is then
                // dropped.
                if (getActivity() == null) return;
                try {

                    // Every reply must have "status" and "message". If either is missing, a
                    // JSONException is thrown and the catch below shows it in a dialog.
                    JSONObject jObject = new JSONObject(output);

                    String status = jObject.getString("status");
                    String message = jObject.getString("message");


                    if (tag_res == "new_ticket") {
                        if (status.equals("ERR")) {
                            lib.showDiag("Oops!", message);

                        } else if (status.equals("SUCC")) {
                            lib.showDiag("Success", message);

                            ((TextInputEditText) view.findViewById(R.id.txtServiceDescription)).setText("");
                            ((TextInputEditText) view.findViewById(R.id.txtProblemDescription)).setText("");

                        }
                    }

                    // On success only the order number label changes; the dialog stays open on
                    // step 2.
                    if (tag_res == "recharge_order") {

                        if (status.equals("ERR")) {
                            lib.showDiag("Oops!", message);

                        } else if (status.equals("SUCC")) {

                            ((TextView) diag.findViewById(R.id.lblOrderNo)).setText(jObject.getString("order_id"));
                            Toast.makeText(getActivity(), "Order has been created.", Toast.LENGTH_SHORT).show();


                        }
                    }

                    if (tag_res == "get_data") {
                        if (status.equals("ERR")) {
                            lib.showDiag("School Addition Failed", message);
                        } else if (status.equals("SUCC")) {


                            final ArrayList<String> names = new ArrayList<>();
                            final ArrayList<String> descriptions = new ArrayList<>();

                            final ArrayList<String> accounts = new ArrayList<>();



                            // recharge_accounts and plan are required and throw if missing. tax
                            // and amount fall back to 0 below.
                            JSONArray data = jObject.getJSONArray("recharge_accounts");

                            try {
                                tax = jObject.getDouble("tax");
                            }catch (Exception ex){
                                tax = 0.0;
                            }


                            try {
                                amount = jObject.getDouble("amount");
                            }catch (Exception ex){
                                amount = 0.0;
                            }
                            service = jObject.getString("plan");



                            // Fills three parallel lists in the same order. Descriptions go only
                            // to the adapter; accounts stay with the click listener.
                            for (int i = 0; i < data.length(); i++) {
                               JSONObject d = data.getJSONObject(i);

                                names.add(d.getString("name"));
                               descriptions.add(d.getString("description"));

                               accounts.add(d.getString("branch_account"));


                            }



                            ListView listView = view.findViewById(R.id.list);
                            // Each get_data reply replaces the adapter and the listener with ones
                            // built from that reply's lists.
                            SO_FAQS_Adapter adapter = new SO_FAQS_Adapter(getActivity(), names, descriptions);

                            listView.setAdapter(adapter);

                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // position indexes accounts directly because the adapter shows
                                    // rows in the same order as the lists.
                                    account_no = accounts.get(position);
                                    showCustomDialog();

                                }
                            });


                        }
                    }


                } catch (JSONException e) {
                    // A parse failure anywhere in this runnable ends here and shows the exception
                    // message.
                    lib.showDiag("Jsonss Error : ", e.getMessage().toString());
                    e.printStackTrace();
                }
            }
        });

    }
}
