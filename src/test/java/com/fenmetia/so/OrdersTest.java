/*
 * Tests the order screens and the selling and product-management screens: PlaceOrder,
 * CustomerOrders, ViewOrder with its comments, Sell, MyProducts and the market list that a sale
 * feeds. Rows go straight into the stub server through order and server.insert, screens are
 * started and polled with waitFor, and the checks read both views and server tables. The static
 * find and choose helpers reach views the activity does not hold, a popup menu and a dialog's text
 * field, and orderIntent builds the extras ViewOrder needs. Two tests swap a server handler or the
 * signed-in account partway through, to see how screens behave when a reply fails or the acting
 * user is not the owner.
 */
package com.fenmetia.so;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import stubserver.StubServer;

import static com.fenmetia.so.MarketTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class OrdersTest extends AppTest {

    /**
     * Depth-first search from v, itself included, that returns the first view of the given type in
     * child order, or null when there is none; the loop runs only while v is a ViewGroup.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the list's row, then the item of the popup menu that the tap opened. */
    static void choose(ListView list, int row, String item) {
        // The tap uses the laid-out child at that index, so callers must wait until the list has
        // drawn its rows; the index also serves as position and id.
        list.performItemClick(list.getChildAt(row), row, row);
        // The tap opens a popup menu whose content holds a ListView of the menu items, which find
        // locates.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = find(popup.getContentView(), ListView.class);
        // Every item whose text equals the label is clicked; with no match nothing happens and the
        // test only notices through its later checks.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i).toString().equals(item)) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
            }
        }
    }

    /**
     * Inserts an order with fixed price range, quantity, contact and SEARCHING status, and returns
     * the stored row, which carries the generated looking_for_id.
     */
    JSONObject order(String client, String lookingFor, String location) throws Exception {
        return server.insert("orders", "looking_for_id", new JSONObject().put("client", client).put("looking_for", lookingFor)
                .put("price_range", "100-200").put("quantity", "10 bags").put("location", location).put("contact", "0711")
                .put("status", "SEARCHING").put("timestamp", "2026-12-05 10:00:00"));
    }

    @Test
    public void placeOrderPostsWhatTheBuyerLooksFor() throws Exception {
        signIn("2", "Brian Otieno");
        final PlaceOrder page = start(PlaceOrder.class, new Intent());
        // The empty form is refused with a dialog before anything is sent.
        page.findViewById(R.id.btnMakeOrder).performClick();
        assertEquals("Enter what you are looking for", dialogMessage());

        type(page, R.id.txtLookingForSearch, "Avocados");
        type(page, R.id.txtPriceSearch, "20-30");
        type(page, R.id.txtQuantitySearch, "500 pieces");
        type(page, R.id.txtLocationSearch, "Kisii");
        type(page, R.id.txtContact, "0700000002");
        page.findViewById(R.id.btnMakeOrder).performClick();
        // The form clears after a successful post, so waiting for both the stored order and the
        // emptied field shows that the round trip finished.
        waitFor(() -> !server.table("orders").isEmpty() && text(page.findViewById(android.R.id.content), R.id.txtLookingForSearch).isEmpty());
        JSONObject o = server.table("orders").get(0);
        // The client is 2 from signIn and the status is SEARCHING, neither of them typed on the
        // form.
        assertEquals("Avocados|20-30|500 pieces|Kisii|0700000002|2|SEARCHING", o.getString("looking_for") + "|" + o.getString("price_range")
                + "|" + o.getString("quantity") + "|" + o.getString("location") + "|" + o.getString("contact")
                + "|" + o.getString("client") + "|" + o.getString("status"));
    }

    @Test
    public void customerOrdersListsSearchesAndOpensOrders() throws Exception {
        // No account is signed in, so the order list is expected to load without one.
        order("1", "Maize seed", "Nakuru");
        order("2", "Avocados", "");
        CustomerOrders page = start(CustomerOrders.class, new Intent());
        final ListView list = page.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Avocados, inserted last, is at position 0.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Avocados", text(row, R.id.item));
        // An empty location is shown as Anywhere.
        assertEquals("Anywhere", text(row, R.id.txtLocationList));
        assertEquals("Price Range : 100-200", text(row, R.id.txtPriceList));

        ((SearchView) page.findViewById(R.id.listProductsFilter)).setQuery("maize", true);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // After the search, the remaining row must open Maize seed with its owner's name and
        // contact, not the data of whatever sat at position 0 before.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent opened = started();
        assertEquals(ViewOrder.class.getName(), opened.getComponent().getClassName());
        assertEquals("Maize seed", opened.getStringExtra("looking_for"));
        assertEquals("Amina Wanjiru", opened.getStringExtra("name"));
        assertEquals("0711", opened.getStringExtra("phone"));
        ViewOrder shown = start(ViewOrder.class, opened);
        // Given only that intent, ViewOrder shows the location with a "Location : " prefix.
        assertEquals("Location : Nakuru", text(shown.findViewById(android.R.id.content), R.id.txtLocationlbl));
    }

    /** Filters the list's adapter by the term, and checks that one row is left and shows the text. */
    private static void filtersTo(final ListView list, String term, int id, String shown) throws InterruptedException {
        ((Filterable) list.getAdapter()).getFilter().filter(term);
        // Filtering runs asynchronously, so the helper polls for the single row before reading it.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(shown, text(row(list, 0), id));
    }

    @Test
    public void theOrderProductAndCommentListsFilterTheirRows() throws Exception {
        JSONObject maize = order("1", "Maize seed", "Nakuru");
        order("2", "Avocados", "");
        // An order without a name shows, with no letter on its placeholder.
        order("1", "", "Eldoret");
        CustomerOrders page = start(CustomerOrders.class, new Intent());
        final ListView orders = page.findViewById(R.id.list);
        waitFor(() -> orders.getAdapter() != null && orders.getAdapter().getCount() == 3);
        // The nameless order, inserted last, is at position 0 and is recognised by its place.
        assertEquals("Eldoret", text(row(orders, 0), R.id.txtLocationList));
        filtersTo(orders, "maize", R.id.item, "Maize seed");

        signIn("1", "Amina Wanjiru");
        // Amina, client 1, owns two of the seeded products.
        final ListView products = start(MyProducts.class, new Intent()).findViewById(R.id.lstMyProducts);
        waitFor(() -> products.getAdapter() != null && products.getAdapter().getCount() == 2);
        filtersTo(products, "maize", R.id.txtProductName, "Maize");

        for (String c : new String[]{"Where are you?", "I have certified seed"}) {
            // Both comments point at the maize order through client_order and are written by
            // client 2.
            server.insert("order_comments", "comment_id", new JSONObject().put("client_order", maize.getString("looking_for_id"))
                    .put("client", "2").put("comment", c).put("timestamp", "2026-12-05 11:00:00"));
        }
        final ListView comments = start(ViewOrder.class, orderIntent(maize)).findViewById(R.id.lstComments);
        waitFor(() -> comments.getAdapter() != null && comments.getAdapter().getCount() == 2);
        // "seed" matches only the second comment.
        filtersTo(comments, "seed", R.id.lblCommentReview, "I have certified seed");
    }

    @Test
    public void aSearchReplyThatFailsLeavesTheShownOrdersOpeningThemselves() throws Exception {
        JSONObject maize = order("1", "Maize seed", "Nakuru");
        CustomerOrders page = start(CustomerOrders.class, new Intent());
        final ListView list = page.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Keeps the server's normal get_search handler so that the finally block can restore it
        // even when the wait fails.
        StubServer.Tag search = server.tag("get_search");
        // The replacement reply reports success, but its data holds one empty object that lacks
        // every order field.
        server.on("get_search", r -> StubServer.ok("1 orders").put("data", new JSONArray().put(new JSONObject())));
        try {
            ((SearchView) page.findViewById(R.id.listProductsFilter)).setQuery("beans", true);
            // The bad reply ends in an error dialog.
            awaitDialog();
        } finally {
            server.on("get_search", search);
        }
        // After the failed search the list still opens its old order, so the shown rows and the
        // ids behind them were kept.
        list.performItemClick(row(list, 0), 0, 0);
        assertEquals(maize.getString("looking_for_id"), started().getStringExtra("product_id"));
    }

    /**
     * Builds the extras a list click would pass to ViewOrder; price, quantity and phone match what
     * order() stored, while time is a plain label.
     */
    Intent orderIntent(JSONObject o) throws Exception {
        return new Intent().putExtra("product_id", o.getString("looking_for_id")).putExtra("looking_for", o.getString("looking_for"))
                .putExtra("price", "100-200").putExtra("quantity", "10 bags").putExtra("location", o.getString("location"))
                .putExtra("phone", "0711").putExtra("photo", "").putExtra("name", "Amina Wanjiru").putExtra("time", "today");
    }

    /**
     * Types into the first EditText of the latest dialog and presses its positive button; the cast
     * needs that dialog to be an androidx AlertDialog.
     */
    private void comment(String s) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(s);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void anOrdersCommentsStayWithThatOrder() throws Exception {
        JSONObject maize = order("1", "Maize seed", "Nakuru");
        JSONObject beans = order("1", "Beans", "Nakuru");
        signIn("2", "Brian Otieno");
        final ViewOrder page = start(ViewOrder.class, orderIntent(maize));
        final ListView comments = page.findViewById(R.id.lstComments);
        waitFor(() -> comments.getAdapter() != null);

        page.findViewById(R.id.btnComment).performClick();
        // An empty comment is refused before it is sent.
        comment("");
        assertEquals("Write a comment", awaitDialog());

        page.findViewById(R.id.btnComment).performClick();
        comment("I have 20 bags of certified seed");
        waitFor(() -> comments.getAdapter().getCount() == 1);
        assertEquals("I have 20 bags of certified seed", text(comments.getAdapter().getView(0, null, comments), R.id.lblCommentReview));
        // The order's owner, client 1, gets an ORDER notification whose external_id is the order's
        // id, the link NotificationTest follows to open ViewOrder.
        JSONObject note = server.find("notifications", "client_id", "1");
        assertEquals("ORDER", note.getString("category"));
        assertEquals(maize.getString("looking_for_id"), note.getString("external_id"));

        // A second order of the same client shows none of the first order's comments.
        ViewOrder other = start(ViewOrder.class, orderIntent(beans));
        final ListView none = other.findViewById(R.id.lstComments);
        waitFor(() -> none.getAdapter() != null);
        assertEquals(0, none.getAdapter().getCount());
    }

    @Test
    public void sellStoresAProductThatTheMarketAndMyProductsShow() throws Exception {
        signIn("2", "Brian Otieno");
        Sell page = start(Sell.class, new Intent());
        type(page, R.id.txtProductName, "Honey");
        type(page, R.id.txtPrice, "800");
        type(page, R.id.txtPer, "litre");
        type(page, R.id.txtLocation, "Kisumu");
        type(page, R.id.txtDescription, "Raw forest honey");
        // A fake gallery picture: the content resolver shadow returns these bytes for this Uri.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        byte[] photo = "a photo's bytes".getBytes("UTF-8");
        shadowOf(page.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(photo));
        // The photo tap starts a picker for a result, and the shadow hands back RESULT_OK with the
        // Uri as a gallery would.
        page.findViewById(R.id.imgPhoto).performClick();
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        page.findViewById(R.id.btnSell).performClick();
        waitFor(() -> server.find("products", "product_name", "Honey") != null);
        JSONObject p = server.find("products", "product_name", "Honey");
        assertEquals("800|litre|Kisumu|Raw forest honey|2", p.getString("product_price") + "|" + p.getString("per") + "|"
                + p.getString("address") + "|" + p.getString("description") + "|" + p.getString("client"));
        // The stub server saves uploads under target/stub-files, named by the photo column, and
        // the stored bytes must equal the picked ones.
        assertArrayEquals(photo, Files.readAllBytes(new File("target/stub-files", p.getString("photo")).toPath()));

        Market market = start(Market.class, new Intent());
        final ListView all = market.findViewById(R.id.lstMyProducts);
        // The three seeded products plus Honey, which is listed first.
        waitFor(() -> all.getAdapter() != null && all.getAdapter().getCount() == 4);
        assertEquals("Honey", text(all.getAdapter().getView(0, null, all), R.id.txtProductName));
        MyProducts mine = start(MyProducts.class, new Intent());
        final ListView list = mine.findViewById(R.id.lstMyProducts);
        // Brian, client 2, now has one seeded product and Honey.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("800 per litre", text(list.getAdapter().getView(0, null, list), R.id.txtPrices));
    }

    @Test
    public void myProductsEditsAndDeletesTheUsersOwnProducts() throws Exception {
        signIn("1", "Amina Wanjiru");
        MyProducts page = start(MyProducts.class, new Intent());
        final ListView list = page.findViewById(R.id.lstMyProducts);
        // choose taps laid-out children, so the wait also requires two drawn rows.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2 && list.getChildCount() == 2);
        assertEquals("Maize", text(list.getAdapter().getView(1, null, list), R.id.txtProductName));

        // Row 1 is Maize, and Edit opens Sell for that product.
        choose(list, 1, "Edit");
        Intent edit = started();
        assertEquals(Sell.class.getName(), edit.getComponent().getClassName());
        final Sell sell = start(Sell.class, edit);
        waitFor(() -> text(sell.findViewById(android.R.id.content), R.id.txtProductName).equals("Maize"));
        assertEquals("Unit, e.g. 90kg bag", ((EditText) sell.findViewById(R.id.txtPer)).getHint().toString());
        type(sell, R.id.txtPrice, "3500");
        sell.findViewById(R.id.btnSell).performClick();
        // Sell finishes itself once the update is stored.
        waitFor(sell::isFinishing);
        JSONObject maize = server.find("products", "products_id", "1");
        // Only the price changed, and the unit stays as it was.
        assertEquals("3500 per 90kg bag", maize.getString("product_price") + " per " + maize.getString("per"));

        // Row 0 is product 2, and deleting it removes it from both the server and the list.
        choose(list, 0, "Delete");
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(null, server.find("products", "products_id", "2"));
    }

    @Test
    public void oneUserCannotDeleteAnothersProduct() throws Exception {
        signIn("1", "Amina Wanjiru");
        MyProducts page = start(MyProducts.class, new Intent());
        final ListView list = page.findViewById(R.id.lstMyProducts);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 2);
        // Another account signs in on the phone while the list still shows Amina's products.
        signIn("2", "Brian Otieno");
        // The delete now goes out under client 2's account for a product client 1 owns.
        choose(list, 0, "Delete");
        // The request's progress dialog closes when the reply has come.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        // Product 2 is still on the server, and the list keeps both rows.
        assertNotNull(server.find("products", "products_id", "2"));
        assertEquals(2, list.getAdapter().getCount());
    }
}
