package com.fenmetia.so;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static com.fenmetia.so.ConsultationTest.dialog;
import static com.fenmetia.so.ConsultationTest.row;
import static com.fenmetia.so.MarketTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class NotificationTest extends AppTest {

    /** Signs in as the app's service login does, with the user's index beside the id. */
    void signInWithIndex(String clientId, String name) {
        signIn(clientId, name);
        RuntimeEnvironment.getApplication().getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE)
                .edit().putString("user_index", clientId).commit();
    }

    static int icon(View row) {
        return shadowOf(((BitmapDrawable) ((ImageView) row.findViewById(R.id.imgCategory)).getDrawable()).getBitmap()).getCreatedFromResId();
    }

    @Test
    public void notificationsListTheUsersOwnWithTheirIcons() throws Exception {
        server.notify("1", "CONSULTATION", "A bill on \"Yellow maize leaves\"", "Bill: Ksh 500.00", "7");
        server.notify("1", "ORDER", "New comment on your order", "Is it still available?", "9");
        server.notify("2", "BOOK", "Not for Amina", "", "1");

        // Without a user index the server does not know whose notifications to send.
        signIn("1", "Amina Wanjiru");
        start(Notifications.class, new Intent());
        waitFor(() -> dialog().equals("Sign in to see your notifications"));

        signInWithIndex("1", "Amina Wanjiru");
        Notifications page = start(Notifications.class, new Intent());
        final ListView list = page.findViewById(R.id.lstNotifications);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("New comment on your order", text(row(list, 0), R.id.txtHeader));
        assertEquals("Is it still available?", text(row(list, 0), R.id.txtBody));
        assertEquals(R.drawable.orders, icon(row(list, 0)));
        assertEquals(R.drawable.consult, icon(row(list, 1)));
    }
}
