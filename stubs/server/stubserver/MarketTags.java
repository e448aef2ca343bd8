package stubserver;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static stubserver.StubServer.err;
import static stubserver.StubServer.ok;
import static stubserver.StubServer.pick;

/** The stub server's tags for the market: products, their reviews, views and actions, and users' profiles. */
class MarketTags {

    static final String[] LIST_KEYS = {"product_name", "products_id", "photo", "product_price", "per", "timestamp",
            "views", "address", "ratings", "verified"};

    static void register(final StubServer s) {
        s.on("get_market_products", r -> {
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject p : s.table("products")) {
                if (!r.has("search_term") || StubServer.matches(p, r.p("search_term"), "product_name", "address", "description")) {
                    found.add(listed(s, p));
                }
            }
            Collections.reverse(found);
            return ok(found.size() + " products").put("market_products", StubServer.pick(found, LIST_KEYS));
        });
        s.on("add_product", r -> {
            if (r.p("product_name").trim().isEmpty() || r.p("product_price").trim().isEmpty()) {
                return err("A product needs a name and a price");
            }
            if (s.user(r.p("client")) == null) {
                return err("Sign in to sell a product");
            }
            JSONObject p;
            if (r.p("product_id").isEmpty()) {
                p = s.insert("products", "products_id", new JSONObject().put("client", r.p("client"))
                        .put("views", "0").put("photo", "").put("timestamp", StubServer.now()));
            } else {
                p = s.find("products", "products_id", r.p("product_id"));
                if (p == null || !p.optString("client").equals(r.p("client"))) {
                    return err("You can only edit your own products");
                }
            }
            for (String key : new String[]{"product_name", "product_price", "per", "address", "description"}) {
                p.put(key, r.p(key));
            }
            if (!r.file("photo").isEmpty()) {
                p.put("photo", r.file("photo"));
            }
            return ok("Product saved").put("product_id", p.getString("products_id"));
        });
        s.on("get_product", r -> {
            JSONObject p = s.find("products", "products_id", r.p("product_id"));
            if (p == null) {
                return err("This product is no longer on sale");
            }
            JSONObject seller = s.user(p.optString("client"));
            JSONObject reply = ok("Product");
            for (String key : new String[]{"photo", "product_name", "product_price", "per", "views", "description"}) {
                reply.put(key, p.optString(key));
            }
            return reply.put("location", p.optString("address")).put("ratings", ratings(s, p))
                    .put("seller_contact", seller == null ? "" : seller.optString("phone"))
                    .put("seller_name", seller == null ? "" : seller.optString("full_name"))
                    .put("verified", seller == null ? "NO" : seller.optString("verified", "NO"));
        });
        s.on("get_reviews", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject review : s.where("reviews", "product", r.p("product"))) {
                JSONObject by = s.user(review.optString("client"));
                rows.add(pick(review, "comment", "timestamp", "rating")
                        .put("photo", by == null ? "" : by.optString("photo"))
                        .put("client", by == null ? "" : by.optString("full_name"))
                        .put("client_id", review.optString("client")));
            }
            JSONObject p = s.find("products", "products_id", r.p("product"));
            return ok(rows.size() + " reviews").put("data", StubServer.pick(rows, "comment", "timestamp", "rating", "photo", "client", "client_id"))
                    .put("ratings", p == null ? "0" : ratings(s, p));
        });
        s.on("add_review", r -> {
            if (s.find("products", "products_id", r.p("product")) == null) {
                return err("There is no such product to review");
            }
            if (r.p("comment").trim().isEmpty()) {
                return err("Write a comment");
            }
            if (s.user(r.p("client")) == null) {
                return err("Sign in to review a product");
            }
            s.insert("reviews", "review_id", new JSONObject().put("product", r.p("product")).put("client", r.p("client"))
                    .put("comment", r.p("comment")).put("rating", r.p("rating")).put("timestamp", StubServer.now()));
            return ok("Review saved");
        });
        s.on("add_views", r -> {
            JSONObject p = s.find("products", "products_id", r.p("product"));
            if (p == null) {
                return err("There is no such product");
            }
            p.put("views", String.valueOf(Integer.parseInt(p.optString("views", "0")) + 1));
            return ok("Viewed");
        });
        s.on("product_action", r -> {
            s.insert("product_actions", "action_id", pick(new JSONObject(r.params), "product", "client", "action").put("timestamp", StubServer.now()));
            return ok("Noted");
        });
        s.on("get_client", r -> {
            JSONObject u = s.user(r.p("client_id"));
            if (u == null) {
                return err("There is no such user");
            }
            return ok("Profile").put("full_name", u.optString("full_name")).put("photo", u.optString("photo"))
                    .put("county", u.optString("county")).put("farmer", u.optString("farmer"))
                    .put("verified", u.optString("verified", "NO"));
        });
    }

    /** A product as the lists show it: its owner's verified mark and its reviews' mean rating. */
    static JSONObject listed(StubServer s, JSONObject p) throws Exception {
        JSONObject seller = s.user(p.optString("client"));
        return new JSONObject(p.toString()).put("ratings", ratings(s, p))
                .put("verified", seller == null ? "NO" : seller.optString("verified", "NO"));
    }

    /** The mean rating of the product's reviews, with one decimal, "0" when it has none. */
    static String ratings(StubServer s, JSONObject p) {
        double sum = 0;
        int n = 0;
        for (JSONObject review : s.where("reviews", "product", p.optString("products_id"))) {
            try {
                sum += Double.parseDouble(review.optString("rating"));
                n++;
            } catch (NumberFormatException ignored) {
                // a review without a rating does not count
            }
        }
        return n == 0 ? "0" : String.format(Locale.US, "%.1f", sum / n);
    }
}
