package com.fenmetia.so;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {

    static String dialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static String pref(String key) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE).getString(key, "");
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Clicks and waits for the dialog that the reply shows. */
    static String clickForDialog(View button) throws InterruptedException {
        ShadowAlertDialog.reset();
        button.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return dialog();
    }

    @Test
    public void interestsListAllWithTheUsersTickedAndSaveTheTickedSet() throws Exception {
        signIn("1", "Amina Wanjiru");
        MyInterests page = start(MyInterests.class, new Intent());
        final ListView list = page.findViewById(R.id.listView1);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(6, list.getAdapter().getCount());
        List<String> ticked = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            CheckBox box = list.getAdapter().getView(i, null, list).findViewById(R.id.checkBox1);
            if (box.isChecked()) {
                ticked.add(box.getText().toString());
            }
            if (box.getText().toString().equals("Maize") || box.getText().toString().equals("Poultry")) {
                box.performClick();
            }
        }
        assertEquals("[Dairy farming, Maize]", ticked.toString());

        assertTrue(clickForDialog(page.findViewById(R.id.btnSaveInterests)).startsWith("2 interests"));
        List<String> saved = new ArrayList<>();
        for (JSONObject row : server.where("client_interests", "client", "1")) {
            saved.add(row.getString("interest"));
        }
        assertEquals("[Dairy farming, Poultry]", saved.toString());
    }

    @Test
    public void mpesaPostsOnlyAPaidCodeFromThePayersPhoneOnce() throws Exception {
        signIn("2", "Brian Otieno");
        PaymentOptions options = start(PaymentOptions.class, new Intent());
        options.findViewById(R.id.cdMpesa).performClick();
        assertEquals(MPesa.class.getName(), started().getComponent().getClassName());

        MPesa page = start(MPesa.class, new Intent());
        View root = page.getWindow().getDecorView();
        type(root, R.id.txtPhoneTopup, "0700000002");
        type(root, R.id.txtConfirmationTopup, "QK12AB34");
        assertEquals("No payment with code QK12AB34 has been received", clickForDialog(page.findViewById(R.id.btnTopupTopup)));
        assertEquals("", server.user("2").optString("balance"));

        // Only the payment service marks a code paid: here the test does.
        server.table("mpesa_payments").add(new JSONObject().put("confirmation", "QK12AB34").put("phone", "254700000002")
                .put("amount", "500").put("status", "PAID"));
        type(root, R.id.txtPhoneTopup, "0711111111");
        assertEquals("The payment QK12AB34 did not come from 0711111111", clickForDialog(page.findViewById(R.id.btnTopupTopup)));

        type(root, R.id.txtPhoneTopup, "0700000002");
        assertEquals("500 was added to your account", clickForDialog(page.findViewById(R.id.btnTopupTopup)));
        assertEquals("500", server.user("2").getString("balance"));
        assertEquals("500", pref("balance"));

        type(root, R.id.txtPhoneTopup, "0700000002");
        type(root, R.id.txtConfirmationTopup, "QK12AB34");
        assertEquals("The payment QK12AB34 was posted already", clickForDialog(page.findViewById(R.id.btnTopupTopup)));
        assertEquals("500", server.user("2").getString("balance"));
    }
}
