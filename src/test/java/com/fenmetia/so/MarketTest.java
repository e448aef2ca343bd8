/*
 * Robolectric tests for the Market list, the MarketFragment grid and the ViewProduct page, run
 * against the stub server's seeded products and checked through the rows their adapters build.
 * Most tests start a screen, poll with waitFor until the adapter holds the expected row count, and
 * then read row texts by view id. The product helper adds rows to the server before or after a
 * screen loads. The openReview, review and tomatoes helpers chain to open a product page and send
 * a review through its popup, with or without a prior signIn.
 */
package com.fenmetia.so;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.SearchView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MarketTest extends AppTest {

    @Test
    public void marketListsSearchesAndOpensProducts() throws Exception {
        // Market starts with an empty intent, so no extras reach it, and the seeded server holds
        // three products.
        Market market = start(Market.class, new Intent());
        final ListView list = market.findViewById(R.id.lstMyProducts);
        // The list fills only after the server's reply, so the test polls until the adapter exists
        // and holds all three seeded products.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // The row is built straight from the adapter, not from laid-out children, so it exists
        // even if the list has not drawn it yet.
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("Maize", text(row, R.id.txtProductName));
        // The market row joins price and unit with " @ ", while MyProducts in OrdersTest expects
        // "800 per litre", so the two adapters format prices differently.
        assertEquals("3200 @ 90kg bag", text(row, R.id.txtPrices));
        assertEquals("12 views", text(row, R.id.txtViews));
        assertEquals("Nakuru", text(row, R.id.txtLocation));

        // A search matches the name, the place or the description, in any case.
        ((SearchView) market.findViewById(R.id.txtSearchMarket)).setQuery("kisumu", true);
        // Only Tomatoes carries Kisumu, so the submitted query leaves a single row, now at
        // position 0.
        waitFor(() -> list.getAdapter().getCount() == 1);
        row = list.getAdapter().getView(0, null, list);
        assertEquals("Tomatoes", text(row, R.id.txtProductName));

        // The click must open the product the filtered row shows: the intent carries Tomatoes' id
        // 3 as a string, not the row position 0.
        list.performItemClick(row, 0, 0);
        Intent opened = started();
        assertEquals(ViewProduct.class.getName(), opened.getComponent().getClassName());
        assertEquals("3", opened.getStringExtra("product_id"));
    }

    @Test
    public void marketFragmentShowsTheProductsInItsGridAndAPullFetchesThemAgain() throws Exception {
        // The fragment sits in a bare AppCompatActivity and is added with commitNow, so its view
        // exists on the next line without a pending transaction.
        AppCompatActivity host = start(AppCompatActivity.class, new Intent());
        MarketFragment fragment = new MarketFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        final GridView grid = fragment.getView().findViewById(R.id.gridMarket);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        // Dairy cow sits at position 1 of the three seeded products.
        assertEquals("Dairy cow", text(grid.getAdapter().getView(1, null, grid), R.id.txtProductName));

        // This product is added after the grid loaded, so the grid keeps three rows until the pull
        // below asks the server again.
        product("Honey", "Kisumu");
        pull(fragment.getView().findViewById(R.id.swiperefresh));
        // Four rows show that the pull fetched the list anew instead of reusing the first reply.
        waitFor(() -> grid.getAdapter().getCount() == 4);
    }

    /**
     * Inserts a product owned by client 1, keyed by products_id, with every field a string and
     * empty description and photo, so the screens must cope with blank values.
     */
    private void product(String name, String address) throws Exception {
        server.insert("products", "products_id", new JSONObject().put("client", "1").put("product_name", name).put("product_price", "50")
                .put("per", "kg").put("address", address).put("description", "").put("photo", "").put("views", "0")
                .put("timestamp", "2026-12-04 08:00:00"));
    }

    @Test
    public void theMarketListFiltersItsProductsAndShowsOneWithoutAName() throws Exception {
        // This product is inserted before the screen starts and has an empty name, so the first
        // load already holds four products.
        product("", "Thika");
        Market market = start(Market.class, new Intent());
        final ListView list = market.findViewById(R.id.lstMyProducts);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        // Row 0 is the new nameless product, recognised by its Thika address since there is no
        // name to compare.
        assertEquals("Thika", text(row(list, 0), R.id.txtLocation));
        final MarketProductsAdapter adapter = (MarketProductsAdapter) list.getAdapter();
        // The filter runs through the adapter's own Filter instead of the SearchView, so the
        // adapter's matching is tested on its own.
        adapter.getFilter().filter("maize");
        waitFor(() -> adapter.getCount() == 1);
        assertEquals("Maize", text(row(list, 0), R.id.txtProductName));
    }

    /**
     * The comment button opens a PopupWindow that Robolectric records on the application shadow,
     * and the newest one is the review form.
     */
    private PopupWindow openReview(ViewProduct page) {
        page.findViewById(R.id.btnComment).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void viewProductShowsTheProductAndTakesReviews() throws Exception {
        signIn("2", "Brian Otieno");
        final ViewProduct page = start(ViewProduct.class, new Intent().putExtra("product_id", "1"));
        // Product 1 loads asynchronously, so the test waits for its name before reading the other
        // fields.
        waitFor(() -> text(page.getWindow().getDecorView(), R.id.txtProductName).equals("Maize"));
        // The market list showed 12 views for Maize, so the page is expected to count this opening
        // as one more.
        assertEquals("13 views", text(page.getWindow().getDecorView(), R.id.txtViews));
        // The seller field carries a "Seller : " prefix, which is stripped so only the name is
        // compared.
        assertEquals("Amina Wanjiru", text(page.getWindow().getDecorView(), R.id.txtSellerName).replace("Seller : ", ""));

        // An empty comment is refused on the screen and nothing is sent.
        View popup = openReview(page).getContentView();
        // btnCloseCaseNow is the popup's submit button, pressed here with neither rating nor text
        // set.
        popup.findViewById(R.id.btnCloseCaseNow).performClick();
        assertEquals("Enter a comment or review", dialogMessage());
        // The refusal comes before any request, so the server's reviews table stays empty.
        assertTrue(server.table("reviews").isEmpty());

        ((RatingBar) popup.findViewById(R.id.rtRatingNow)).setRating(3.5f);
        ((EditText) popup.findViewById(R.id.txtReview)).setText("Good dry maize");
        // The same popup is submitted again, now with a 3.5 rating and a comment.
        popup.findViewById(R.id.btnCloseCaseNow).performClick();
        final ListView reviews = page.findViewById(R.id.lstReviews);
        waitFor(() -> reviews.getAdapter() != null && reviews.getAdapter().getCount() == 1);
        View row = reviews.getAdapter().getView(0, null, reviews);
        assertEquals("Good dry maize", text(row, R.id.lblCommentReview));
        assertEquals("Brian Otieno", text(row, R.id.lblName));
        // Ratings are floats, so the comparison allows a difference of 0.01.
        assertEquals(3.5f, ((RatingBar) row.findViewById(R.id.rtRating)).getRating(), 0.01);

        // The reviewer's row opens that user's profile.
        started();
        reviews.performItemClick(row, 0, 0);
        Intent profile = started();
        assertEquals(ClientProfile.class.getName(), profile.getComponent().getClassName());
        // The profile starts with exactly the intent the row built, so its extras must be enough
        // to load user 2.
        final ClientProfile shown = start(ClientProfile.class, profile);
        waitFor(() -> text(shown.getWindow().getDecorView(), R.id.lblName).equals("Brian Otieno"));
        assertEquals("Client", text(shown.getWindow().getDecorView(), R.id.lblType));
        assertEquals("Kisumu", text(shown.getWindow().getDecorView(), R.id.lblCounty));
    }

    /** Sends a review from the product's popup and gives the dialog that the reply shows. */
    private String review(ViewProduct page, String comment) throws InterruptedException {
        View popup = openReview(page).getContentView();
        ((EditText) popup.findViewById(R.id.txtReview)).setText(comment);
        // clickForDialog returns the text of the dialog that the reply raises; no rating is set in
        // this helper.
        return clickForDialog(popup.findViewById(R.id.btnCloseCaseNow));
    }

    /**
     * Opens product 3, Tomatoes, and waits until its name shows, so callers act on a loaded page.
     */
    private ViewProduct tomatoes() throws InterruptedException {
        final ViewProduct page = start(ViewProduct.class, new Intent().putExtra("product_id", "3"));
        waitFor(() -> text(page.getWindow().getDecorView(), R.id.txtProductName).equals("Tomatoes"));
        return page;
    }

    @Test
    public void aReviewWithoutAnAccountOrOfAProductThatWasTakenDownIsRefused() throws Exception {
        // No account is signed in at this point, so the review is refused with this message.
        assertEquals("Sign in to review a product", review(tomatoes(), "Still there?"));

        signIn("2", "Brian Otieno");
        ViewProduct page = tomatoes();
        // The product is removed from the server after the page loaded, so the page still shows it
        // while the server no longer has it.
        server.table("products").remove(server.find("products", "products_id", "3"));
        assertEquals("There is no such product to review", review(page, "Still there?"));
        // Neither attempt stored a review.
        assertTrue(server.table("reviews").isEmpty());
    }
}
