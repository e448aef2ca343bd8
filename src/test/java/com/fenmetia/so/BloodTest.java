/*
 * Robolectric tests that drive the blood request, school cost and school feedback screens against
 * the stub server, then check both what the screens show and the rows the server stored. Each test
 * seeds or overrides server data, signs in through the shared preferences when it needs a user,
 * starts a screen, and polls with waitFor because the replies arrive on other threads. Tests that
 * swap a server handler save it with tag first and put it back in finally, so the swap ends even
 * when an assertion fails.
 */
package com.fenmetia.so;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BloodTest extends AppTest {

    /** Waits for a dialog with this message; the polls of BloodRequests may show others meanwhile. */
    static void waitForDialog(String message) throws InterruptedException {
        // The message is compared as well as the dialog's presence, because a dialog left by an
        // earlier poll or request would otherwise end the wait too early.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals(message));
    }

    @Test
    public void bloodRequestsListPostAndOpen() throws Exception {
        // The row is keyed by id; the id given to the later submitted request is what the list
        // click must pass on as the request_id extra.
        server.insert("blood_requests", "id", new JSONObject().put("client_id", "1").put("blood_group", "A+")
                .put("description", "For a surgery at Nakuru Level 5").put("urgency", "Urgent")
                .put("request_status", "SEARCHING").put("time", "2026-12-01 10:00:00"));
        signIn("2", "Brian Otieno");
        // The stored blood group O- is what the request form preselects in its group spinner when
        // it opens.
        RuntimeEnvironment.getApplication().getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE)
                .edit().putString("blood_group", "O-").commit();
        BloodRequests page = start(BloodRequests.class, new Intent());
        final ListView list = page.findViewById(R.id.lstBloodRequests);
        // The adapter is null until the first reply is handled, so it is checked before its count.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Amina Wanjiru", text(row, R.id.txtName));
        assertEquals("Looking for A+", text(row, R.id.txtLookingFor));
        // The time line joins the request's time and a place with " - ".
        assertEquals("2026-12-01 10:00:00 - Nakuru", text(row, R.id.txtTime));

        // The form opens with the user's own group; an empty description is refused on the screen.
        page.findViewById(R.id.btnAddBloodRequest).performClick();
        // The form is hidden until the add button is pressed.
        assertEquals(View.VISIBLE, page.findViewById(R.id.lt_request_blood).getVisibility());
        assertEquals("O-", ((Spinner) page.findViewById(R.id.spinBloodGroup)).getSelectedItem());
        page.findViewById(R.id.btnSubmitRequest).performClick();
        // This refusal happens on the screen itself, before any request, so no wait is needed.
        assertEquals("Provide a description", ((EditText) page.findViewById(R.id.txtDescription)).getError().toString());

        ((Spinner) page.findViewById(R.id.spinUrgency)).setSelection(0);
        ((EditText) page.findViewById(R.id.txtDescription)).setText("My son needs two units today");
        page.findViewById(R.id.btnSubmitRequest).performClick();
        // The list grows from one to two only after the server accepts the post and the list
        // reloads.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(View.GONE, page.findViewById(R.id.lt_request_blood).getVisibility());
        JSONObject stored = server.find("blood_requests", "client_id", "2");
        assertEquals("O-", stored.getString("blood_group"));
        // Urgency spinner position 0 was selected, and it is stored as "Critical"; the status
        // starts as SEARCHING.
        assertEquals("Critical", stored.getString("urgency"));
        assertEquals("SEARCHING", stored.getString("request_status"));

        // The new request is read from position 0, ahead of the seeded one.
        row = list.getAdapter().getView(0, null, list);
        assertEquals("My son needs two units today", text(row, R.id.txtDescription));
        list.performItemClick(row, 0, 0);
        // The click only records the intent; the detail screen is then started from that same
        // intent so its extras reach it.
        Intent opened = started();
        assertEquals(BloodRequest.class.getName(), opened.getComponent().getClassName());
        assertEquals(stored.getString("id"), opened.getStringExtra("request_id"));
        BloodRequest shown = start(BloodRequest.class, opened);
        assertEquals("Brian Otieno", text(shown.getWindow().getDecorView(), R.id.txtName));
        assertEquals("Looking for O-", text(shown.getWindow().getDecorView(), R.id.txtLookingFor));
        assertEquals("Critical", text(shown.getWindow().getDecorView(), R.id.txtUrgency));
        // The phone is shown with a "Phone : " prefix.
        assertEquals("Phone : 0700000002", text(shown.getWindow().getDecorView(), R.id.txtPhone));
    }

    @Test
    public void theListSearchesByNameEmptiesWhenTheRequestsGoAndStopsPollingWithTheScreen() throws Exception {
        server.insert("blood_requests", "id", new JSONObject().put("client_id", "1").put("blood_group", "A+").put("description", "Surgery")
                .put("urgency", "Urgent").put("request_status", "SEARCHING").put("time", "2026-12-01 10:00:00"));
        server.insert("blood_requests", "id", new JSONObject().put("client_id", "2").put("blood_group", "O-").put("description", "Accident")
                .put("urgency", "Critical").put("request_status", "SEARCHING").put("time", "2026-12-02 10:00:00"));
        final AtomicInteger polls = new AtomicInteger();
        // The current handler is saved so the wrapper can delegate to it while counting each poll,
        // and so it can be restored.
        final StubServer.Tag requests = server.tag("get_blood_requests");
        server.on("get_blood_requests", r -> {
            polls.incrementAndGet();
            return requests.answer(r);
        });
        try {
            ActivityController<BloodRequests> screen = Robolectric.buildActivity(BloodRequests.class, new Intent()).setup();
            final ListView list = screen.get().findViewById(R.id.lstBloodRequests);
            waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
            final BloodRequestsListAdaptor adapter = (BloodRequestsListAdaptor) list.getAdapter();
            // A lowercase query still matches one of the two requesters' names, so the search
            // ignores case.
            adapter.getFilter().filter("amina");
            waitFor(() -> adapter.getCount() == 1);
            assertEquals("Surgery", text(row(list, 0), R.id.txtDescription));

            // The next poll finds none: the list empties.
            server.table("blood_requests").clear();
            // Moving the main looper's clock 15 seconds forward makes the next poll fire without
            // real waiting.
            ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
            // After an empty reply the screen may either drop the adapter or leave it with no
            // rows; both count as empty.
            waitFor(() -> list.getAdapter() == null || list.getAdapter().getCount() == 0);

            screen.destroy();
            int before = polls.get();
            // A minute of looper time after destroy would fire several polls if any were still
            // scheduled.
            ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
            // The real sleep gives a request already on its way time to reach the server before
            // the count is compared.
            Thread.sleep(1000);
            assertEquals(before, polls.get());
        } finally {
            server.on("get_blood_requests", requests);
        }
    }

    @Test
    public void beforeTheSchoolsLoadACostOrFeedbackIsRefused() throws Exception {
        // With get_data failing, the school spinners never fill, so no school can be picked.
        final StubServer.Tag data = server.tag("get_data");
        server.on("get_data", r -> StubServer.err("Try again later"));
        try {
            AddCost cost = start(AddCost.class, new Intent());
            waitForDialog("Try again later");
            type(cost, R.id.txtAmount, "100");
            // An amount alone is refused because no school is selected.
            assertEquals("Enter at least the school and the cost amount", clickForDialog(cost.findViewById(R.id.btnAddCost)));

            AddFeedback feedback = start(AddFeedback.class, new Intent());
            waitForDialog("Try again later");
            type(feedback, R.id.txtFeedback, "The new classrooms are done");
            assertEquals("Enter at least the school and the feedback", clickForDialog(feedback.findViewById(R.id.btnAddFeedback)));
        } finally {
            server.on("get_data", data);
        }
    }

    @Test
    public void withoutAnAccountNoRequestIsPosted() throws Exception {
        // No one is signed in and the table is empty, so the first load shows the empty-list
        // dialog.
        BloodRequests page = start(BloodRequests.class, new Intent());
        waitForDialog("No blood requests");

        page.findViewById(R.id.btnAddBloodRequest).performClick();
        ((EditText) page.findViewById(R.id.txtDescription)).setText("Any group, please");
        page.findViewById(R.id.btnSubmitRequest).performClick();
        waitForDialog("Sign in to request blood");
        // The refusal comes before any post, so the table stays empty.
        assertTrue(server.table("blood_requests").isEmpty());
    }

    @Test
    public void schoolFeedbackIsStoredAgainstTheSchool() throws Exception {
        signIn("1", "Amina Wanjiru");
        AddFeedback page = start(AddFeedback.class, new Intent());
        final Spinner schools = page.findViewById(R.id.spinSchool);
        // Four entries include position 0, which stands for no school; position n is stored as
        // schools_id n, so position 2 gives "2".
        waitFor(() -> schools.getAdapter() != null && schools.getAdapter().getCount() == 4);
        assertEquals("Kisumu Girls High School", schools.getItemAtPosition(2));

        // No school, or no feedback, is refused on the screen.
        ((EditText) page.findViewById(R.id.txtFeedback)).setText("The new classrooms are done");
        page.findViewById(R.id.btnAddFeedback).performClick();
        // At this point the spinner is still at position 0, so the school is missing.
        assertEquals("Enter at least the school and the feedback", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        schools.setSelection(2);
        ((EditText) page.findViewById(R.id.txtFeedback)).setText("  ");
        // Clearing the dialog record makes the next check see a dialog from this second click
        // rather than the first.
        ShadowAlertDialog.reset();
        // A description of only spaces counts as empty.
        page.findViewById(R.id.btnAddFeedback).performClick();
        assertEquals("Enter at least the school and the feedback", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ((EditText) page.findViewById(R.id.txtFeedback)).setText("The new classrooms are done");
        page.findViewById(R.id.btnAddFeedback).performClick();
        // The spinner returning to position 0 is the sign that the reply was handled and the form
        // reset.
        waitFor(() -> schools.getSelectedItemPosition() == 0);
        JSONObject stored = server.table("school_feedback").get(0);
        assertEquals("2", stored.getString("schools_id"));
        assertEquals("The new classrooms are done", stored.getString("feedback"));
        assertEquals("1", stored.getString("userid"));
        assertEquals("", text(page.getWindow().getDecorView(), R.id.txtFeedback));
        assertEquals("Thank you, your feedback has been received", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void schoolCostIsStoredWithAmountDateAndRemarks() throws Exception {
        signIn("1", "Amina Wanjiru");
        AddCost page = start(AddCost.class, new Intent());
        final Spinner categories = page.findViewById(R.id.spinCategory);
        waitFor(() -> categories.getAdapter() != null && categories.getAdapter().getCount() == 4);
        ((Spinner) page.findViewById(R.id.spinSchool)).setSelection(1);
        // Category position 2 is stored as "Transport".
        categories.setSelection(2);

        // The picker's month counts from 0; the field shows day/month/year.
        page.findViewById(R.id.txtCostDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month index 2 is shown and stored as month 3.
        picker.updateDate(2026, 2, 5);
        // Calling the positive button's handler applies the date just as tapping OK does.
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals("5/3/2026", text(page.getWindow().getDecorView(), R.id.txtCostDate));

        page.findViewById(R.id.btnAddCost).performClick();
        assertEquals("Enter at least the school and the cost amount", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The amount is still empty, so nothing is sent.
        assertTrue(server.table("school_costs").isEmpty());

        ((EditText) page.findViewById(R.id.txtAmount)).setText("2500");
        ((EditText) page.findViewById(R.id.txtRemarks)).setText("Lorry to the nursery");
        page.findViewById(R.id.btnAddCost).performClick();
        // Both the stored row and the reset category are waited for, since the reset happens only
        // once the reply is handled.
        waitFor(() -> !server.table("school_costs").isEmpty() && categories.getSelectedItemPosition() == 0);
        JSONObject stored = server.table("school_costs").get(0);
        assertEquals("1", stored.getString("schools_id"));
        assertEquals("Transport", stored.getString("category"));
        assertEquals("2500", stored.getString("amount"));
        assertEquals("5/3/2026", stored.getString("cost_date"));
        assertEquals("Lorry to the nursery", stored.getString("remarks"));
        // The agent is the signed-in client_id.
        assertEquals("1", stored.getString("agent"));
        assertEquals("", text(page.getWindow().getDecorView(), R.id.txtAmount));
    }

    @Test
    public void aCostNeedsASignedInAgentAndAnAmountAboveNothing() throws Exception {
        AddCost page = start(AddCost.class, new Intent());
        final Spinner schools = page.findViewById(R.id.spinSchool);
        waitFor(() -> schools.getAdapter() != null && schools.getAdapter().getCount() == 4);
        schools.setSelection(3);
        ((EditText) page.findViewById(R.id.txtAmount)).setText("100");
        page.findViewById(R.id.btnAddCost).performClick();
        // Without a sign-in the refusal comes even with a school and an amount set.
        waitForDialog("Sign in to record a cost");

        signIn("2", "Brian Otieno");
        // A new screen is started after signing in, and its schools are loaded again before use.
        page = start(AddCost.class, new Intent());
        final Spinner again = page.findViewById(R.id.spinSchool);
        waitFor(() -> again.getAdapter() != null && again.getAdapter().getCount() == 4);
        again.setSelection(3);
        ((EditText) page.findViewById(R.id.txtAmount)).setText("0");
        page.findViewById(R.id.btnAddCost).performClick();
        // An amount of zero is refused.
        waitForDialog("The amount must be more than 0");
        // Neither attempt stored a cost.
        assertTrue(server.table("school_costs").isEmpty());
    }
}
