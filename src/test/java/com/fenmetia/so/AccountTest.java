/*
 * Runs Robolectric tests of the sign-in, registration, payment, dashboard, feed and community
 * screens against the stub server inherited from AppTest. Each test clicks or types into the real
 * views, then checks up to three places: the server's tables, the CYPHER_DATA preferences through
 * pref, and the screen started last through opened or openedClass. opened drains the record of
 * started intents, so each check after a click sees only what that click started. Tests that swap
 * a server handler keep the old one from server.tag and put it back in finally, so later tests get
 * the default answers.
 */
package com.fenmetia.so;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {

    /**
     * The same preference file TakePhoto writes to. A missing key reads as "", which is how the
     * tests check that nothing was stored.
     */
    static String pref(String key) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE).getString(key, "");
    }

    /**
     * Sets the text directly, so no key events or IME actions run.
     */
    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** The screen of the app that was started last (the starts before it are dropped), or null. */
    static Intent opened() {
        Intent last = started();
        // Intents without a component are skipped, for example a chooser or camera intent, so only
        // a screen of the app is returned.
        while (last != null && last.getComponent() == null) {
            last = started();
        }
        // Drains every remaining start so the next check begins from an empty record. The loop
        // body does nothing.
        while (started() != null) {
            continue;
        }
        return last;
    }

    static String openedClass() {
        Intent i = opened();
        // Returns null instead of throwing when nothing was started.
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void interestsListAllWithTheUsersTickedAndSaveTheTickedSet() throws Exception {
        signIn("1", "Amina Wanjiru");
        MyInterests page = start(MyInterests.class, new Intent());
        final ListView list = page.findViewById(R.id.listView1);
        // The adapter is only set once the interests answer arrives, so the test waits for it
        // before counting.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(6, list.getAdapter().getCount());
        List<String> ticked = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            // Rows come from getView with no recycled view. The saved set checked below shows that
            // clicks on these detached rows reach the adapter's ticks.
            CheckBox box = list.getAdapter().getView(i, null, list).findViewById(R.id.checkBox1);
            if (box.isChecked()) {
                ticked.add(box.getText().toString());
            }
            // ticked is read before the click, so it records the ticks loaded from the server.
            // Toggling Maize (ticked) and Poultry (unticked) turns [Dairy farming, Maize] into
            // [Dairy farming, Poultry], which is the 2 interests saved.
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
        // Robolectric only records startActivity, so the test starts MPesa itself below.
        assertEquals(MPesa.class.getName(), openedClass());

        MPesa page = start(MPesa.class, new Intent());
        View root = page.getWindow().getDecorView();
        type(root, R.id.txtPhoneTopup, "0700000002");
        type(root, R.id.txtConfirmationTopup, "QK12AB34");
        assertEquals("No payment with code QK12AB34 has been received", clickForDialog(page.findViewById(R.id.btnTopupTopup)));
        // optString gives "" when the user has no balance key, so nothing was credited for the
        // unknown code.
        assertEquals("", server.user("2").optString("balance"));

        // Only the payment service marks a code paid: here the test does.
        server.table("mpesa_payments").add(new JSONObject().put("confirmation", "QK12AB34").put("phone", "254700000002")
                .put("amount", "500").put("status", "PAID"));
        type(root, R.id.txtPhoneTopup, "0711111111");
        // The payment is stored with 254700000002, and a different phone is refused for the same
        // code.
        assertEquals("The payment QK12AB34 did not come from 0711111111", clickForDialog(page.findViewById(R.id.btnTopupTopup)));

        type(root, R.id.txtPhoneTopup, "0700000002");
        // Typing the 07 form of the same number is accepted against the stored 254 form. The 500
        // is then credited on the server and in the preferences.
        assertEquals("500 was added to your account", clickForDialog(page.findViewById(R.id.btnTopupTopup)));
        assertEquals("500", server.user("2").getString("balance"));
        assertEquals("500", pref("balance"));

        type(root, R.id.txtPhoneTopup, "0700000002");
        type(root, R.id.txtConfirmationTopup, "QK12AB34");
        // The same code a second time is refused and the balance stays 500, so each code credits
        // only once.
        assertEquals("The payment QK12AB34 was posted already", clickForDialog(page.findViewById(R.id.btnTopupTopup)));
        assertEquals("500", server.user("2").getString("balance"));

        final View dashboard = start(Dashboard.class, new Intent()).getWindow().getDecorView();
        // The dashboard shows the new balance once its own request answers.
        waitFor(() -> text(dashboard, R.id.txtBalance).equals("500"));
    }

    @Test
    public void mainActivityListsTheLandingProductsAndOpensItsCards() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        final ListView list = main.findViewById(R.id.lstMyProducts);
        waitFor(() -> list.getAdapter() != null);
        // Signed out, the landing list shows the 3 seeded products, and "Tomatoes" is first.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Tomatoes", text(list.getAdapter().getView(0, null, list), R.id.txtProductName));
        // cards and opens are matched by index, and each click is checked at once so openedClass
        // sees only that start.
        int[] cards = {R.id.cdSearch, R.id.cdRegister, R.id.cdSignIn};
        Class<?>[] opens = {Market.class, RegisterBloodDonor.class, DonorLogin.class};
        for (int i = 0; i < cards.length; i++) {
            main.findViewById(cards[i]).performClick();
            assertEquals(opens[i].getName(), openedClass());
        }
        main.findViewById(R.id.cdHelp).performClick();
        // The help card shows a dialog rather than a screen.
        assertTrue(dialogMessage().contains("info@support.example"));

        // A signed-in user goes on to the dashboard.
        signIn("1", "Amina Wanjiru");
        MainActivity again = start(MainActivity.class, new Intent());
        // Once signed in, MainActivity passes straight on to Dashboard and finishes itself.
        assertEquals(Dashboard.class.getName(), openedClass());
        assertTrue(again.isFinishing());
    }

    @Test
    public void registerThenTakePhotoStoresTheUserAndThePhoto() throws Exception {
        // The count before registering lets the refused attempt prove that no user was added.
        int users = server.table("clients").size();
        RegisterBloodDonor form = start(RegisterBloodDonor.class, new Intent());
        View root = form.getWindow().getDecorView();
        // Location is asked for, so that the registration can carry it.
        assertTrue(Arrays.asList(shadowOf(form).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        type(root, R.id.txtNameRegistration, "Chebet Kip");
        type(root, R.id.txtPhoneRegistration, "0722000003");
        type(root, R.id.txtEmailRegister, "chebet@example.com");
        type(root, R.id.txtPasswordRegistration, "chebet1");
        type(root, R.id.txtCounty, "Nandi");
        // The gender and farmer spinners start blank: refused on the screen, nothing sent.
        assertEquals("Fill in all the details", clickForDialog(form.findViewById(R.id.btnRegisterRegistration)));
        assertEquals(users, server.table("clients").size());

        ((Spinner) form.findViewById(R.id.spinGenderRegistration)).setSelection(1);
        ((Spinner) form.findViewById(R.id.spinFarmer)).setSelection(1);
        form.findViewById(R.id.btnRegisterRegistration).performClick();
        waitFor(form::isFinishing);
        // The new user is found by the phone typed above.
        JSONObject user = server.find("clients", "phone", "0722000003");
        assertEquals("Chebet Kip", user.getString("full_name"));
        assertEquals("Female", user.getString("gender"));
        assertEquals("YES", user.getString("farmer"));
        Intent next = opened();
        assertEquals(TakePhoto.class.getName(), next.getComponent().getClassName());
        // The next screen gets the new clients_id both as an extra and in the preferences.
        assertEquals(user.getString("clients_id"), next.getStringExtra("client_id"));
        assertEquals(user.getString("clients_id"), pref("client_id"));

        // Starting TakePhoto with that intent gives it the client_id extra the upload sends.
        TakePhoto photo = start(TakePhoto.class, next);
        assertEquals("Take or choose a photo first", clickForDialog(photo.findViewById(R.id.btnUploadPhoto)));
        photo.findViewById(R.id.btnChoosePhoto).performClick();
        File picked = File.createTempFile("face", ".png");
        Files.write(picked.toPath(), new byte[]{1, 2, 3});
        // This answers the chooser intent the button started, so TakePhoto receives the request
        // code it used. The file Uri carries the 3 bytes written above.
        shadowOf(photo).receiveResult(shadowOf(photo).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        photo.findViewById(R.id.btnUploadPhoto).performClick();
        waitFor(photo::isFinishing);
        assertEquals(MyHome.class.getName(), openedClass());
        // user was fetched before the upload, so this reads the photo key the server set on that
        // same row object.
        assertTrue(user.getString("photo").startsWith("uploads/"));
        // The stub server keeps uploads under target/stub-files. A length of 3 shows the bytes
        // went through the cache copy unchanged.
        assertEquals(3, new File("target/stub-files", user.getString("photo")).length());
        assertEquals(user.getString("photo"), pref("photo"));
    }

    @Test
    public void donorLoginSignsInRefusesAWrongPasswordAndResets() throws Exception {
        DonorLogin login = start(DonorLogin.class, new Intent());
        View root = login.getWindow().getDecorView();
        // An upper-case email with a wrong password is refused. The reset below finds the same
        // account and reports the email in lower case, so the email is matched without regard to
        // case.
        type(root, R.id.txtPhoneLogin, "AMINA@example.com");
        type(root, R.id.txtPasswordLogin, "wrong");
        assertEquals("Wrong phone, email or password", clickForDialog(login.findViewById(R.id.btnLoginLogin)));
        // A refused login stores no client_id.
        assertEquals("", pref("client_id"));

        assertEquals("Instructions to reset your password were sent to amina@example.com",
                clickForDialog(login.findViewById(R.id.btnResetLogin)));
        assertEquals("1", server.table("password_resets").get(0).getString("client_id"));
        type(root, R.id.txtPhoneLogin, "0799999999");
        // An unknown phone gets a dialog and no reset.
        assertEquals("No account has that phone or email", clickForDialog(login.findViewById(R.id.btnResetLogin)));

        login.findViewById(R.id.btnRegisterLogin).performClick();
        assertEquals(RegisterBloodDonor.class.getName(), openedClass());

        type(root, R.id.txtPhoneLogin, "0700000001");
        // Signing in by phone stores the id, name and phone in the preferences.
        type(root, R.id.txtPasswordLogin, "amina123");
        login.findViewById(R.id.btnLoginLogin).performClick();
        waitFor(login::isFinishing);
        assertEquals(MyHome.class.getName(), openedClass());
        assertEquals("1", pref("client_id"));
        assertEquals("Amina Wanjiru", pref("name"));
        assertEquals("0700000001", pref("phone"));
    }

    static DashboardFragment dashboardIn(MyHome home) {
        // MyHome shows its tabs in frame_container. The cast fails if a tab other than the
        // dashboard is showing.
        return (DashboardFragment) home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** Clicks the item with that title in the popup menu shown last. */
    static void clickMenuItem(String title) {
        // The popup's item list is the first ListView found in the content of the popup shown
        // last. performItemClick with a null view is enough to pick the item.
        ListView items = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getTitle().toString().equals(title)) {
                items.performItemClick(null, i, 0);
                return;
            }
        }
        // A missing title fails the test instead of clicking nothing.
        throw new AssertionError("no menu item " + title);
    }

    static <T extends View> T find(View v, Class<T> type) {
        // Depth-first from v itself, returning the first match in child order, or null when none
        // is found.
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void myHomeDashboardShowsTheAccountStoresTheStatusAndLogsOut() throws Exception {
        MyHome out = start(MyHome.class, new Intent());
        View banner = dashboardIn(out).getView();
        // Signed out, the dashboard shows the sign-in banner and hides the account section.
        assertEquals(View.VISIBLE, banner.findViewById(R.id.ltBanner).getVisibility());
        assertEquals(View.GONE, banner.findViewById(R.id.ltMainDashboard).getVisibility());
        banner.findViewById(R.id.btnLogin).performClick();
        assertEquals(DonorLogin.class.getName(), openedClass());

        // consultant "YES" makes the More menu include the consultants' screens, and the one
        // notification shows as "(1)".
        server.user("1").put("balance", "1200").put("status_update", "Harvest is in").put("consultant", "YES");
        server.notify("1", "GENERAL", "Welcome", "Hello", "");
        signIn("1", "Amina Wanjiru");
        MyHome home = start(MyHome.class, new Intent());
        final View root = dashboardIn(home).getView();
        waitFor(() -> text(root, R.id.txtBalance).equals("1200"));
        assertEquals(View.GONE, root.findViewById(R.id.ltBanner).getVisibility());
        assertEquals("(1)", text(root, R.id.txtNotifications));
        assertEquals("Harvest is in", text(root, R.id.txtStatusUpdate));
        assertEquals("ACTIVE", text(root, R.id.txtAccountStatus));
        assertEquals("Amina Wanjiru", text(root, R.id.txtName));
        // The advert cards get listeners only after the adverts answer arrives.
        waitFor(() -> root.findViewById(R.id.cdAdvertOne).hasOnClickListeners());
        root.findViewById(R.id.cdAdvertOne).performClick();
        Intent advert = opened();
        assertEquals(ViewProduct.class.getName(), advert.getComponent().getClassName());
        assertEquals("2", advert.getStringExtra("product_id"));
        root.findViewById(R.id.cdAdvertTwo).performClick();
        advert = opened();
        assertEquals(ViewBook.class.getName(), advert.getComponent().getClassName());
        assertEquals("1", advert.getStringExtra("product_id"));

        root.findViewById(R.id.imgUpdateStatus).performClick();
        // The status dialog is an androidx AlertDialog whose text field has the id input.
        androidx.appcompat.app.AlertDialog edit = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.input)).setText("Selling calves");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The update is sent in the background, so the test waits on the server's row.
        waitFor(() -> server.user("1").optString("status_update").equals("Selling calves"));

        int[] cards = {R.id.cdSearch, R.id.cdRequestBlood, R.id.cdPlaceOrder, R.id.cdSearchOrders, R.id.cdConsult,
                R.id.cdMpesaPayment, R.id.btnTopup, R.id.btnSubscribe, R.id.lytNotifications, R.id.imgProfile,
                R.id.cdCommunity, R.id.cdAddFeedback, R.id.cdDonorsNearMe};
        // The top-up, subscribe and M-Pesa cards all open PaymentOptions here.
        Class<?>[] opens = {Sell.class, MyProducts.class, PlaceOrder.class, CustomerOrders.class, Consult.class,
                PaymentOptions.class, PaymentOptions.class, PaymentOptions.class, Notifications.class, ClientProfile.class,
                Community.class, AddFeedback.class, BloodRequests.class};
        for (int i = 0; i < cards.length; i++) {
            root.findViewById(cards[i]).performClick();
            assertEquals(opens[i].getName(), openedClass());
        }
        // A consultant's More menu has the consultants' screens too.
        String[] items = {"My profile", "My interests", "My library", "Inbox", "Consultations", "My cases"};
        opens = new Class<?>[]{UpdateProfile.class, MyInterests.class, MyLibrary.class, Inbox.class, Consultations.class, MyCases.class};
        for (int i = 0; i < items.length; i++) {
            // The menu is opened again for each item, since clickMenuItem uses the popup shown
            // last.
            root.findViewById(R.id.cdMore).performClick();
            clickMenuItem(items[i]);
            assertEquals(opens[i].getName(), openedClass());
        }
        root.findViewById(R.id.cdMore).performClick();
        clickMenuItem("Log out");
        // Log out restarts MyHome, finishes the old one and clears client_id.
        assertEquals(MyHome.class.getName(), openedClass());
        assertTrue(home.isFinishing());
        assertEquals("", pref("client_id"));
    }

    @Test
    public void dashboardShowsTheAccountAndItsCardsOpenTheirScreens() throws Exception {
        // The balance is a string and is shown as given, "75.50".
        server.user("2").put("balance", "75.50");
        signIn("2", "Brian Otieno");
        final Dashboard page = start(Dashboard.class, new Intent());
        final View root = page.getWindow().getDecorView();
        waitFor(() -> text(root, R.id.txtBalance).equals("75.50"));
        assertEquals("(0)", text(root, R.id.txtNotifications));
        assertEquals("Brian Otieno", text(root, R.id.txtName));
        int[] cards = {R.id.cdCommunity, R.id.cdAddFeedback, R.id.cdDonorsNearMe, R.id.cdSearch, R.id.cdRequestBlood,
                R.id.cdPlaceOrder, R.id.cdSearchOrders, R.id.cdConsult, R.id.cdMpesaPayment, R.id.btnTopup};
        Class<?>[] opens = {Community.class, AddFeedback.class, BloodRequests.class, Sell.class, MyProducts.class,
                PlaceOrder.class, CustomerOrders.class, Consult.class, Payments.class, PaymentOptions.class};
        for (int i = 0; i < cards.length; i++) {
            root.findViewById(cards[i]).performClick();
            assertEquals(opens[i].getName(), openedClass());
        }
    }

    @Test
    public void updateProfileStoresTheChangesAndDashboardShowsThem() throws Exception {
        signIn("2", "Brian Otieno");
        UpdateProfile form = start(UpdateProfile.class, new Intent());
        View root = form.getWindow().getDecorView();
        type(root, R.id.txtNameRegistration, "Brian O. Otieno");
        type(root, R.id.txtPhoneRegistration, "0700000002");
        type(root, R.id.txtEmailRegister, "brian@example.com");
        type(root, R.id.txtPasswordRegistration, "brian456");
        ((Spinner) form.findViewById(R.id.spinLocalityRegistration)).setSelection(1);
        ((Spinner) form.findViewById(R.id.spinGenderRegistration)).setSelection(2);
        form.findViewById(R.id.btnUpdateProfile).performClick();
        waitFor(form::isFinishing);
        JSONObject user = server.user("2");
        assertEquals("Brian O. Otieno", user.getString("full_name"));
        assertEquals("brian456", user.getString("password"));
        // The new password goes to the server but is not kept in the preferences.
        assertEquals("", pref("password"));
        assertEquals("Nakuru", user.getString("county"));
        Intent next = opened();
        assertEquals(Dashboard.class.getName(), next.getComponent().getClassName());
        Dashboard page = start(Dashboard.class, next);
        assertEquals("Brian O. Otieno", text(page.getWindow().getDecorView(), R.id.txtName));

        // The form shows the saved gender; the password is not kept, so it is typed again.
        // Another user's phone number is refused.
        form = start(UpdateProfile.class, new Intent());
        assertEquals("Male", ((Spinner) form.findViewById(R.id.spinGenderRegistration)).getSelectedItem());
        assertEquals("", text(form.getWindow().getDecorView(), R.id.txtPasswordRegistration));
        type(form.getWindow().getDecorView(), R.id.txtPasswordRegistration, "brian456");
        type(form.getWindow().getDecorView(), R.id.txtPhoneRegistration, "0700000001");
        assertEquals("That phone number is registered already", clickForDialog(form.findViewById(R.id.btnUpdateProfile)));
        // The refused update leaves user 2's phone unchanged.
        assertEquals("0700000002", server.user("2").getString("phone"));
    }

    static HomeFragment openFeed(MyHome home) {
        ((BottomNavigationView) home.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_feed);
        // Idling the main looper runs the tab's fragment transaction, so the lookup below finds
        // the feed fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return (HomeFragment) home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    @Test
    public void theFeedListsPostsAndStoresAPostWithItsPhoto() throws Exception {
        HomeFragment signedOut = openFeed(start(MyHome.class, new Intent()));
        final ListView posts = signedOut.getView().findViewById(R.id.list);
        waitFor(() -> posts.getAdapter() != null);
        assertEquals(2, posts.getAdapter().getCount());
        type(signedOut.getView(), R.id.txtStatusUpdate, "Hello");
        signedOut.getView().findViewById(R.id.btnSend).performClick();
        // A signed-out Send opens login and stores no post, so feeds stays at its 2 seeded rows.
        assertEquals(DonorLogin.class.getName(), openedClass());
        assertEquals(2, server.table("feeds").size());

        signIn("2", "Brian Otieno");
        HomeFragment feed = openFeed(start(MyHome.class, new Intent()));
        final View root = feed.getView();
        final ListView list = root.findViewById(R.id.list);
        // The photo button asks for storage first; once allowed, the gallery opens without a second press.
        while (started() != null) { }
        root.findViewById(R.id.imgCaptureFeed).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Item 1 is the gallery choice. Storage is not granted yet, so nothing starts and the
        // permission request is made instead.
        assertNull(started());
        // 123 is Utility's storage request code, and granting it resumes the choice with the
        // chooser.
        feed.getActivity().onRequestPermissionsResult(123, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_CHOOSER, started().getAction());
        File picked = File.createTempFile("calf", ".png");
        Files.write(picked.toPath(), new byte[]{4, 5, 6, 7});
        // Request code 1 is the fragment's gallery code, and the file holds 4 bytes.
        feed.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(View.VISIBLE, root.findViewById(R.id.cdImageView).getVisibility());
        type(root, R.id.txtStatusUpdate, "Calves for sale");
        root.findViewById(R.id.btnSend).performClick();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // Index 2 is the new post, after the 2 seeded rows.
        JSONObject post = server.table("feeds").get(2);
        assertEquals("Calves for sale", post.getString("body"));
        assertEquals(4, new File("target/stub-files", post.getString("feed_photo")).length());
        // Row 0 of the list is the new post, so the list shows the newest first.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Calves for sale", text(row, R.id.txtCommentAuto));
        assertEquals(View.VISIBLE, row.findViewById(R.id.cdFeedPhoto).getVisibility());

        // The photo went with that post only: the preview is closed and the next post has none.
        assertEquals(View.GONE, root.findViewById(R.id.cdImageView).getVisibility());
        type(root, R.id.txtStatusUpdate, "Ask me about them");
        root.findViewById(R.id.btnSend).performClick();
        waitFor(() -> server.table("feeds").size() == 4);
        // "" is stored when a post has no photo.
        assertEquals("", server.table("feeds").get(3).getString("feed_photo"));
    }

    static ListView community() {
        androidx.appcompat.app.AppCompatActivity host = start(androidx.appcompat.app.AppCompatActivity.class, new Intent());
        CommunityFragment fragment = new CommunityFragment();
        // commitNow runs the transaction at once, so the fragment's view exists when it is read.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.getView().findViewById(R.id.lstCommunity);
    }

    @Test
    public void communityRowsFromTheCacheOpenTheUsersProfile() throws Exception {
        signIn("2", "Brian Otieno");
        final ListView fresh = community();
        waitFor(() -> fresh.getAdapter() != null);
        String first = text(fresh.getAdapter().getView(0, null, fresh), R.id.txtProductName);

        // Shown again: the cached rows are there before the server answers.
        ListView cached = community();
        assertEquals(first, text(cached.getAdapter().getView(0, null, cached), R.id.txtProductName));
        cached.performItemClick(null, 0, 0);
        Intent profile = opened();
        assertEquals(ClientProfile.class.getName(), profile.getComponent().getClassName());
        // The click passes the clients_id of the user with that name.
        assertEquals(server.find("clients", "full_name", first).getString("clients_id"), profile.getStringExtra("client_id"));
    }

    @Test
    public void interestsAreNotSavedBeforeTheyLoad() throws Exception {
        signIn("1", "Amina Wanjiru");
        StubServer.Tag interests = server.tag("get_interests");
        // Load errors are forced here, and the handler saved just above is restored in finally.
        server.on("get_interests", r -> StubServer.err("Try again later"));
        try {
            MyInterests page = start(MyInterests.class, new Intent());
            assertEquals("Try again later", awaitDialog());
            assertEquals("Your interests have not loaded yet", clickForDialog(page.findViewById(R.id.btnSaveInterests)));
            // Saving before loading leaves the 2 seeded interests of user 1 untouched.
            assertEquals(2, server.where("client_interests", "client", "1").size());
        } finally {
            server.on("get_interests", interests);
        }
    }

    @Test
    public void dashboardsStopPingingOnceClosed() throws Exception {
        StubServer.Tag ping = server.tag("get_ping");
        AtomicInteger pings = new AtomicInteger();
        // Every ping is counted and then answered by the default handler.
        server.on("get_ping", r -> {
            pings.incrementAndGet();
            return ping.answer(r);
        });
        try {
            // Signed out, the dashboard opens the main screen and closes.
            ActivityController<Dashboard> out = Robolectric.buildActivity(Dashboard.class, new Intent()).setup();
            // Signed out, the dashboard opens the main screen and finishes, yet it still sends one
            // ping.
            assertEquals(MainActivity.class.getName(), openedClass());
            assertTrue(out.get().isFinishing());
            waitFor(() -> pings.get() == 1);
            out.destroy();
            // After destroy, 30 seconds of clock time bring no further pings.
            assertEquals(1, pingsAfter(30, pings));

            // MyHome's dashboard stops when another tab takes its place.
            signIn("1", "Amina Wanjiru");
            MyHome home = start(MyHome.class, new Intent());
            waitFor(() -> pings.get() == 2);
            openFeed(home);
            // Switching MyHome to the feed tab stops its dashboard pinging.
            assertEquals(2, pingsAfter(30, pings));
        } finally {
            server.on("get_ping", ping);
        }
    }

    /** The count after the clock has gone on that many seconds and the requests they started had time to arrive. */
    private static int pingsAfter(int seconds, AtomicInteger pings) throws InterruptedException {
        // idleFor moves the main looper's clock on and runs the tasks due in that time. The sleep
        // gives requests sent from background threads time to reach the stub server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        Thread.sleep(500);
        return pings.get();
    }

    @Test
    public void theDashboardFillsItsTwoAdvertSlotsWhenThereAreMoreAdverts() throws Exception {
        server.table("adverts").add(new JSONObject().put("type", "BOOK").put("photo", "adverts/maize.png").put("item_id", "2"));
        StubServer.Tag adverts = server.tag("get_advert");
        // The handler answers from the live table, so the BOOK advert added above is in the
        // answer.
        server.on("get_advert", r -> StubServer.ok("3 adverts").put("data", StubServer.pick(server.table("adverts"), "type", "photo", "item_id")));
        try {
            signIn("1", "Amina Wanjiru");
            final View root = dashboardIn(start(MyHome.class, new Intent())).getView();
            waitFor(() -> root.findViewById(R.id.cdAdvertTwo).hasOnClickListeners());
            root.findViewById(R.id.cdAdvertTwo).performClick();
            assertEquals(ViewBook.class.getName(), openedClass());
        } finally {
            server.on("get_advert", adverts);
        }
    }

    @Test
    public void communityAndFeedFiltersShowOnlyTheMatchingRows() throws Exception {
        signIn("2", "Brian Otieno");
        final ListView people = community();
        waitFor(() -> people.getAdapter() != null);
        final ArrayAdapter<?> users = (ArrayAdapter<?>) people.getAdapter();
        users.getFilter().filter("ouma");
        // Filtering runs in the background, so the test waits. "ouma" matches only "Otieno Ouma",
        // in any case.
        waitFor(() -> users.getCount() == 1);
        assertEquals("Otieno Ouma", text(row(people, 0), R.id.txtProductName));

        final ListView posts = openFeed(start(MyHome.class, new Intent())).getView().findViewById(R.id.list);
        waitFor(() -> posts.getAdapter() != null);
        final ArrayAdapter<?> feed = (ArrayAdapter<?>) posts.getAdapter();
        feed.getFilter().filter("maize");
        waitFor(() -> feed.getCount() == 1);
        // "maize" matches only the post that starts "Maize harvest is in.".
        assertTrue(text(row(posts, 0), R.id.txtCommentAuto).startsWith("Maize harvest is in."));
    }

    @Test
    public void cachedCommunityRowsSendASignedOutUserToLogIn() throws Exception {
        final ListView fresh = community();
        waitFor(() -> fresh.getAdapter() != null);
        // The first call fills the cache and the second shows the cached rows. Clicking one while
        // signed out opens login instead of a profile.
        community().performItemClick(null, 0, 0);
        assertEquals(DonorLogin.class.getName(), openedClass());
    }
}
