package com.fenmetia.so;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BloodTest extends AppTest {

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Waits for a dialog with this message; the polls of BloodRequests may show others meanwhile. */
    static void waitForDialog(String message) throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals(message));
    }

    @Test
    public void bloodRequestsListPostAndOpen() throws Exception {
        server.insert("blood_requests", "id", new JSONObject().put("client_id", "1").put("blood_group", "A+")
                .put("description", "For a surgery at Nakuru Level 5").put("urgency", "Urgent")
                .put("request_status", "SEARCHING").put("time", "2026-12-01 10:00:00"));
        signIn("2", "Brian Otieno");
        RuntimeEnvironment.getApplication().getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE)
                .edit().putString("blood_group", "O-").commit();
        BloodRequests page = start(BloodRequests.class, new Intent());
        final ListView list = page.findViewById(R.id.lstBloodRequests);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Amina Wanjiru", text(row, R.id.txtName));
        assertEquals("Looking for A+", text(row, R.id.txtLookingFor));
        assertEquals("2026-12-01 10:00:00 - Nakuru", text(row, R.id.txtTime));

        // The form opens with the user's own group; an empty description is refused on the screen.
        page.findViewById(R.id.btnAddBloodRequest).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.lt_request_blood).getVisibility());
        assertEquals("O-", ((Spinner) page.findViewById(R.id.spinBloodGroup)).getSelectedItem());
        page.findViewById(R.id.btnSubmitRequest).performClick();
        assertEquals("Provide a description", ((EditText) page.findViewById(R.id.txtDescription)).getError().toString());

        ((Spinner) page.findViewById(R.id.spinUrgency)).setSelection(0);
        ((EditText) page.findViewById(R.id.txtDescription)).setText("My son needs two units today");
        page.findViewById(R.id.btnSubmitRequest).performClick();
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(View.GONE, page.findViewById(R.id.lt_request_blood).getVisibility());
        JSONObject stored = server.find("blood_requests", "client_id", "2");
        assertEquals("O-", stored.getString("blood_group"));
        assertEquals("Critical", stored.getString("urgency"));
        assertEquals("SEARCHING", stored.getString("request_status"));

        row = list.getAdapter().getView(0, null, list);
        assertEquals("My son needs two units today", text(row, R.id.txtDescription));
        list.performItemClick(row, 0, 0);
        Intent opened = started();
        assertEquals(BloodRequest.class.getName(), opened.getComponent().getClassName());
        assertEquals(stored.getString("id"), opened.getStringExtra("request_id"));
        BloodRequest shown = start(BloodRequest.class, opened);
        assertEquals("Brian Otieno", text(shown.getWindow().getDecorView(), R.id.txtName));
        assertEquals("Looking for O-", text(shown.getWindow().getDecorView(), R.id.txtLookingFor));
        assertEquals("Critical", text(shown.getWindow().getDecorView(), R.id.txtUrgency));
        assertEquals("Phone : 0700000002", text(shown.getWindow().getDecorView(), R.id.txtPhone));
    }

    @Test
    public void withoutAnAccountNoRequestIsPosted() throws Exception {
        BloodRequests page = start(BloodRequests.class, new Intent());
        waitForDialog("No blood requests");

        page.findViewById(R.id.btnAddBloodRequest).performClick();
        ((EditText) page.findViewById(R.id.txtDescription)).setText("Any group, please");
        page.findViewById(R.id.btnSubmitRequest).performClick();
        waitForDialog("Sign in to request blood");
        assertTrue(server.table("blood_requests").isEmpty());
    }
}
