/*
 * Covers the knowledge library, buying and reading books, the personal library, book feedback,
 * comments on a feed post and the community list, all against the stub server. Tests host the
 * library fragment in a bare AppCompatActivity or start activities directly, wait for the server's
 * replies, then check views as well as the server's tables and user balances. Two helpers read the
 * latest alert as title and message and find a list row by its item's string value. Where a
 * handler is replaced to count or fail requests, the saved handler is put back in finally.
 */
package com.fenmetia.so;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServer;

import static com.fenmetia.so.MarketTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LibraryTest extends AppTest {

    /** The latest alert dialog as "title: message", or "" while none shows. */
    static String dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Gives "" both when no alert exists and when the latest one has been dismissed, so waits
        // can poll until a new alert shows.
        return d == null || !d.isShowing() ? "" : shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
    }

    /** The position of the row that shows the name, or -1. */
    static int named(ListView list, String name) {
        // Compares against the adapter's items, so it works where getItem returns the display
        // name; calling equals on the name means a null item is simply passed over.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void theLibraryListsCategoriesAndTheirBooks() throws Exception {
        // The fragment needs an activity, so it is added to the content area of a plain
        // AppCompatActivity and committed synchronously.
        AppCompatActivity host = start(AppCompatActivity.class, new Intent());
        LibraryFragment fragment = new LibraryFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        final GridView grid = fragment.getView().findViewById(R.id.grdLibrary);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        // The card is built straight from the adapter: position 1 is Livestock with two books.
        View card = grid.getAdapter().getView(1, null, grid);
        assertEquals("Livestock", text(card, R.id.txtCategoryName));
        assertEquals("2 eBooks", text(card, R.id.txtEbooks));

        grid.performItemClick(card, 1, 1);
        Intent opened = started();
        assertEquals(Books.class.getName(), opened.getComponent().getClassName());
        final Books books = start(Books.class, opened);
        // The title is made from the category name carried by the intent.
        assertEquals("Books - Livestock", books.getTitle().toString());
        final ListView list = books.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("Dairy cow feeding", text(row(list, 0), R.id.txtBookName));
        assertEquals("KES 150", text(row(list, 0), R.id.txtBookPrice));
        assertEquals("Livestock", text(row(list, 0), R.id.txtBookCategory));

        // A search goes over every category.
        ((SearchView) books.findViewById(R.id.listProductsFilter)).setQuery("tomato", true);
        // The search reaches books outside Livestock; the one tomato book is left and opens with
        // its id 2 as product_id.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Tomato growing under greenhouse", text(row(list, 0), R.id.txtBookName));
        list.performItemClick(row(list, 0), 0, 0);
        opened = started();
        assertEquals(ViewBook.class.getName(), opened.getComponent().getClassName());
        assertEquals("2", opened.getStringExtra("product_id"));
    }

    @Test
    public void theLibraryScreensStopAskingForUpdatesOnceClosed() throws Exception {
        signIn("2", "Brian Otieno");
        // Counts every request on the three library tags, then forwards it to the saved handler so
        // replies stay normal.
        final AtomicInteger asked = new AtomicInteger();
        String[] tags = {"get_kb_categories", "get_kb", "get_kb_library"};
        StubServer.Tag[] answers = new StubServer.Tag[tags.length];
        for (int i = 0; i < tags.length; i++) {
            // answer is declared inside the loop, so each wrapper forwards to its own saved
            // handler.
            final StubServer.Tag answer = answers[i] = server.tag(tags[i]);
            server.on(tags[i], r -> {
                asked.incrementAndGet();
                return answer.answer(r);
            });
        }
        try {
            ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
            host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new LibraryFragment()).commitNow();
            ActivityController<Books> books = Robolectric.buildActivity(Books.class, new Intent().putExtra("id", "2").putExtra("cat_name", "Livestock")).setup();
            ActivityController<MyLibrary> library = Robolectric.buildActivity(MyLibrary.class).setup();
            // Opening the three screens makes three requests in all.
            waitFor(() -> asked.get() == 3);
            // After all three screens are destroyed, four minutes of main-looper time plus a real
            // second must add no request; any refresh still scheduled would raise the count.
            host.destroy();
            books.destroy();
            library.destroy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
            Thread.sleep(1000);
            assertEquals(3, asked.get());
        } finally {
            for (int i = 0; i < tags.length; i++) {
                server.on(tags[i], answers[i]);
            }
        }
    }

    private ViewBook openBook(String id) {
        // Resetting recorded alerts lets dialog() see only those of the page about to open.
        ShadowAlertDialog.reset();
        return start(ViewBook.class, new Intent().putExtra("product_id", id));
    }

    private static String shown(ViewBook page) {
        // Returns the HTML last loaded into the body WebView, or "" when nothing has been loaded.
        return String.valueOf(shadowOf((WebView) page.findViewById(R.id.wbBody)).getLastLoadDataWithBaseURL() == null ? ""
                : shadowOf((WebView) page.findViewById(R.id.wbBody)).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void aBookIsReadOnceBoughtAndStaysBought() throws Exception {
        signIn("2", "Brian Otieno");
        ViewBook page = openBook("2");
        // An unbought book asks to be bought, stating its price of 200 and the balance of 0.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Buy Book?".equals(String.valueOf(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals("Buy Book?: Buy \"Tomato growing under greenhouse\" for KES 200? It is paid from your balance of KES 0.", dialog());
        // A book that is not yours yet can't go into your library.
        page.findViewById(R.id.btnAddToMyLibrary).performClick();
        assertEquals("Oops!: The book is not yours yet :-)", dialog());

        // Without balance the purchase is refused, and the book stays closed.
        openBook("2");
        // Each attempt reopens the page to get a fresh purchase prompt.
        waitFor(() -> dialog().startsWith("Buy Book?"));
        // Confirming with a balance of 0 against a price of 200 is refused, and no purchase row is
        // written.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> dialog().startsWith("Oops!!"));
        assertEquals("Oops!!: Your balance of KES 0 is less than the book's price of KES 200. Top up to buy it.", dialog());
        assertTrue(server.table("book_purchases").isEmpty());

        // With 500, buying at 200 leaves 300 and the book's HTML is loaded into the WebView.
        server.user("2").put("balance", "500");
        final ViewBook bought = openBook("2");
        waitFor(() -> dialog().startsWith("Buy Book?"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(bought.getWindow().getDecorView(), R.id.txtTitleView).equals("Tomato growing under greenhouse"));
        assertTrue(shown(bought).contains("Stake and prune to a single stem."));
        assertEquals("300", server.user("2").getString("balance"));

        // Opened again, the book shows at once and costs nothing more.
        final ViewBook again = openBook("2");
        // A bought book opens without any prompt and is not charged again, leaving one purchase.
        waitFor(() -> text(again.getWindow().getDecorView(), R.id.txtTitleView).equals("Tomato growing under greenhouse"));
        assertEquals("", dialog());
        assertEquals("300", server.user("2").getString("balance"));
        assertEquals(1, server.table("book_purchases").size());
        // The two openings that showed the book leave two kb_views rows.
        waitFor(() -> server.table("kb_views").size() == 2);
    }

    @Test
    public void myLibraryListsAddedBooksAndRemovesOne() throws Exception {
        signIn("2", "Brian Otieno");
        final ViewBook page = openBook("1");
        waitFor(() -> text(page.getWindow().getDecorView(), R.id.txtTitleView).equals("Maize planting guide"));
        // The first add succeeds; adding the same book again is refused, leaving one my_library
        // row.
        page.findViewById(R.id.btnAddToMyLibrary).performClick();
        waitFor(() -> dialog().startsWith("Book Added"));
        page.findViewById(R.id.btnAddToMyLibrary).performClick();
        waitFor(() -> dialog().startsWith("Failed to add the book"));
        assertEquals(1, server.table("my_library").size());
        // Book 3 is bought and added directly, so the list holds two books.
        server.insert("book_purchases", "purchase_id", new JSONObject().put("client", "2").put("book", "3"));
        server.insert("my_library", "library_id", new JSONObject().put("client", "2").put("book", "3"));

        MyLibrary library = start(MyLibrary.class, new Intent());
        final ListView list = library.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("Maize planting guide", text(row(list, 0), R.id.txtBookName));
        // The list is measured and laid out so getChildAt returns a real row to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The row's popup menu is a list in a popup window: its second item is Remove.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's content is either the menu list itself or a container whose first child is
        // that list.
        ListView menu = (ListView) (popup instanceof ListView ? popup : ((ViewGroup) popup).getChildAt(0));
        assertEquals("Remove", menu.getAdapter().getItem(1).toString());
        // Choosing Remove deletes book 1, leaving only book 3 in the list and in the table.
        menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Dairy cow feeding", text(row(list, 0), R.id.txtBookName));
        assertEquals("3", server.table("my_library").get(0).getString("book"));
    }

    @Test
    public void feedbackOnABookIsStoredAndAnEmptyOneIsDropped() throws Exception {
        signIn("2", "Brian Otieno");
        final ViewBook page = openBook("1");
        waitFor(() -> text(page.getWindow().getDecorView(), R.id.txtTitleView).equals("Maize planting guide"));
        // A blank feedback is sent first, then a real one, through the same form each time.
        for (String feedback : new String[]{"   ", "Clear and short"}) {
            page.findViewById(R.id.btnSendFeedback).performClick();
            Dialog form = ShadowDialog.getLatestDialog();
            ((EditText) form.findViewById(R.id.input)).setText(feedback);
            ((androidx.appcompat.app.AlertDialog) form).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Only the non-blank feedback is stored; the joined string checks its text, book 1, client
        // 2 and branch 1.
        waitFor(() -> dialog().startsWith("Asante!"));
        assertEquals(1, server.table("book_feedback").size());
        JSONObject stored = server.table("book_feedback").get(0);
        assertEquals("Clear and short 1 2 1", stored.getString("feedback") + " " + stored.getString("book") + " "
                + stored.getString("client") + " " + stored.getString("branch"));
    }

    @Test
    public void aFeedPostShowsItsCommentsAndTakesNewOnes() throws Exception {
        signIn("30", "Wanjiku Kamau");
        final ViewStatus page = start(ViewStatus.class, new Intent().putExtra("feed_id", "1"));
        final View screen = page.getWindow().getDecorView();
        // Waits for the post text and then its one seeded comment; opening the post also records
        // one feed view.
        waitFor(() -> text(screen, R.id.lblStatus).startsWith("Maize harvest is in."));
        assertEquals("Amina Wanjiru", text(screen, R.id.lblUserName));
        final ListView comments = page.findViewById(R.id.lstStatusComments);
        waitFor(() -> comments.getAdapter() != null && comments.getAdapter().getCount() == 1);
        assertEquals("Brian Otieno", text(row(comments, 0), R.id.lblName));
        assertEquals("How much per bag?", text(row(comments, 0), R.id.lblCommentReview));
        waitFor(() -> server.where("feed_views", "feed_id", "1").size() == 1);

        final EditText field = page.findViewById(R.id.txtFeedComment);
        // An empty comment puts an error on the field instead of sending.
        page.findViewById(R.id.btnSendComment).performClick();
        assertEquals("Provide a comment", String.valueOf(field.getError()));
        field.setText("3000 a bag");
        page.findViewById(R.id.btnSendComment).performClick();
        // A sent comment clears the field and is stored as row 1, after the seeded comment.
        waitFor(() -> field.getText().length() == 0);
        assertEquals("Comment sent", ShadowToast.getTextOfLatestToast());
        JSONObject stored = server.table("feed_comments").get(1);
        assertEquals("1 30 3000 a bag", stored.getString("feed_id") + " " + stored.getString("client") + " " + stored.getString("comment"));
    }

    @Test
    public void theCommunityListsOtherUsersSearchesAndOpensProfiles() throws Exception {
        signIn("2", "Brian Otieno");
        // A user is Online for five minutes after a ping from their app; the others show when they were last seen.
        new Jawnie_Lib.AsyncAccessServer((output, tag) -> { }, new RequestParams("client_id", "1"), RuntimeEnvironment.getApplication(), "get_ping", false).execute();
        // Waits until the seeded last-seen timestamp has been replaced by the ping.
        waitFor(() -> !server.user("1").optString("timestamp").equals("2026-12-03 07:45:00"));
        Community community = start(Community.class, new Intent());
        final ListView list = community.findViewById(R.id.lstCommunity);
        // Every client except the signed-in one is listed.
        final int others = server.table("clients").size() - 1;
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == others);
        View amina = row(list, named(list, "Amina Wanjiru"));
        assertEquals("Farmer in Nakuru", text(amina, R.id.txtPrices));
        assertEquals("Online", text(amina, R.id.txtViews));
        assertEquals(View.VISIBLE, amina.findViewById(R.id.imgVerified).getVisibility());
        assertEquals(View.GONE, row(list, named(list, "Wanjiku Kamau")).findViewById(R.id.imgVerified).getVisibility());
        // A user without the verified badge who has not pinged shows the stored last-seen time
        // instead of Online.
        assertEquals("2026-12-02 17:10:00", text(row(list, named(list, "Wanjiku Kamau")), R.id.txtViews));
        // The signed-in user is absent before any search.
        assertEquals(-1, named(list, "Brian Otieno"));

        ((SearchView) community.findViewById(R.id.txtSearchCommunity)).setQuery("kisumu", true);
        waitFor(() -> named(list, "Amina Wanjiru") < 0);
        // After searching "kisumu" the signed-in user does appear, matched by their Kisumu
        // description, while the Nakuru farmer drops out.
        assertEquals("Client in Kisumu", text(row(list, named(list, "Brian Otieno")), R.id.txtPrices));
        int otieno = named(list, "Otieno Ouma");
        // The profile opens with the row's client id, here 31.
        list.performItemClick(row(list, otieno), otieno, otieno);
        Intent opened = started();
        assertEquals(ClientProfile.class.getName() + " 31", opened.getComponent().getClassName() + " " + opened.getStringExtra("client_id"));

        // When the server fails, the cached rows stay and open the profile the same way.
        StubServer.Tag users = server.tag("get_users");
        // get_users now fails; the saved handler is restored in finally, and a tap must still open
        // client 2's profile from the rows already loaded.
        server.on("get_users", r -> StubServer.err("Try again later"));
        try {
            community = start(Community.class, new Intent());
            waitFor(() -> dialog().equals("School Addition Failed: Try again later"));
            ListView cached = community.findViewById(R.id.lstCommunity);
            int brian = named(cached, "Brian Otieno");
            cached.performItemClick(row(cached, brian), brian, brian);
            assertEquals("2", started().getStringExtra("client_id"));
        } finally {
            server.on("get_users", users);
        }
    }
}
