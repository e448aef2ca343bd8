/*
 * Tests the notifications screen, its adapter and the background polling that posts system
 * notifications, all fed through server.notify into the stub server. The screen tests sign in,
 * start Notifications and read rows through row, text and icon. The service test drives
 * NotifyingDailyService by hand with startCommand and watches the NotificationManager shadow,
 * using replies, the count of logged responses, to tell when a poll that posted nothing has
 * finished. The last test checks that a boot broadcast schedules the repeating alarm that starts
 * the service.
 */
package com.fenmetia.so;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;


import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import static com.fenmetia.so.ConsultationTest.dialog;
import static com.fenmetia.so.ConsultationTest.row;
import static com.fenmetia.so.MarketTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class NotificationTest extends AppTest {

    /**
     * Returns the drawable resource that the row's category bitmap was decoded from, through
     * Robolectric's bitmap shadow; the casts assume the ImageView holds a BitmapDrawable.
     */
    static int icon(View row) {
        return shadowOf(((BitmapDrawable) ((ImageView) row.findViewById(R.id.imgCategory)).getDrawable()).getBitmap()).getCreatedFromResId();
    }

    @Test
    public void notificationsListTheUsersOwnWithTheirIcons() throws Exception {
        // The arguments are client id, category, title, body and external id; the third
        // notification belongs to client 2, so client 1 must not see it.
        server.notify("1", "CONSULTATION", "A bill on \"Yellow maize leaves\"", "Bill: Ksh 500.00", "7");
        server.notify("1", "ORDER", "New comment on your order", "Is it still available?", "9");
        server.notify("2", "BOOK", "Not for Amina", "", "1");

        // Signed out, the server does not know whose notifications to send.
        start(Notifications.class, new Intent());
        // The refusal shows as a dialog after the request, so the test polls for its text through
        // ConsultationTest's dialog().
        waitFor(() -> dialog().equals("Sign in to see your notifications"));

        signIn("1", "Amina Wanjiru");
        Notifications page = start(Notifications.class, new Intent());
        final ListView list = page.findViewById(R.id.lstNotifications);
        waitFor(() -> list.getAdapter() != null);
        // Only client 1's two rows are listed, and client 2's BOOK row is left out.
        assertEquals(2, list.getAdapter().getCount());
        // The ORDER row, inserted last, is at position 0, so the list is expected newest first.
        assertEquals("New comment on your order", text(row(list, 0), R.id.txtHeader));
        assertEquals("Is it still available?", text(row(list, 0), R.id.txtBody));
        // Each category picks its own icon: ORDER shows orders and CONSULTATION shows consult.
        assertEquals(R.drawable.orders, icon(row(list, 0)));
        assertEquals(R.drawable.consult, icon(row(list, 1)));
    }

    @Test
    public void aPullFetchesTheListAgainAndASearchKeepsTheMatchingRows() throws Exception {
        signIn("1", "Amina Wanjiru");
        server.notify("1", "CONSULTATION", "A bill on \"Yellow maize leaves\"", "Bill: Ksh 500.00", "7");
        Notifications page = start(Notifications.class, new Intent());
        final ListView list = page.findViewById(R.id.lstNotifications);
        waitFor(() -> list.getAdapter() != null);
        // This row is added after the first load, so only the pull below can bring it in.
        server.notify("1", "ORDER", "New comment on your order", "Is it still available?", "9");
        pull(page.findViewById(R.id.swiperefresh));
        waitFor(() -> list.getAdapter().getCount() == 2);

        final NotificationsAdapter adapter = (NotificationsAdapter) list.getAdapter();
        // "bill" occurs only in the consultation row, in its title and as "Bill" in its body, so
        // one row should remain.
        adapter.getFilter().filter("bill");
        waitFor(() -> adapter.getCount() == 1);
        assertEquals("Bill: Ksh 500.00", text(row(list, 0), R.id.txtBody));
    }

    /**
     * Counts the poll replies the service logged under BACKGROUND_CHECK, so a test knows a poll
     * ended even when it posted nothing.
     */
    static long replies() {
        return ShadowLog.getLogsForTag("BACKGROUND_CHECK").stream().filter(l -> l.msg.startsWith("Response Received")).count();
    }

    @Test
    public void theServicePostsEachNewNotificationOnceOpeningItsScreen() throws Exception {
        signIn("1", "Amina Wanjiru");
        // The order's id is read from the inserted row so that the notification can point at it.
        String order = server.insert("orders", "looking_for_id", new JSONObject().put("client", "1").put("looking_for", "Dairy meal")
                .put("quantity", "10 bags").put("location", "Nakuru").put("price_range", "2000-2500").put("contact", "0700000001")
                .put("timestamp", "2026-12-04 08:00:00")).getString("looking_for_id");
        server.notify("1", "ORDER", "Brian Otieno commented on your order", "Still looking?", order);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // create() only runs onCreate; each startCommand below starts one poll, with start ids 1,
        // 2 and 3.
        ServiceController<NotifyingDailyService> service = Robolectric.buildService(NotifyingDailyService.class).create();

        service.startCommand(0, 1);
        // Posting follows the reply, so the test polls the manager's shadow until the first
        // notification appears.
        waitFor(() -> shadowOf(manager).size() == 1);
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Brian Otieno commented on your order", shadowOf(posted).getContentTitle().toString());
        // The PendingIntent's saved intent shows where a tap on the notification would lead.
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(ViewOrder.class.getName(), opens.getComponent().getClassName());
        // The intent carries the order looked up by its external id, with its item, quantity,
        // owner's name and timestamp, joined here to compare in one assertion.
        assertEquals(order + " Dairy meal 10 bags Amina Wanjiru 2026-12-04 08:00:00", opens.getStringExtra("product_id") + " "
                + opens.getStringExtra("looking_for") + " " + opens.getStringExtra("quantity") + " " + opens.getStringExtra("name")
                + " " + opens.getStringExtra("time"));

        // The next poll brings nothing: that notification was shown already.
        manager.cancelAll();
        service.startCommand(0, 2);
        // Two logged replies mean the second poll has finished, one reply for each startCommand so
        // far.
        waitFor(() -> replies() == 2);
        assertEquals(0, shadowOf(manager).size());

        // A CHAT notification is expected to open NewChat, with the external id passed on as
        // ticket_id.
        server.notify("1", "CHAT", "Message from Dr. Jane Kamau", "Send a photo of the leaves", "12");
        service.startCommand(0, 3);
        waitFor(() -> shadowOf(manager).size() == 1);
        opens = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(NewChat.class.getName(), opens.getComponent().getClassName());
        assertEquals("12", opens.getStringExtra("ticket_id"));
    }

    @Test
    public void afterBootAnAlarmStartsTheServiceEveryThirtySeconds() {
        // The boot broadcast reaches the app's receiver only when the main looper runs, hence the
        // idle() call.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // 30000 ms is the thirty-second repeat, and the next assertion checks that the alarm's
        // PendingIntent targets the polling service.
        assertEquals(30000, alarm.getIntervalMs());
        assertEquals(NotifyingDailyService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
