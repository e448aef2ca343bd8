/*
 * Drives the service screens under Robolectric against the stub server: plan and speed ordering,
 * support tickets, plans and promotions, recharge orders, stores and FAQs, the installation form
 * and its sync. Shared static helpers set up the state the tests need. signInCustomer writes the
 * CYPHER_DATA session, host mounts a fragment in a bare activity, statusList opens the order and
 * ticket status screen, and forms and formCount read the on-device form table that the sync
 * service empties. Tests seed or delete server rows to steer the screens, then check the rows the
 * server keeps. Tests that replace a stub-server handler or the default uncaught exception handler
 * restore it in finally.
 */
package com.fenmetia.so;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.github.gcacace.signaturepad.views.SignaturePad;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer;

import static com.fenmetia.so.MarketTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServiceTest extends AppTest {

    /** Signs a customer of the service in as SO_Login does: CYPHER_DATA user_index and the account's details. */
    static void signInCustomer(String userIndex, String mode) {
        // Writes the session with commit, so a screen started next reads it. Name, mobile and
        // address are the same for every index, and passing "" for index and mode leaves a guest
        // session that still has those details.
        RuntimeEnvironment.getApplication().getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE).edit()
                .putString("user_index", userIndex).putString("name", "Amina Hassan").putString("mobile", "615000111")
                .putString("address", "Hodan, Mogadishu").putString("mode", mode).commit();
    }

    static <F extends Fragment> F host(F fragment) {
        // Each call starts a new plain AppCompatActivity. commitNow adds the fragment
        // synchronously, so its view exists when this returns.
        AppCompatActivity host = start(AppCompatActivity.class, new Intent());
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /** Opens the status screen that the app started and waits for its list. */
    static ListView statusList(Intent started, int rows) throws InterruptedException {
        // The status screen is built from the intent the app started, so that intent's extras,
        // such as mode, decide what it lists.
        SO_Ticket_Status status = start(SO_Ticket_Status.class, started);
        final ListView list = status.findViewById(R.id.list);
        // Waits for exactly rows entries, so a list that loads more or fewer rows times out here.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    @Test
    public void aServiceIsPricedOrderedAndListedAmongTheOrders() throws Exception {
        signInCustomer("SO1001", "REGISTERED");
        View v = host(new SO_Services_Fragment()).getView();
        final LinearLayout services = v.findViewById(R.id.lnServices);
        final TagLayout speeds = v.findViewById(R.id.lnSpeeds);
        final TagLayout validity = v.findViewById(R.id.lnValidity);
        // The three services and three validity options come from the server. Before a service is
        // picked, the speed row shows five entries.
        waitFor(() -> services.getChildCount() == 3 && validity.getChildCount() == 3);
        assertEquals(5, speeds.getChildCount());

        // The service's own speeds replace the others.
        services.getChildAt(0).performClick();
        waitFor(() -> speeds.getChildCount() == 2);
        assertEquals("20 Mbps", text(speeds.getChildAt(1), R.id.lblSpeedName));
        // Picking the 20 Mbps speed and the second validity option prices the order.
        speeds.getChildAt(1).findViewById(R.id.cdSpeedCard).performClick();
        validity.getChildAt(1).findViewById(R.id.cdSpeedCard).performClick();
        waitFor(() -> text(v, R.id.lblCost).startsWith("Total"));
        // The shown total is 5% above the order's 185 (185 × 1.05 = 194.25), while the server row
        // keeps 185 as total_cost.
        assertEquals("Total $194.25", text(v, R.id.lblCost));
        assertEquals("Monthly : $45", text(v, R.id.lblMonthlyCost));

        final Button buy = v.findViewById(R.id.btnBuyNow);
        buy.performClick();
        // Buy Now hides once the order is placed, and a Completed dialog follows.
        waitFor(() -> buy.getVisibility() == View.INVISIBLE);
        assertEquals("Completed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        JSONObject order = server.table("so_product_orders").get(0);
        assertEquals("SO1001", order.getString("user_index"));
        assertEquals("185", order.getString("total_cost"));

        // Track Orders starts the status screen. Its one row describes the order as plan, validity
        // and the 185 price, with status NEW.
        v.findViewById(R.id.lblTrackOrders).performClick();
        ListView list = statusList(started(), 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Home Fibre 20 Mbps, 3 Months: $185", text(row, R.id.lblDescription));
        assertEquals("NEW", text(row, R.id.lblStatus));
    }

    @Test
    public void aPriceThatIsNoLongerSoldOrAnotherServiceTakesBuyNowAway() throws Exception {
        signInCustomer("SO1001", "REGISTERED");
        View v = host(new SO_Services_Fragment()).getView();
        final LinearLayout services = v.findViewById(R.id.lnServices);
        final TagLayout speeds = v.findViewById(R.id.lnSpeeds);
        final TagLayout validity = v.findViewById(R.id.lnValidity);
        waitFor(() -> services.getChildCount() == 3 && validity.getChildCount() == 3);
        // Service 2 with its first speed and first validity gives a $21.0 total, which makes Buy
        // Now visible.
        services.getChildAt(2).performClick();
        waitFor(() -> speeds.getChildCount() == 2);
        speeds.getChildAt(0).findViewById(R.id.cdSpeedCard).performClick();
        validity.getChildAt(0).findViewById(R.id.cdSpeedCard).performClick();
        final Button buy = v.findViewById(R.id.btnBuyNow);
        waitFor(() -> buy.getVisibility() == View.VISIBLE);
        assertEquals("Total $21.0", text(v, R.id.lblCost));

        // Another service clears the speed: no price, no Buy Now.
        services.getChildAt(1).performClick();
        assertEquals("", text(v, R.id.lblCost));
        assertEquals(View.INVISIBLE, buy.getVisibility());
        waitFor(() -> speeds.getChildCount() == 2 && text(speeds.getChildAt(0), R.id.lblSpeedName).equals("50 Mbps"));

        // A bundle taken off sale since the list came is refused.
        server.table("so_bundles").remove(server.find("so_bundles", "speed", "50 Mbps"));
        // Picking the removed bundle brings back the refusal text in the cost label, and Buy Now
        // stays hidden.
        speeds.getChildAt(0).findViewById(R.id.cdSpeedCard).performClick();
        waitFor(() -> text(v, R.id.lblCost).equals("Bundle not found"));
        assertEquals(View.INVISIBLE, buy.getVisibility());
    }

    @Test
    public void supportTicketsAreSubmittedFromEveryFormAndListed() throws Exception {
        signInCustomer("SO1001", "REGISTERED");
        // Seeds another customer's ticket first. The status list later shows 4 of the 5 tickets,
        // proving it lists only SO1001's own.
        server.insert("so_tickets", "tickets_id", new JSONObject().put("user_index", "SO1002").put("problem_description", "Not mine")
                .put("t_status", "PENDING").put("scripttime", "2026-01-01 10:00:00"));
        final SO_Submit_Ticket form = start(SO_Submit_Ticket.class, new Intent());
        final Spinner categories = form.findViewById(R.id.spinServiceDescription);
        // The form's four categories come from the server. Choosing entry 1 fills the subject with
        // that category's name.
        waitFor(() -> categories.getAdapter() != null && categories.getAdapter().getCount() == 4);
        assertEquals("Amina Hassan", ((EditText) form.findViewById(R.id.txtName)).getText().toString());
        categories.setSelection(1);
        waitFor(() -> ((EditText) form.findViewById(R.id.txtSubject)).getText().toString().equals("Slow connection"));
        ((EditText) form.findViewById(R.id.txtEmail)).setText("amina.hassan@example.com");

        // An empty description is refused and nothing is sent.
        Button submit = form.findViewById(R.id.btnSubmitTicket);
        // With the description empty, the form refuses and the button stays enabled, so nothing
        // was sent.
        submit.performClick();
        assertEquals("Fill in all the fields", dialogMessage());
        assertTrue(submit.isEnabled());
        ((EditText) form.findViewById(R.id.txtProblemDescription)).setText("Pages load slowly at night");
        submit.performClick();
        // A sent ticket clears the description field. The server row at index 1 is this ticket,
        // since index 0 is the seeded one, and it carries the session's user_index and mobile.
        waitFor(() -> ((EditText) form.findViewById(R.id.txtProblemDescription)).getText().length() == 0);
        JSONObject ticket = server.table("so_tickets").get(1);
        assertEquals("Slow connection", ticket.getString("service_description"));
        assertEquals("SO1001", ticket.getString("user_index"));
        assertEquals("615000111", ticket.getString("mobile"));

        // The services, promotion and ticket fragments each carry a ticket form. Every submission
        // adds one row to so_tickets.
        View services = host(new SO_Services_Fragment()).getView();
        final Spinner spin = services.findViewById(R.id.spinServiceDescription);
        waitFor(() -> spin.getAdapter() != null);
        ((EditText) services.findViewById(R.id.txtProblemDescription)).setText("No light on the router");
        services.findViewById(R.id.btnSubmitTicket).performClick();
        waitFor(() -> server.table("so_tickets").size() == 3);

        View promo = host(new SO_Promo_Fragment()).getView();
        ((EditText) promo.findViewById(R.id.txtServiceDescription)).setText("Router upgrade");
        ((EditText) promo.findViewById(R.id.txtProblemDescription)).setText("When will it arrive?");
        promo.findViewById(R.id.btnSubmitTicket).performClick();
        waitFor(() -> server.table("so_tickets").size() == 4);

        View fragment = host(new SO_Submit_Ticket_Fragment()).getView();
        final Spinner fragmentSpin = fragment.findViewById(R.id.spinServiceDescription);
        waitFor(() -> fragmentSpin.getAdapter() != null && fragmentSpin.getAdapter().getCount() == 4);
        ((EditText) fragment.findViewById(R.id.txtProblemDescription)).setText("Billed twice");
        fragment.findViewById(R.id.btnSubmitTicket).performClick();
        waitFor(() -> server.table("so_tickets").size() == 5);

        // The status button opens the customer's own tickets, newest first.
        started();
        fragment.findViewById(R.id.btnTicketStatus).performClick();
        Intent opened = started();
        // The status screen opens in tickets mode. It lists the last ticket sent first and the
        // first one sent last, at index 3.
        assertEquals("tickets", opened.getStringExtra("mode"));
        ListView list = statusList(opened, 4);
        assertEquals("Billed twice", text(list.getAdapter().getView(0, null, list), R.id.lblDescription));
        assertEquals("Pages load slowly at night", text(list.getAdapter().getView(3, null, list), R.id.lblDescription));
    }

    @Test
    public void formsSubmittedBeforeTheirListsCameAreRefused() throws Exception {
        signInCustomer("SO1001", "REGISTERED");
        // Answers every get_data request with an error, so no category list arrives. The real
        // handler goes back in finally.
        StubServer.Tag data = server.tag("get_data");
        server.on("get_data", r -> StubServer.err("Try again later"));
        try {
            SO_Submit_Ticket form = start(SO_Submit_Ticket.class, new Intent());
            assertEquals("Try again later", awaitDialog());
            // The fields are filled, yet without its lists the form still refuses. The same holds
            // for the fragment form and the installation form, and so_tickets stays empty.
            type(form, R.id.txtProblemDescription, "Pages load slowly");
            type(form, R.id.txtEmail, "amina.hassan@example.com");
            type(form, R.id.txtSubject, "Slow");
            form.findViewById(R.id.btnSubmitTicket).performClick();
            assertEquals("Fill in all the fields", dialogMessage());
            assertTrue(form.findViewById(R.id.btnSubmitTicket).isEnabled());

            View fragment = host(new SO_Submit_Ticket_Fragment()).getView();
            waitFor(() -> dialogMessage().equals("Try again later"));
            ((EditText) fragment.findViewById(R.id.txtProblemDescription)).setText("Billed twice");
            fragment.findViewById(R.id.btnSubmitTicket).performClick();
            assertEquals("Fill in all the fields", dialogMessage());

            SO_Installation_Acceptance_Form installation = start(SO_Installation_Acceptance_Form.class, new Intent());
            waitFor(() -> dialogMessage().equals("Try again later"));
            installation.findViewById(R.id.btnSubmitForm).performClick();
            assertEquals("You need to fill in all the fields.", dialogMessage());
            assertTrue(server.table("so_tickets").isEmpty());
        } finally {
            server.on("get_data", data);
        }
    }

    @Test
    public void aTicketFormLeftBeforeItsCategoriesCameIgnoresThem() throws Exception {
        SO_Submit_Ticket_Fragment fragment = host(new SO_Submit_Ticket_Fragment());
        fragment.getFragmentManager().beginTransaction().remove(fragment).commitNow();
        // Removes the fragment first, then calls processFinish by hand with a successful get_data
        // reply, as if the reply came after the screen was left.
        fragment.processFinish(new JSONObject().put("status", "SUCC").put("message", "Data")
                .put("ticket_categories", new JSONArray().put(new JSONObject().put("name", "Billing"))).toString(), "get_data");
        // The reply is dropped: no crash for want of the screen's context.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens a plan or promotion page's order dialog and types the inquiry. The dialog is returned
     * unsent, so the caller can fill more fields or press place order.
     */
    private static Dialog inquire(AppCompatActivity page, String inquiry) {
        page.findViewById(R.id.btnOrder).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtDescription)).setText(inquiry);
        return dialog;
    }

    @Test
    public void plansAndPromotionsAreShownAndInquiriesKept() throws Exception {
        signInCustomer("SO1001", "REGISTERED");
        JSONObject plan = server.find("so_plans", "plans_id", "1");
        // The plan page is built only from intent extras. Its description goes into a WebView
        // through loadDataWithBaseURL.
        SO_View_Plan page = start(SO_View_Plan.class, new Intent().putExtra("name", plan.getString("name"))
                .putExtra("description", plan.getString("description")).putExtra("plans_id", "1").putExtra("photo", ""));
        assertEquals("Home Fibre 20 Mbps", text(page.getWindow().getDecorView(), R.id.txtName));
        assertTrue(shadowOf((WebView) page.findViewById(R.id.wbDescription)).getLastLoadDataWithBaseURL().data.contains("Unlimited data"));
        Dialog dialog = inquire(page, "Is a router included?");
        // A signed-in customer's dialog hides the phone field. Placing the order stores one
        // inquiry that names the plan.
        assertEquals(View.GONE, dialog.findViewById(R.id.txtPhone).getVisibility());
        dialog.findViewById(R.id.btnPlaceOrder).performClick();
        waitFor(() -> server.table("so_plan_inquiries").size() == 1);
        assertEquals("Home Fibre 20 Mbps", server.table("so_plan_inquiries").get(0).getString("plan"));

        View promo = host(new SO_Promo_Fragment()).getView();
        final GridView grid = promo.findViewById(R.id.grdHandPicked);
        // Three promotions arrive. The top slider holds one card, and the hand-picked and others
        // sliders are checked by their texts.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        assertEquals(1, ((LinearLayout) promo.findViewById(R.id.lnSliderView)).getChildCount());
        assertEquals("Twice the speed, same price", text(promo.findViewById(R.id.lnSliderView), R.id.lblTagline));
        assertEquals("Free installation", text(promo.findViewById(R.id.lnHandPickedSlider), R.id.campaign_name));
        assertEquals("Router upgrade", text(promo.findViewById(R.id.lnHandOthersSlider), R.id.campaign_name));

        // Drains earlier intents, so the grid click's intent is the one handed to
        // SO_View_Promotion. Item 1 is promotion 2.
        started();
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        SO_View_Promotion shown = start(SO_View_Promotion.class, started());
        assertEquals("2026-01-01 to 2026-06-30", text(shown.getWindow().getDecorView(), R.id.txtDuration));
        inquire(shown, "I want this for my shop").findViewById(R.id.btnPlaceOrder).performClick();
        waitFor(() -> server.table("so_promo_orders").size() == 1);
        assertEquals("2", server.table("so_promo_orders").get(0).getString("promotion"));

        // The tracking list shows the promotion order as its name, a colon, then the inquiry text.
        promo.findViewById(R.id.lblTrackOrders).performClick();
        ListView list = statusList(started(), 1);
        assertEquals("Free installation: I want this for my shop", text(list.getAdapter().getView(0, null, list), R.id.lblDescription));
    }

    /** Each Picasso instance that is built starts a dispatcher thread of its own. */
    private static long picassoThreads() {
        // Counts live threads by the name Picasso gives its dispatcher.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Picasso-Dispatcher")).count();
    }

    @Test
    public void promotionCardsAndPlanPagesStopTheirPicassoThreadsWhenClosed() throws Exception {
        // Takes the baseline first, so threads left over from other tests don't count. The test
        // passes once closing both screens brings the count back to that baseline or below.
        long threads = picassoThreads();
        SO_Promo_Fragment promo = host(new SO_Promo_Fragment());
        final LinearLayout others = promo.getView().findViewById(R.id.lnHandOthersSlider);
        waitFor(() -> others.getChildCount() == 1);
        ActivityController<SO_View_Plan> plan = Robolectric.buildActivity(SO_View_Plan.class, new Intent().putExtra("name", "Home Fibre 20 Mbps")
                .putExtra("description", "<p>x</p>").putExtra("plans_id", "1").putExtra("photo", "")).setup();
        promo.getFragmentManager().beginTransaction().remove(promo).commitNow();
        plan.destroy();
        waitFor(() -> picassoThreads() <= threads);
    }

    @Test
    public void screensLeftBeforeTheirRepliesComeDoNotCrash() throws Exception {
        signInCustomer("SO1001", "REGISTERED");
        // The speed test's download calls back on a thread of its own.
        final List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Some callbacks run on threads of their own after the screens are gone. Their crashes are
        // collected through the default uncaught exception handler, and the previous handler is
        // restored in finally.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            for (Fragment left : new Fragment[]{new SO_Home_Fragment(), new SO_Promo_Fragment(), new SO_Services_Fragment(),
                    new SO_FAQs_Fragment(), new SO_Stores_Fragment(), new SO_Recharge_Account_Fragment()}) {
                // Each fragment is mounted in its own host and removed at once, before any reply
                // can arrive.
                host(left).getFragmentManager().beginTransaction().remove(left).commitNow();
            }
            // A request's progress dialog goes when its reply is handed over.
            waitFor(() -> ShadowDialog.getShownDialogs().size() == 7 && ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
            // A SPEED_TAG log line shows the speed test's download has reported back. The 300 ms
            // sleep then leaves time for late callbacks before the crash list is checked.
            waitFor(() -> !ShadowLog.getLogsForTag("SPEED_TAG").isEmpty());
            Thread.sleep(300);
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void aGuestsInquiryCarriesTheirPhoneAndEmail() throws Exception {
        // An empty index and mode make a guest session, so the dialog shows the phone and email
        // fields. The customer name still comes from the session.
        signInCustomer("", "");
        SO_View_Promotion page = start(SO_View_Promotion.class, new Intent().putExtra("name", "Router upgrade")
                .putExtra("description", "<p>x</p>").putExtra("promotions_id", "3").putExtra("photo", "")
                .putExtra("start_date", "2026-01-01").putExtra("end_date", "2026-12-31"));
        Dialog dialog = inquire(page, "Price for two routers?");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.txtPhone).getVisibility());
        ((EditText) dialog.findViewById(R.id.txtPhone)).setText("615000999");
        ((EditText) dialog.findViewById(R.id.txtEmail)).setText("guest@example.com");
        dialog.findViewById(R.id.btnPlaceOrder).performClick();
        waitFor(() -> server.table("so_promo_orders").size() == 1);
        JSONObject order = server.table("so_promo_orders").get(0);
        assertEquals("615000999", order.getString("phone"));
        assertEquals("guest@example.com", order.getString("email"));
        assertEquals("Amina Hassan", order.getString("customer_name"));
    }

    @Test
    public void aRechargeIsOrderedListedAndItsCancellationAsked() throws Exception {
        signInCustomer("SO1001", "REGISTERED");
        View v = host(new SO_Recharge_Account_Fragment()).getView();
        final ListView accounts = v.findViewById(R.id.list);
        // Two payment accounts are listed. Tapping the first opens a two-step dialog prefilled
        // with 45.0.
        waitFor(() -> accounts.getAdapter() != null && accounts.getAdapter().getCount() == 2);
        assertEquals("EVC Plus", text(accounts.getAdapter().getView(0, null, accounts), R.id.txtQuestion));

        accounts.performItemClick(accounts.getAdapter().getView(0, null, accounts), 0, 0);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("45.0", ((EditText) dialog.findViewById(R.id.txtAmountToPay)).getText().toString());
        // The total is 5% above the amount: 45 gives $47.25 and 100 gives $105.0.
        assertEquals("$47.25", text(dialog.findViewById(R.id.lnStep1), R.id.txtTotalAmount));
        ((EditText) dialog.findViewById(R.id.txtAmountToPay)).setText("100");
        assertEquals("$105.0", text(dialog.findViewById(R.id.lnStep1), R.id.txtTotalAmount));
        // An amount that is no number can't be ordered.
        ((EditText) dialog.findViewById(R.id.txtAmountToPay)).setText("");
        assertFalse(dialog.findViewById(R.id.btnPlaceOrder).isEnabled());
        ((EditText) dialog.findViewById(R.id.txtAmountToPay)).setText("100");
        assertTrue(dialog.findViewById(R.id.btnPlaceOrder).isEnabled());
        // Placing the order moves the dialog to step 2. The order number shown there is the id of
        // the new so_recharge_orders row, whose amount_payable matches the total.
        dialog.findViewById(R.id.btnPlaceOrder).performClick();
        assertEquals("*889*500100*105.0#", text(dialog.findViewById(R.id.lnStep2), R.id.lblInstructions));
        waitFor(() -> !text(dialog.findViewById(R.id.lnStep2), R.id.lblOrderNo).isEmpty());
        JSONObject order = server.table("so_recharge_orders").get(0);
        assertEquals(order.getString("recharge_orders_id"), text(dialog.findViewById(R.id.lnStep2), R.id.lblOrderNo));
        assertEquals("Home Fibre 20 Mbps", order.getString("service"));
        assertEquals("105.0", order.getString("amount_payable"));

        v.findViewById(R.id.lblTrackOrders).performClick();
        Intent opened = started();
        ListView list = statusList(opened, 1);
        View row = list.getAdapter().getView(0, null, list);
        // The row's cancel button opens a confirmation dialog.
        row.findViewById(R.id.btnCancel).performClick();
        Dialog cancel = ShadowDialog.getLatestDialog();
        // Nothing is asked until the box is ticked.
        cancel.findViewById(R.id.btnPlaceOrder).performClick();
        assertTrue(server.table("so_cancellation_requests").isEmpty());
        ((CheckBox) cancel.findViewById(R.id.chkUnderstood)).setChecked(true);
        cancel.findViewById(R.id.btnPlaceOrder).performClick();
        // A cancellation request sets the order's status to REQUEST TO CANCEL. Reopening the list
        // shows that status and hides the cancel button.
        waitFor(() -> order.optString("t_status").equals("REQUEST TO CANCEL"));

        list = statusList(opened, 1);
        row = list.getAdapter().getView(0, null, list);
        assertEquals("REQUEST TO CANCEL", text(row, R.id.lblStatus));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.btnCancel).getVisibility());
    }

    @Test
    public void theOrderListFiltersByDateAndShowsARefusedCancellation() throws Exception {
        signInCustomer("SO1001", "REGISTERED");
        // Seeds two orders in different months. The year-month filter keeps only the first.
        JSONObject january = server.insert("so_recharge_orders", "recharge_orders_id", new JSONObject().put("user_index", "SO1001")
                .put("t_status", "NEW").put("scripttime", "2026-01-05 09:00:00").put("problem_description", "EVC Plus: $10"));
        server.insert("so_recharge_orders", "recharge_orders_id", new JSONObject().put("user_index", "SO1001")
                .put("t_status", "NEW").put("scripttime", "2026-02-10 14:00:00").put("problem_description", "Zaad: $20"));
        ListView list = statusList(new Intent().putExtra("mode", "my_recharge_orders"), 2);
        SO_My_Tickets_Adapter adapter = (SO_My_Tickets_Adapter) list.getAdapter();
        adapter.getFilter().filter("2026-01");
        waitFor(() -> adapter.getCount() == 1);
        View row = row(list, 0);
        assertEquals("EVC Plus: $10", text(row, R.id.lblDescription));

        // The order is gone at the server: its refusal is shown, not a success.
        server.table("so_recharge_orders").remove(january);
        // The row was deleted at the server after the list loaded, so the cancel request is
        // refused and clickForDialog returns the refusal message.
        row.findViewById(R.id.btnCancel).performClick();
        Dialog cancel = ShadowDialog.getLatestDialog();
        ((CheckBox) cancel.findViewById(R.id.chkUnderstood)).setChecked(true);
        assertEquals("There is no such order of yours", clickForDialog(cancel.findViewById(R.id.btnPlaceOrder)));
    }

    @Test
    public void storesAndFaqsAreListed() throws Exception {
        // Store rows reuse the question and answer fields for the shop's name and address, and add
        // its phone and email.
        View stores = host(new SO_Stores_Fragment()).getView();
        final ListView list = stores.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Hargeisa Shop", text(row, R.id.txtQuestion));
        assertEquals("Independence Avenue, Hargeisa", text(row, R.id.txtAnswer));
        assertEquals("615100200", text(row, R.id.txtPhone));
        assertEquals("hargeisa@example.com", text(row, R.id.txtEmail));

        SO_FAQs faqs = start(SO_FAQs.class, new Intent());
        // The FAQ screen titles itself Internet Service.
        assertEquals("Internet Service", faqs.getTitle().toString());
        final ListView questions = faqs.findViewById(R.id.list);
        waitFor(() -> questions.getAdapter() != null && questions.getAdapter().getCount() == 2);
        assertEquals("How do I pay my bill?", text(questions.getAdapter().getView(0, null, questions), R.id.txtQuestion));
    }

    @Test
    public void faqsStoresAndPromotionsFilterByTheirNames() throws Exception {
        SO_FAQs faqs = start(SO_FAQs.class, new Intent());
        final ListView questions = faqs.findViewById(R.id.list);
        waitFor(() -> questions.getAdapter() != null && questions.getAdapter().getCount() == 2);
        ((Filterable) questions.getAdapter()).getFilter().filter("slow");
        // The lower-case words "slow", "hargeisa" and "router" match mixed-case names, so each of
        // these filters ignores case.
        waitFor(() -> questions.getAdapter().getCount() == 1);
        assertEquals("My connection is slow. What can I do?", text(row(questions, 0), R.id.txtQuestion));

        final ListView stores = host(new SO_Stores_Fragment()).getView().findViewById(R.id.list);
        waitFor(() -> stores.getAdapter() != null && stores.getAdapter().getCount() == 2);
        ((Filterable) stores.getAdapter()).getFilter().filter("hargeisa");
        waitFor(() -> stores.getAdapter().getCount() == 1);
        assertEquals("Hargeisa Shop", text(row(stores, 0), R.id.txtQuestion));

        final GridView grid = host(new SO_Promo_Fragment()).getView().findViewById(R.id.grdHandPicked);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        ((Filterable) grid.getAdapter()).getFilter().filter("router");
        waitFor(() -> grid.getAdapter().getCount() == 1);
        assertEquals("Router upgrade", text(grid.getAdapter().getView(0, null, grid), R.id.campaign_name));
    }

    /**
     * Draws one stroke on a signature pad. The pad is measured and laid out at 300×160 so the
     * touches fall inside its bounds. It then gets a down at (20,20), five moves 20 ms apart
     * ending at (220,120), and an up at (240,130) 200 ms after the start.
     */
    static void sign(SignaturePad pad) {
        pad.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.EXACTLY));
        pad.layout(0, 0, 300, 160);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        for (int i = 1; i <= 5; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 20 + 40 * i, 20 + 20 * i, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 240, 130, 0));
    }

    /** The forms kept on the device for the sync. */
    static Cursor forms() {
        // Opens the app's so database and runs the statement that Jawnie_Lib's create_form_db
        // returns before querying, so callers can count rows even when no form was saved. The
        // caller must close the returned cursor.
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("so", Context.MODE_PRIVATE, null);
        db.execSQL(new Jawnie_Lib(RuntimeEnvironment.getApplication()).create_form_db());
        return db.rawQuery("SELECT * from installation_acceptance_form", null);
    }

    static int formCount() {
        // try-with-resources closes the cursor once it has been counted.
        try (Cursor c = forms()) {
            return c.getCount();
        }
    }

    @Test
    public void anInstallationFormIsCheckedAndKeptForTheSync() throws Exception {
        signInCustomer("SO1001", "REGISTERED");
        final SO_Installation_Acceptance_Form form = start(SO_Installation_Acceptance_Form.class, new Intent());
        final Spinner city = form.findViewById(R.id.spinCity);
        // The city list has four entries. Entry 1 is the city found in the saved row at the end.
        waitFor(() -> city.getAdapter() != null && city.getAdapter().getCount() == 4);
        assertEquals("SO1001", ((EditText) form.findViewById(R.id.txtCustomerIndexNo)).getText().toString());
        city.setSelection(1);
        ((Spinner) form.findViewById(R.id.spinPackage)).setSelection(2);
        ((RadioButton) form.findViewById(R.id.rdNewInstallation)).setChecked(true);
        type(form, R.id.txtDeviceSerial, "SN-778");
        type(form, R.id.txtDeviceModel, "HG8245");
        type(form, R.id.txtCustomerSpeed, "20 Mbps");
        ((RadioButton) form.findViewById(R.id.rdCalix)).setChecked(true);
        type(form, R.id.txtInstallationDate, "5/3/2026");
        type(form, R.id.txtSectorConnected, "Sector 4");
        type(form, R.id.txtLat, "2.0469");
        type(form, R.id.txtLon, "45.3182");
        ((RadioButton) form.findViewById(R.id.rdYes)).setChecked(true);
        type(form, R.id.txtAcceptDate, "6/3/2026");
        type(form, R.id.txtCustomerAcceptName, "Amina Hassan");
        type(form, R.id.txtCustomerAcceptDate, "6/3/2026");
        type(form, R.id.txtTechnicianAcceptName, "Omar Ali");
        type(form, R.id.txtTechnicianAcceptDate, "6/3/2026");
        // Next is pressed five times to go from step 1 to the last step, so the steps label reads
        // 6/6.
        for (int step = 1; step < 6; step++) {
            form.findViewById(R.id.btnNext).performClick();
        }
        assertEquals("6/6", text(form.getWindow().getDecorView(), R.id.lblSteps));
        // Both signature pads get a stroke before submitting.
        sign(form.findViewById(R.id.spCustomer));
        sign(form.findViewById(R.id.spInstaller));

        // The device's MAC address is missing: refused, nothing kept.
        form.findViewById(R.id.btnSubmitForm).performClick();
        assertEquals("You need to fill in all the fields.", dialogMessage());
        assertEquals(0, formCount());

        type(form, R.id.txtDeviceMac, "00:1A:2B:3C:4D:5E");
        // With the MAC filled in, the form is saved on the device as PENDING, the MAC field is
        // cleared for the next form, and the sync service is started.
        form.findViewById(R.id.btnSubmitForm).performClick();
        assertEquals("Form has been submitted", dialogMessage());
        Cursor kept = forms();
        assertTrue(kept.moveToFirst());
        assertEquals("Mogadishu", kept.getString(kept.getColumnIndex("city")));
        assertEquals("00:1A:2B:3C:4D:5E", kept.getString(kept.getColumnIndex("device_mac")));
        assertEquals("NEW INSTALLATION", kept.getString(kept.getColumnIndex("type_of_visit")));
        assertEquals("PENDING", kept.getString(kept.getColumnIndex("status")));
        assertEquals("", ((EditText) form.findViewById(R.id.txtDeviceMac)).getText().toString());
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SO_Sync_Service.class.getName(), sync.getComponent().getClassName());
    }

    @Test
    public void theInstallationFormStopsCountingItsFormsOnceClosed() throws Exception {
        // After setup the offline counter reads 0. A row is inserted after destroy and six seconds
        // of main-looper time pass, yet the label stays at 0, so no refresh runs after the form is
        // closed.
        ActivityController<SO_Installation_Acceptance_Form> form = Robolectric.buildActivity(SO_Installation_Acceptance_Form.class).setup();
        TextView offline = form.get().findViewById(R.id.lblOfflineData);
        assertEquals("Sync Data (0)", offline.getText().toString());
        form.pause().stop().destroy();
        RuntimeEnvironment.getApplication().openOrCreateDatabase("so", Context.MODE_PRIVATE, null)
                .execSQL("insert into installation_acceptance_form(customer_name) values(?)", new Object[]{"Amina Hassan"});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("Sync Data (0)", offline.getText().toString());
    }

    /**
     * A signature PNG as the form keeps it. (Robolectric's MediaStore.insertImage can't decode a PNG file at sdk 35, so
     * the form's own save_image keeps no path here.)
     */
    static String signature(String name) throws Exception {
        // Writes a blank 30×16 PNG into the cache directory and returns its absolute path. PNG is
        // lossless, so the quality value of 85 has no effect.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(30, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 85, out);
        }
        return png.getAbsolutePath();
    }

    @Test
    public void theSyncUploadsEveryFormWithItsSignaturesOnceAndDeletesIt() throws Exception {
        signInCustomer("SO1001", "REGISTERED");
        // Called only so the form table exists before the rows are inserted. Its cursor is not
        // used.
        forms();
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("so", Context.MODE_PRIVATE, null);
        // Puts two forms on the device, each with its own customer and installer PNG.
        for (String serial : new String[]{"SN-1", "SN-2"}) {
            db.execSQL("insert into installation_acceptance_form(customer_name, device_serial_no, customer_signature, installer_signature) "
                    + "values(?, ?, ?, ?)", new Object[]{"Amina Hassan", serial, signature(serial + "CUST.png"), signature(serial + "TECH.png")});
        }
        // A second start while the first one uploads sends nothing more.
        SO_Sync_Service sync = Robolectric.buildService(SO_Sync_Service.class).create().get();
        // Start ids 1 and 2 stand for two start requests. The second arrives while the first
        // upload is running and is answered only with a toast.
        sync.onStartCommand(new Intent(), 0, 1);
        sync.onStartCommand(new Intent(), 0, 2);
        // Once every local row is deleted, the server holds exactly two forms, one per row, with
        // the session's user_index.
        waitFor(() -> formCount() == 0);
        assertEquals("Sync is in progress. Try again shortly", ShadowToast.getTextOfLatestToast());
        assertEquals(2, server.table("so_installation_forms").size());
        JSONObject uploaded = server.find("so_installation_forms", "device_serial_no", "SN-2");
        assertEquals("SO1001", uploaded.getString("user_index"));
        // Each uploaded form's signature file names must point to files that exist under
        // target/stub-files.
        assertTrue(new File("target/stub-files", uploaded.getString("customer_signature_file")).isFile());
        assertTrue(new File("target/stub-files", uploaded.getString("installer_signature_file")).isFile());
    }

    @Test
    public void theWebViewOpensItsLinkAndTheAssistantItsPage() throws Exception {
        // The WebView loads the link extra exactly as given, and the assistant loads its bundled
        // index.html asset.
        SO_WebView web = start(SO_WebView.class, new Intent().putExtra("link", "https://example.com/terms"));
        assertEquals("https://example.com/terms", shadowOf((WebView) web.findViewById(R.id.wbViewContent)).getLastLoadedUrl());
        SO_Virtual_Assistant assistant = start(SO_Virtual_Assistant.class, new Intent());
        assertEquals("file:///android_asset/index.html", shadowOf((WebView) assistant.findViewById(R.id.wbVirtualAssistant)).getLastLoadedUrl());
        try (Scanner page = new Scanner(assistant.getAssets().open("index.html"), "UTF-8")) {
            // The \\A delimiter makes next() return the whole page as a single token.
            assertTrue(page.useDelimiter("\\A").next().contains("<h1>Virtual Assistant</h1>"));
        }
    }
}
