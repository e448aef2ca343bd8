package stubserver;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static stubserver.StubServer.err;
import static stubserver.StubServer.ok;
import static stubserver.StubServer.pick;

/**
 * The stub server's tags for library, feed posts and community. Books (table kbs) belong to a category
 * (kb_categories) by its id; a book priced above 0 is read only once bought (book_purchases), paid from the
 * key balance on the user's row. Feed posts are in feeds, with their comments and views.
 */
class LibraryTags {

    static final String[] BOOK_KEYS = {"product_name", "photo", "product_price", "category", "location", "product_id", "time"};
    static final String[] USER_KEYS = {"full_name", "clients_id", "photo", "farmer", "county", "timestamp", "lon", "lat", "gender", "verified"};

    static void register(final StubServer s) {
        // ---- the library ----
        s.on("get_kb_categories", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject c : s.table("kb_categories")) {
                rows.add(pick(c, "name", "photo", "description", "id")
                        .put("ebooks", String.valueOf(s.where("kbs", "category", c.optString("id")).size())));
            }
            return ok(rows.size() + " categories").put("data", StubServer.pick(rows, "name", "photo", "description", "id", "ebooks"));
        });
        s.on("get_kb", r -> {
            // Books sends the category's name as cat_id; a search goes over every category.
            JSONObject cat = s.find("kb_categories", "name", r.p("cat_id"));
            if (cat == null) {
                cat = s.find("kb_categories", "id", r.p("cat_id"));
            }
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject b : s.table("kbs")) {
                JSONObject listed = listed(s, b);
                if (r.has("search") ? StubServer.matches(listed, r.p("search"), "product_name", "category", "location")
                        : cat != null && b.optString("category").equals(cat.optString("id"))) {
                    rows.add(listed);
                }
            }
            return ok(rows.size() + " books").put("data", StubServer.pick(rows, BOOK_KEYS));
        });
        s.on("get_kbs", r -> {
            JSONObject b = s.find("kbs", "product_id", r.p("product_id"));
            if (b == null) {
                return err("There is no such book");
            }
            if (!readable(s, b, r.p("client"))) {
                return new JSONObject().put("status", "PURCHASE").put("message", "Not bought yet")
                        .put("prompt", "Buy \"" + b.optString("product_name") + "\" for KES " + b.optString("product_price")
                                + "? It is paid from your balance of KES " + balance(s.user(r.p("client"))) + ".");
            }
            return ok("Book").put("product_name", b.optString("product_name")).put("body", b.optString("body"));
        });
        s.on("buy_book", r -> {
            JSONObject b = s.find("kbs", "product_id", r.p("product"));
            JSONObject u = s.user(r.p("client"));
            if (b == null) {
                return err("There is no such book");
            }
            if (u == null) {
                return err("Sign in to buy a book");
            }
            if (readable(s, b, r.p("client"))) {
                return ok("The book is already yours");
            }
            BigDecimal price = new BigDecimal(b.optString("product_price", "0"));
            BigDecimal left = balance(u).subtract(price);
            if (left.signum() < 0) {
                return err("Your balance of KES " + balance(u) + " is less than the book's price of KES " + price
                        + ". Top up to buy it.");
            }
            u.put("balance", left.toPlainString());
            s.insert("book_purchases", "purchase_id", new JSONObject().put("client", r.p("client"))
                    .put("book", r.p("product")).put("amount", price.toPlainString()).put("timestamp", StubServer.now()));
            return ok("You bought " + b.optString("product_name") + ". Your balance is KES " + left.toPlainString() + ".");
        });
        s.on("add_kb_view", r -> {
            if (s.find("kbs", "product_id", r.p("article")) == null) {
                return err("There is no such book");
            }
            s.insert("kb_views", "kb_view_id", pick(new JSONObject(r.params), "article", "client").put("timestamp", StubServer.now()));
            return ok("Viewed");
        });
        s.on("add_library", r -> {
            JSONObject b = s.find("kbs", "product_id", r.p("product_id"));
            if (b == null || !readable(s, b, r.p("client"))) {
                return err("The book is not yours yet");
            }
            if (inLibrary(s, r.p("client"), r.p("product_id")) != null) {
                return err("The book is already in your library");
            }
            s.insert("my_library", "library_id", new JSONObject().put("client", r.p("client"))
                    .put("book", r.p("product_id")).put("timestamp", StubServer.now()));
            return ok(b.optString("product_name") + " is now in your library");
        });
        s.on("get_kb_library", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject entry : s.where("my_library", "client", r.p("client"))) {
                JSONObject b = s.find("kbs", "product_id", entry.optString("book"));
                if (b != null && (!r.has("search") || StubServer.matches(listed(s, b), r.p("search"), "product_name", "category", "location"))) {
                    rows.add(listed(s, b));
                }
            }
            return ok(rows.size() + " books").put("data", StubServer.pick(rows, BOOK_KEYS));
        });
        s.on("remove_my_library", r -> {
            JSONObject entry = inLibrary(s, r.p("client"), r.p("book"));
            if (entry == null) {
                return err("The book is not in your library");
            }
            s.table("my_library").remove(entry);
            return ok("Removed");
        });
        s.on("book_feedback", r -> {
            if (s.find("kbs", "product_id", r.p("book")) == null) {
                return err("There is no such book");
            }
            if (r.p("feedback").trim().isEmpty()) {
                return err("Write your feedback");
            }
            s.insert("book_feedback", "feedback_id", pick(new JSONObject(r.params), "client", "book", "feedback", "branch")
                    .put("timestamp", StubServer.now()));
            return ok("Feedback received");
        });

        // ---- feed posts ----
        s.on("add_status", r -> {
            if (s.user(r.p("posted_user_id")) == null) {
                return err("Sign in to post");
            }
            if (r.p("body").trim().isEmpty()) {
                return err("Write something to post");
            }
            JSONObject post = pick(new JSONObject(r.params), "body", "country", "feed_type", "user_type", "medium", "status",
                    "branch", "posted_user_id").put("external_id", "").put("feed_photo", "").put("timestamp", StubServer.now());
            // The post's photo comes as the request's file, whatever its param is named.
            for (String path : r.files.values()) {
                post.put("feed_photo", path);
            }
            s.insert("feeds", "feed_id", post);
            return ok("Posted");
        });
        s.on("get_feeds", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject f : s.where("feeds", "status", "ACTIVE")) {
                JSONObject by = s.user(f.optString("posted_user_id"));
                rows.add(poster(pick(f, "timestamp", "feed_type", "external_id", "feed_id"), by, f.optString("posted_user_id"))
                        .put("comment", f.optString("body"))
                        // The app shows the post's photo from a full address.
                        .put("feed_photo", f.optString("feed_photo").isEmpty() ? "" : r.address + f.optString("feed_photo"))
                        .put("verified", by == null ? "NO" : by.optString("verified", "NO"))
                        .put("status_update", by == null ? "" : by.optString("status_update"))
                        .put("views", String.valueOf(s.where("feed_views", "feed_id", f.optString("feed_id")).size()))
                        .put("likes", String.valueOf(s.where("feed_likes", "feed_id", f.optString("feed_id")).size()))
                        .put("comments", String.valueOf(s.where("feed_comments", "feed_id", f.optString("feed_id")).size())));
            }
            Collections.reverse(rows);
            return ok(rows.size() + " posts").put("data", StubServer.pick(rows, "comment", "timestamp", "photo", "client", "client_id",
                    "views", "likes", "comments", "feed_photo", "verified", "status_update", "feed_type", "external_id", "feed_id"));
        });
        s.on("get_feed", r -> {
            JSONObject f = s.find("feeds", "feed_id", r.p("feed_id"));
            if (f == null) {
                return err("This post is no longer there");
            }
            List<JSONObject> comments = new ArrayList<>();
            for (JSONObject c : s.where("feed_comments", "feed_id", r.p("feed_id"))) {
                comments.add(poster(pick(c, "comment", "timestamp"), s.user(c.optString("client")), c.optString("client")));
            }
            JSONObject by = s.user(f.optString("posted_user_id"));
            return ok("Post").put("status_update", f.optString("body")).put("timestamp", f.optString("timestamp"))
                    .put("client", by == null ? "" : by.optString("full_name")).put("photo", by == null ? "" : by.optString("photo"))
                    .put("feed_comments", StubServer.pick(comments, "comment", "timestamp", "photo", "client", "client_id"));
        });
        s.on("add_feed_views", r -> {
            if (s.find("feeds", "feed_id", r.p("feed_id")) == null) {
                return err("This post is no longer there");
            }
            s.insert("feed_views", "feed_view_id", pick(new JSONObject(r.params), "feed_id", "client", "medium").put("timestamp", StubServer.now()));
            return ok("Viewed");
        });
        s.on("add_feed_comment", r -> {
            if (s.find("feeds", "feed_id", r.p("feed_id")) == null) {
                return err("This post is no longer there");
            }
            if (s.user(r.p("client")) == null) {
                return err("Sign in to comment");
            }
            if (r.p("comment").trim().isEmpty()) {
                return err("Write a comment");
            }
            s.insert("feed_comments", "feed_comment_id", pick(new JSONObject(r.params), "feed_id", "client", "comment", "medium")
                    .put("timestamp", StubServer.now()));
            return ok("Comment saved");
        });

        // ---- the community ----
        s.on("get_users", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject u : s.table("clients")) {
                boolean shown = r.has("search_term") ? StubServer.matches(u, r.p("search_term"), "full_name", "county")
                        : !u.optString("clients_id").equals(r.p("client_id"));
                if (shown) {
                    rows.add(new JSONObject(u.toString()).put("verified", u.optString("verified", "NO")).put("farmer", u.optString("farmer", "NO"))
                            .put("timestamp", lastSeen(u)));
                }
            }
            return ok(rows.size() + " users").put("clients", StubServer.pick(rows, USER_KEYS));
        });
    }

    /** "Online" for a user seen (registered, or pinging from an app) in the last five minutes, else the time last seen. */
    static String lastSeen(JSONObject u) {
        String seen = u.optString("timestamp");
        try {
            return System.currentTimeMillis() - StubServer.timeFormat().parse(seen).getTime() < 5 * 60 * 1000 ? "Online" : seen;
        } catch (ParseException e) {
            return seen;
        }
    }

    /** The book as the lists show it: its category by name. */
    static JSONObject listed(StubServer s, JSONObject b) throws Exception {
        JSONObject cat = s.find("kb_categories", "id", b.optString("category"));
        return new JSONObject(b.toString()).put("category", cat == null ? "" : cat.optString("name"));
    }

    /** Whether the user may read the book: it is free, or the user bought it. */
    static boolean readable(StubServer s, JSONObject b, String client) {
        if (new BigDecimal(b.optString("product_price", "0")).signum() <= 0) {
            return true;
        }
        for (JSONObject p : s.where("book_purchases", "client", client)) {
            if (p.optString("book").equals(b.optString("product_id"))) {
                return true;
            }
        }
        return false;
    }

    static BigDecimal balance(JSONObject user) {
        return user == null ? BigDecimal.ZERO : new BigDecimal(user.optString("balance", "0"));
    }

    static JSONObject inLibrary(StubServer s, String client, String book) {
        for (JSONObject entry : s.where("my_library", "client", client)) {
            if (entry.optString("book").equals(book)) {
                return entry;
            }
        }
        return null;
    }

    /** The row with the name, photo and id of the user who wrote it. */
    static JSONObject poster(JSONObject row, JSONObject by, String clientId) throws Exception {
        return row.put("client", by == null ? "" : by.optString("full_name")).put("photo", by == null ? "" : by.optString("photo"))
                .put("client_id", clientId);
    }
}
