package stubserver;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static stubserver.StubServer.err;
import static stubserver.StubServer.ok;
import static stubserver.StubServer.pick;

/**
 * The stub server's tags for orders and my products: "looking for" orders (table orders, id key
 * looking_for_id) with their comments (table order_comments), and the signed-in user's own products.
 */
class OrderTags {

    static final String[] ORDER_KEYS = {"looking_for", "photo", "price", "quantity", "location", "contact",
            "looking_for_id", "time", "name"};
    static final String[] MY_PRODUCT_KEYS = {"product_name", "products_id", "photo", "product_price", "per",
            "timestamp", "views"};

    static void register(final StubServer s) {
        s.on("add_searching", r -> {
            if (s.user(r.p("client")) == null) {
                return err("Sign in to post what you are looking for");
            }
            if (r.p("looking_for").trim().isEmpty()) {
                return err("Enter what you are looking for");
            }
            s.insert("orders", "looking_for_id", pick(new JSONObject(r.params), "looking_for", "price_range", "quantity",
                    "location", "status", "longitude", "latitude", "contact", "client").put("timestamp", StubServer.now()));
            return ok("Your order has been posted. Sellers will reach you.");
        });
        s.on("get_search", r -> {
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject o : s.table("orders")) {
                if (!r.has("search") || StubServer.matches(o, r.p("search"), "looking_for", "location", "quantity")) {
                    JSONObject poster = s.user(o.optString("client"));
                    found.add(new JSONObject(o.toString()).put("price", o.optString("price_range"))
                            .put("time", o.optString("timestamp"))
                            .put("photo", poster == null ? "" : poster.optString("photo"))
                            .put("name", poster == null ? "?" : poster.optString("full_name")));
                }
            }
            Collections.reverse(found);
            return ok(found.size() + " orders").put("data", pick(found, ORDER_KEYS));
        });
        s.on("get_order_comments", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject c : s.where("order_comments", "client_order", r.p("product"))) {
                JSONObject by = s.user(c.optString("client"));
                rows.add(pick(c, "comment", "timestamp")
                        .put("photo", by == null ? "" : by.optString("photo"))
                        .put("client", by == null ? "?" : by.optString("full_name")));
            }
            return ok(rows.size() + " comments").put("data", pick(rows, "comment", "timestamp", "photo", "client"));
        });
        s.on("add_order_comment", r -> {
            JSONObject order = s.find("orders", "looking_for_id", r.p("client_order"));
            if (order == null) {
                return err("This order is no longer open");
            }
            JSONObject by = s.user(r.p("client"));
            if (by == null) {
                return err("Sign in to comment");
            }
            if (r.p("comment").trim().isEmpty()) {
                return err("Write a comment");
            }
            s.insert("order_comments", "comment_id", pick(new JSONObject(r.params), "client_order", "client", "comment")
                    .put("timestamp", StubServer.now()));
            if (!order.optString("client").equals(r.p("client"))) {
                s.notify(order.optString("client"), "ORDER", by.optString("full_name") + " commented on your order",
                        r.p("comment"), order.getString("looking_for_id"));
            }
            return ok("Comment sent");
        });
        s.on("get_my_products", r -> {
            List<JSONObject> mine = new ArrayList<>(s.where("products", "client", r.p("client_id")));
            Collections.reverse(mine);
            return ok(mine.size() + " products").put("my_products", pick(mine, MY_PRODUCT_KEYS));
        });
        s.on("remove_my_product", r -> {
            JSONObject p = s.find("products", "products_id", r.p("product"));
            if (p == null || !p.optString("client").equals(r.p("client"))) {
                return err("You can only remove your own products");
            }
            s.table("products").remove(p);
            return ok("Product removed");
        });
    }
}
