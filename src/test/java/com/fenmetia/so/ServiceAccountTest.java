/*
 * Drives the internet-service app's login, dashboard, home tab and profile screens under
 * Robolectric, checking both the widgets and the rows the stub server keeps. Sign-in either runs
 * through SO_Login's keypad and one-time code, or is skipped by signInAccount, which writes the
 * CYPHER_DATA preferences that the screens then read. Tests seed or delete server rows to steer
 * what the screens show, and read them back to verify. Tests that swap a server tag handler or the
 * default Locale restore it in finally. The last test calls the login, get_ping and update_profile
 * tags directly through ask, without any screen.
 */
package com.fenmetia.so;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The internet-service app's entry: sign-in, dashboard, home tab and account, against the stub server. */
public class ServiceAccountTest extends AppTest {

    /**
     * Sets up the Facebook SDK's content provider before each test, so the SDK is initialised
     * before a screen such as the login form's Facebook button uses it.
     */
    @Before
    public void facebook() {
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class);
    }

    /**
     * Holds the signed-in session. Tests read it to check sign-in and sign-out, and write it to
     * get past the login screen.
     */
    private static SharedPreferences cypher() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE);
    }

    /** Signs in to the account as SO_Login does. */
    private void signInAccount(String userIndex) throws Exception {
        // The customer row must exist in so_customers for this index, because its name and photo
        // are copied from it.
        JSONObject c = server.find("so_customers", "user_index", userIndex);
        // Each call inserts a new clients row, so the client_id stored below is a new one each
        // time. server.user looks the session up by this id.
        JSONObject user = server.insert("clients", "clients_id", new JSONObject().put("full_name", c.getString("name")).put("user_index", userIndex));
        // commit writes synchronously, so an activity started right after this call already sees
        // these keys.
        cypher().edit().putString("client_id", user.getString("clients_id")).putString("name", c.getString("name")).putString("user_index", userIndex)
                .putString("photo", c.getString("photo")).putString("mode", "REGISTERED").commit();
    }

    /**
     * Reads a TextView's text by id. A view of another type throws ClassCastException, and an id
     * the activity lacks gives a null view and a NullPointerException.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns whatever fragment the container holds now, or null if none was added. Callers
     * compare its class.
     */
    private static Object shown(FragmentActivity a, int container) {
        return a.getSupportFragmentManager().findFragmentById(container);
    }

    /**
     * Fires a drawer menu item as if tapped, then drains the main looper, so the fragment changes,
     * toasts and dialogs that the item posts are in place before the caller asserts.
     */
    private static void drawer(Activity a, int item) {
        ((NavigationView) a.findViewById(R.id.nv)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses one keypad button per character. The index d - '0' turns '6' into R.id.b6, so each
     * character must be a digit: anything outside 0–9 falls outside keys and throws.
     */
    private static void dial(SO_Login login, String number) {
        int[] keys = {R.id.b0, R.id.b1, R.id.b2, R.id.b3, R.id.b4, R.id.b5, R.id.b6, R.id.b7, R.id.b8, R.id.b9};
        for (char d : number.toCharArray()) {
            login.findViewById(keys[d - '0']).performClick();
        }
    }

    @Test
    public void loginShowsTheFormItsDrawerAndChangesTheLanguage() throws Exception {
        // A fresh login screen shows the form and keeps the code-entry row hidden until a code has
        // been requested.
        SO_Login login = start(SO_Login.class, new Intent());
        assertEquals(View.VISIBLE, login.findViewById(R.id.scrMainContent).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.lnVerificationVode).getVisibility());

        // Facebook sign-in goes as far as the SDK's own login screen.
        login.findViewById(R.id.imgFacebookLogin).performClick();
        assertEquals("com.facebook.FacebookActivity", started().getComponent().getClassName());

        // Pairs each drawer item with the fragment class it must put in fragment_container.
        // Opening any of these screens also hides the login form.
        Object[][] screens = {{R.id.mnuContacts, SO_Contacts_Fragment.class}, {R.id.mnuAboutSO, SO_About_SO_Fragment.class},
                {R.id.mnuProducts, SO_Services_Fragment.class}, {R.id.mnuPromotions, SO_Promo_Fragment.class},
                {R.id.mnuFAQs, SO_FAQs_Fragment.class}, {R.id.mnuStoreFinder, SO_Stores_Fragment.class}};
        for (Object[] screen : screens) {
            drawer(login, (Integer) screen[0]);
            assertEquals(screen[1], shown(login, R.id.fragment_container).getClass());
            assertEquals(View.GONE, login.findViewById(R.id.scrMainContent).getVisibility());
        }

        // While signed out, account items are refused with a toast, and the form comes back into
        // view instead of a fragment.
        drawer(login, R.id.mnuMyAccount);
        assertEquals("You have to login to access your account", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, login.findViewById(R.id.scrMainContent).getVisibility());
        drawer(login, R.id.mnuRechargeAccount);
        assertEquals("You have to login to recharge your account", ShadowToast.getTextOfLatestToast());

        // Saves the default Locale and restores it in finally, so a Somali choice made here cannot
        // reach later tests, even when an assertion fails.
        Locale before = Locale.getDefault();
        try {
            drawer(login, R.id.mnuChangeLanguage);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            dialog.findViewById(R.id.rdSomali).performClick();
            dialog.findViewById(R.id.btnPlaceOrder).performClick();
            // Checks the choice both where LocaleHelper stores it and in the activity's own
            // resource configuration.
            assertEquals("so", LocaleHelper.getLanguage(login));
            assertEquals("so", login.getResources().getConfiguration().locale.getLanguage());

            // A new login screen must pick up the stored choice. Switching back to English there,
            // then opening the dialog on a third screen, must show English pre-checked, so the
            // dialog reads the stored language.
            SO_Login again = start(SO_Login.class, new Intent());
            drawer(again, R.id.mnuChangeLanguage);
            dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            dialog.findViewById(R.id.rdEnglish).performClick();
            dialog.findViewById(R.id.btnPlaceOrder).performClick();
            assertEquals("en", again.getResources().getConfiguration().locale.getLanguage());
            drawer(start(SO_Login.class, new Intent()), R.id.mnuChangeLanguage);
            assertTrue(((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.rdEnglish)).isChecked());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void signInWithTheNumberAndTheOneTimeCode() throws Exception {
        SO_Login login = start(SO_Login.class, new Intent());
        dial(login, "615000333");
        // No OK press follows the dialling. The code row appears only after the server has
        // answered, so the test waits for it instead of asserting at once.
        waitFor(() -> login.findViewById(R.id.lnVerificationVode).getVisibility() == View.VISIBLE);
        assertEquals("We sent a code to +252615000333 by text message", dialogMessage());
        // Reads the code from the server's own table, so the test never depends on how codes are
        // made.
        String code = server.find("so_login_codes", "mobile", "+252615000333").getString("code");

        ((EditText) login.findViewById(R.id.txtPasswordLogin)).setText(code.equals("0000") ? "1111" : "0000");
        // The wrong code is whichever of 0000 and 1111 differs from the real one, so it is wrong
        // on every run. It must leave user_index unset.
        login.findViewById(R.id.btnOkay).performClick();
        waitFor(() -> dialogMessage().equals("That code is not right"));
        assertEquals("", cypher().getString("user_index", ""));

        ((EditText) login.findViewById(R.id.txtPasswordLogin)).setText(code);
        login.findViewById(R.id.btnOkay).performClick();
        // The right code closes the login screen, opens the dashboard and fills the session from
        // the account. The used code row is then deleted, so it cannot sign in a second time.
        waitFor(login::isFinishing);
        assertEquals(SO_Dashboard.class.getName(), started().getComponent().getClassName());
        assertEquals("SO2001", cypher().getString("user_index", ""));
        assertEquals("Faadumo Yusuf", cypher().getString("name", ""));
        assertEquals("REGISTERED", cypher().getString("mode", ""));
        assertEquals("SO2001", server.user(cypher().getString("client_id", "")).getString("user_index"));
        assertNull(server.find("so_login_codes", "mobile", "+252615000333"));
    }

    @Test
    public void aNumberWithTwoAccountsPicksOneAndAnUnknownNumberIsRefused() throws Exception {
        // A number with no customer is refused, and no code row is written for it.
        SO_Login login = start(SO_Login.class, new Intent());
        dial(login, "615999999");
        assertEquals("There is no account with the number +252615999999", awaitDialog());
        assertTrue(server.table("so_login_codes").isEmpty());

        ((EditText) login.findViewById(R.id.txtPhoneLogin)).setText("615000444");
        // After the refusal, the number is typed into the field and sent with OK instead of the
        // keypad.
        login.findViewById(R.id.btnOkay).performClick();
        waitFor(() -> login.findViewById(R.id.lnVerificationVode).getVisibility() == View.VISIBLE);
        ((EditText) login.findViewById(R.id.txtPasswordLogin)).setText(server.find("so_login_codes", "mobile", "+252615000444").getString("code"));
        login.findViewById(R.id.btnOkay).performClick();
        // A number shared by two accounts shows a list dialog instead of signing in straight away.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().findViewById(R.id.list) != null);
        ListView accounts = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        assertEquals(2, accounts.getAdapter().getCount());
        // Each row reads as the account name, then " Plan : ", then its plan. Picking row 1 signs
        // in as that account, SO2003, and opens the dashboard.
        assertEquals("Farah Trading Plan : Business Fibre 50 Mbps", accounts.getAdapter().getItem(1));
        shadowOf(accounts).performItemClick(1);
        assertEquals(SO_Dashboard.class.getName(), started().getComponent().getClassName());
        assertEquals("SO2003", cypher().getString("user_index", ""));
        assertEquals("Farah Trading", cypher().getString("name", ""));
    }

    /**
     * Searches the view tree depth-first for the first TextView whose whole text equals text,
     * visiting children in index order, and returns null when nothing matches. Buttons count too,
     * because Button extends TextView, and the tour's Skip lookup relies on that.
     */
    private static View findText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void dashboardGreetsCountsTabsDrawerTourAndSignOut() throws Exception {
        signInAccount("SO2001");
        // Adds one notification for the signed-in client, so the dashboard's message counter has 1
        // to show.
        server.notify(cypher().getString("client_id", ""), "ticket", "Ticket answered", "Your ticket was answered", "1");
        SO_Dashboard dash = start(SO_Dashboard.class, new Intent());
        assertEquals("Faadumo Yusuf", text(dash, R.id.lblCustomerName));
        assertTrue(text(dash, R.id.lblGreetings).startsWith("Good "));
        waitFor(() -> text(dash, R.id.lblMessages).equals("1"));
        assertEquals(SO_Home_Fragment.class, shown(dash, R.id.frame_container).getClass());

        // The tour: its first item after the delay; skipping ends it for good.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // findText searches the whole window, so the tour's views are found whatever layout holds
        // them.
        View root = dash.getWindow().getDecorView();
        assertNotNull(findText(root, "Find our stores, contact us and  recharge your account and raise new tickets here "));
        ((Button) findText(root, "Skip")).performClick();
        // No Next button is left after Skip, so the tour has ended rather than moved on.
        assertNull(findText(root, "Next"));

        BottomNavigationView tabs = dash.findViewById(R.id.navigation);
        // Each bottom tab must swap frame_container to its fragment. The shop tab comes last and
        // brings back the home fragment.
        Object[][] screens = {{R.id.navigation_gifts, SO_Services_Fragment.class}, {R.id.navigation_profile, SO_My_Account_Fragment.class},
                {R.id.navigation_cart, SO_Promo_Fragment.class}, {R.id.navigation_shop, SO_Home_Fragment.class}};
        for (Object[] screen : screens) {
            tabs.setSelectedItemId((Integer) screen[0]);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screen[1], shown(dash, R.id.frame_container).getClass());
        }
        // Drains the earlier started intents, so the next started() is the one the chat tab
        // starts. That tab opens the Inbox activity instead of swapping a fragment.
        started();
        tabs.setSelectedItemId(R.id.navigation_chat);
        assertEquals(Inbox.class.getName(), started().getComponent().getClassName());
        drawer(dash, R.id.mnuContacts);
        assertEquals(SO_Contacts_Fragment.class, shown(dash, R.id.frame_container).getClass());
        drawer(dash, R.id.mnuRechargeAccount);
        assertEquals(SO_Recharge_Account_Fragment.class, shown(dash, R.id.frame_container).getClass());

        // A second dashboard, opened after Skip on the first, shows no tour even after the same
        // 600 ms. The skip is remembered across screens.
        SO_Dashboard again = start(SO_Dashboard.class, new Intent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNull(findText(again.getWindow().getDecorView(), "Skip"));

        // Signing out empties the whole CYPHER_DATA store, not just the user fields, and returns
        // to the login screen.
        again.findViewById(R.id.lblSignOut).performClick();
        assertTrue(cypher().getAll().isEmpty());
        assertEquals(SO_Login.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void theDashboardStopsPingingOnceClosed() throws Exception {
        signInAccount("SO2001");
        // Counts get_ping requests by wrapping the stub server's own handler, which still produces
        // every answer.
        AtomicInteger pings = new AtomicInteger();
        StubServer.Tag ping = server.tag("get_ping");
        server.on("get_ping", r -> {
            pings.incrementAndGet();
            return ping.answer(r);
        });
        try {
            ActivityController<SO_Dashboard> dash = Robolectric.buildActivity(SO_Dashboard.class).setup();
            // Setup sends the first ping. The test waits for exactly that one before closing the
            // screen.
            waitFor(() -> pings.get() == 1);
            dash.pause().stop().destroy();
            // After destroy, 25 s of main-looper time runs any delayed callbacks still queued, and
            // the real 500 ms sleep gives background requests time to arrive. The count must still
            // be 1.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
            Thread.sleep(500);
            assertEquals(1, pings.get());
        } finally {
            // Puts the original handler back even when an assertion fails, so later tests get
            // normal ping answers.
            server.on("get_ping", ping);
        }
    }

    @Test
    public void homeTabShowsThePlanAndMeasuresTheSpeed() throws Exception {
        signInAccount("SO2001");
        SO_Dashboard dash = start(SO_Dashboard.class, new Intent());
        waitFor(() -> text(dash, R.id.lblPlanName).equals("Home Fibre 20 Mbps"));
        // Computes the expected days from today's date, so the assertion holds on whatever day the
        // test runs.
        long left = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse("2027-03-31"));
        assertEquals("2027-03-31", text(dash, R.id.txtAccountExpiryDate));
        assertEquals(left + "\n days remaining", text(dash, R.id.lblRemainingDays));
        ProgressBar days = dash.findViewById(R.id.circularProgressbar);
        // The ring's max is 181 and its progress is 181 minus the days left: with 90 days left it
        // shows 91.
        assertEquals(181, days.getMax());
        assertEquals(181 - left, days.getProgress());

        ListView plans = dash.findViewById(R.id.list);
        // The list is complete once its adapter holds one row per so_plans row.
        waitFor(() -> plans.getAdapter() != null && plans.getAdapter().getCount() == server.table("so_plans").size());
        View row = plans.getAdapter().getView(1, null, plans);
        assertEquals("Business Fibre 50 Mbps", ((TextView) row.findViewById(R.id.lblPlanName)).getText().toString());
        // Drains earlier intents, so plan is the intent this row click starts. Row 1 opens
        // plans_id 2.
        started();
        plans.performItemClick(row, 1, 1);
        Intent plan = started();
        assertEquals(SO_View_Plan.class.getName(), plan.getComponent().getClassName());
        assertEquals("2", plan.getStringExtra("plans_id"));

        // The speed test stores its result in so_speeds under the signed-in user_index, and the
        // label then shows that same value in kbps.
        waitFor(() -> !server.table("so_speeds").isEmpty());
        JSONObject speed = server.table("so_speeds").get(0);
        assertEquals("SO2001", speed.getString("user_index"));
        waitFor(() -> text(dash, R.id.lblSpeed).equals("Speed : " + speed.optString("speed") + " kbps"));
        assertTrue(text(dash, R.id.lblQuality).startsWith("Quality : "));
    }

    @Test
    public void homePlansFilterByNameAndTheSpeedIsTheFilesSizeOverItsTime() throws Exception {
        signInAccount("SO2001");
        SO_Dashboard dash = start(SO_Dashboard.class, new Intent());
        ListView plans = dash.findViewById(R.id.list);
        waitFor(() -> plans.getAdapter() != null && plans.getAdapter().getCount() == 3);
        ((SO_Plans_Adapter) plans.getAdapter()).getFilter().filter("business");
        // The lower-case filter "business" keeps only the Business plan, so this filter ignores
        // case.
        waitFor(() -> plans.getAdapter().getCount() == 1);
        assertEquals("Business Fibre 50 Mbps", text(row(plans, 0), R.id.lblPlanName));

        // The test file is so small that even in a millisecond it comes at under 300 kilobytes a second.
        waitFor(() -> !server.table("so_speeds").isEmpty());
        // The bound is the file size in kilobytes multiplied by 1000, which is the speed if the
        // download took exactly 1 ms. A 2048-byte file gives 2 KB, so no measured speed can exceed
        // 2000 if the download lasts at least a millisecond.
        long size = new File("stubs/server/files/uploads/logo-3.png").length();
        assertTrue(server.table("so_speeds").get(0).getInt("speed") <= Math.round(size / 1024.0 * 1000));
    }

    @Test
    public void theHomeTabsActivityListFiltersByDate() throws Exception {
        signInAccount("SO2001");
        SO_Dashboard dash = start(SO_Dashboard.class, new Intent());
        ListView list = dash.findViewById(R.id.list);
        // Waiting for any adapter makes sure the home fragment is up before its reply handler is
        // called by hand.
        waitFor(() -> list.getAdapter() != null);
        JSONArray activity = new JSONArray()
                .put(new JSONObject().put("date", "2026-01-05").put("invoice_no", "INV-101").put("amount", "45").put("t_status", "PAID"))
                .put(new JSONObject().put("date", "2026-02-10").put("invoice_no", "INV-102").put("amount", "20").put("t_status", "PAID"));
        ((SO_Home_Fragment) shown(dash, R.id.frame_container)).processFinish(new JSONObject().put("status", "SUCC").put("message", "")
                .put("my_activity", activity).toString(), "my_activity");
        // processFinish with the my_activity tag swaps the list's adapter for an
        // SO_My_Activity_Adapter built from the two rows.
        waitFor(() -> list.getAdapter() instanceof SO_My_Activity_Adapter);
        SO_My_Activity_Adapter adapter = (SO_My_Activity_Adapter) list.getAdapter();
        // A year-month prefix keeps only the rows whose date starts with it, which here is just
        // the second invoice.
        adapter.getFilter().filter("2026-02");
        waitFor(() -> adapter.getCount() == 1);
        assertEquals("INV-102", text(row(list, 0), R.id.lblInvoiceNo));
    }

    @Test
    public void myAccountShowsTheProfileAndUpdateProfileStoresChangesAndPhoto() throws Exception {
        signInAccount("SO2002");
        SO_Dashboard dash = start(SO_Dashboard.class, new Intent());
        ((BottomNavigationView) dash.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_profile);
        // The address is not among the keys signInAccount writes, so the profile tab must fill it
        // from the server's customer row.
        waitFor(() -> text(dash, R.id.lblName).equals("Mohamed Farah"));
        assertEquals("Kismayo", text(dash, R.id.lblAddress));
        assertEquals("SO2002", text(dash, R.id.lblUserIndex));
        // Drains earlier intents, so edit is the intent the edit icon starts.
        started();
        dash.findViewById(R.id.imgEditProfile).performClick();
        Intent edit = started();
        assertEquals(SO_Update_Profile.class.getName(), edit.getComponent().getClassName());

        // Grants storage and camera permissions up front, so choosing the camera starts its intent
        // at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        SO_Update_Profile form = start(SO_Update_Profile.class, edit);
        waitFor(() -> text(form, R.id.txtFirstName).equals("Mohamed Farah"));
        ((EditText) form.findViewById(R.id.txtAddress)).setText("Baidoa");
        form.findViewById(R.id.imgPhoto).performClick();
        // Item 0 of the picker starts a camera intent for a result. The test answers it with an
        // 8×8 bitmap in the data extra.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        form.findViewById(R.id.btnUpdateProfile).performClick();
        // c is the server's live row, so the waits below see the change once the server has
        // applied it.
        JSONObject c = server.find("so_customers", "user_index", "SO2002");
        waitFor(() -> c.optString("address").equals("Baidoa"));
        // The uploaded photo is stored under uploads/. The session's photo and address then follow
        // the server's values.
        assertTrue(c.getString("photo").startsWith("uploads/"));
        waitFor(() -> cypher().getString("photo", "").equals(c.optString("photo")));
        assertEquals("Baidoa", cypher().getString("address", ""));

        // A new dashboard shows the new address and a loaded bitmap for the photo.
        SO_Dashboard back = start(SO_Dashboard.class, new Intent());
        ((BottomNavigationView) back.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_profile);
        waitFor(() -> text(back, R.id.lblAddress).equals("Baidoa"));
        waitFor(() -> ((ImageView) back.findViewById(R.id.imgPhoto)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void aRefusedProfileUpdateIsShownAndNotKeptAndACancelledPhotoStartsNothing() throws Exception {
        signInAccount("SO2002");
        SO_Update_Profile form = start(SO_Update_Profile.class, new Intent());
        waitFor(() -> text(form, R.id.txtFirstName).equals("Mohamed Farah"));

        // Cancel still asks for the storage permission; allowing it then opens nothing.
        form.findViewById(R.id.imgPhoto).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // getNextStartedActivityForResult removes the request it returns, so the null after the
        // grant means the grant started nothing new.
        assertEquals(123, shadowOf(form).getNextStartedActivityForResult().requestCode);
        form.onRequestPermissionsResult(123, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(shadowOf(form).getNextStartedActivityForResult());

        // Deleting the customer row makes the server refuse the update. The refusal shows in an
        // Error dialog, and the address is not copied into CYPHER_DATA.
        server.table("so_customers").remove(server.find("so_customers", "user_index", "SO2002"));
        ((EditText) form.findViewById(R.id.txtAddress)).setText("Baidoa");
        assertEquals("There is no customer account SO2002", clickForDialog(form.findViewById(R.id.btnUpdateProfile)));
        assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("", cypher().getString("address", ""));
    }

    @Test
    public void anAccountTheServerNoLongerHoldsShowsNoPlanAndAnError() throws Exception {
        signInAccount("SO2001");
        // The customer row is removed before the dashboard opens, so the home tab shows no plan
        // and 0 days, and the profile tab reports the missing account.
        server.table("so_customers").remove(server.find("so_customers", "user_index", "SO2001"));
        SO_Dashboard dash = start(SO_Dashboard.class, new Intent());
        waitFor(() -> text(dash, R.id.lblRemainingDays).equals("0\n days remaining"));
        assertEquals("", text(dash, R.id.lblPlanName));
        ((BottomNavigationView) dash.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_profile);
        assertEquals("There is no customer account SO2001", awaitDialog());
    }

    /**
     * Calls a stub-server tag handler directly, with params given as name and value pairs: ask(t,
     * "a", "1") sets a=1. An odd count throws ArrayIndexOutOfBoundsException on the missing value.
     */
    private JSONObject ask(String tag, String... params) throws Exception {
        StubServer.Request r = new StubServer.Request();
        for (int i = 0; i < params.length; i += 2) {
            r.params.put(params[i], params[i + 1]);
        }
        return server.tag(tag).answer(r);
    }

    /**
     * Asks for a code for the test number by logging in with an empty otp, which the server must
     * answer with otp 1. It then reads back the code stored for that number.
     */
    private String newCode() throws Exception {
        assertEquals("1", ask("login", "email", "615000333", "otp", "", "extension", "+252").getString("otp"));
        return server.find("so_login_codes", "mobile", "+252615000333").getString("code");
    }

    @Test
    public void onlyTheLatestCodeSignsInOnceAndTheMarketplaceKeepsItsSharedTags() throws Exception {
        String first = newCode();
        String latest = newCode();
        // Codes can repeat between requests, so new ones are asked for until the latest differs
        // from the first. Only then does refusing the first prove that a newer code replaces older
        // ones.
        while (latest.equals(first)) {
            latest = newCode();
        }
        assertEquals("ERR", ask("login", "email", "615000333", "otp", first, "extension", "+252").getString("status"));
        JSONObject in = ask("login", "email", "615000333", "otp", latest, "extension", "+252");
        assertEquals("SO2001", in.getString("user_index"));
        // Using the latest code a second time is refused, so each code signs in once.
        assertEquals("ERR", ask("login", "email", "615000333", "otp", latest, "extension", "+252").getString("status"));

        // Signing in again is the same user.
        JSONObject again = ask("login", "email", "615000333", "otp", newCode(), "extension", "+252");
        // A later sign-in returns the first sign-in's client_id, so no second clients row is made
        // for the same account.
        assertEquals(in.getString("client_id"), again.getString("client_id"));

        // login, get_ping and update_profile of the marketplace's screens still get its own answers.
        assertEquals("1", ask("login", "email", "0700000001", "password", "amina123").getString("client_id"));
        assertTrue(ask("get_ping", "client_id", "1").has("account_balance"));
        assertEquals("Sign in to update your profile", ask("update_profile", "client_id", "999", "name", "X").getString("message"));
    }
}
