/*
 * Registers the consultation handlers on the StubServer. A ticket's consultant field stays empty
 * until take_case fills it, which is how get_open_tickets finds untaken tickets, and a CLOSED
 * status stops further chat. The static helpers after register are shared by the handlers: refused
 * and consultant gate access, due sums unpaid bills for get_ticket and pay_ticket_bill, and unread
 * and listed build the counts and lists the app reads.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static stubserver.StubServer.err;
import static stubserver.StubServer.now;
import static stubserver.StubServer.ok;
import static stubserver.StubServer.pick;

/**
 * The stub server's tags for consultations, chat and notifications. A client opens a ticket
 * (table tickets); a consultant (a user whose row has consultant "YES") takes it, chats on it (table
 * ticket_chats), bills it (table ticket_bills, paid from the client's balance) and closes it. The other
 * party of each step gets a notification; a user's notifications are read by the user's id.
 */
class ConsultationTags {

    static final String[] TICKET_KEYS = {"title", "tickets_id", "seen", "description", "timestamp", "status_", "open"};

    static void register(final StubServer s) {
        s.data("ticket_categories", r -> {
            JSONArray out = new JSONArray();
            for (JSONObject c : s.table("ticket_categories")) {
                out.put(new JSONObject().put("category_name", c.optString("category_name")).put("name", c.optString("category_name")));
            }
            return new JSONObject().put("ticket_categories", out);
        });
        s.on("add_ticket", r -> {
            if (s.user(r.p("client")) == null) {
                return err("Sign in to ask a consultant");
            }
            if (r.p("title").trim().isEmpty()) {
                return err("Give your consultation a title");
            }
            JSONObject t = s.insert("tickets", "tickets_id", pick(new JSONObject(r.params), "client", "title", "description", "category")
                    .put("seen", "NO").put("status", "PENDING").put("consultant", "").put("timestamp", now()));
            for (JSONObject u : s.where("clients", "consultant", "YES")) {
                s.notify(u.getString("clients_id"), "CONSULTATION_CONSULTANT", "New consultation", t.getString("title"), t.getString("tickets_id"));
            }
            return ok("Ticket created").put("tickets_id", t.getString("tickets_id"));
        });
        s.on("get_my_tickets", r -> ok("My tickets").put("data", listed(s, s.where("tickets", "client", r.p("client")), r.p("client"))));
        s.on("get_open_tickets", r -> {
            if (!consultant(s, r.p("client"))) {
                return err("Only consultants see open consultations");
            }
            List<JSONObject> open = new ArrayList<>();
            for (JSONObject t : s.where("tickets", "consultant", "")) {
                if (!t.optString("status").equals("CLOSED")) {
                    open.add(t);
                }
            }
            return ok("Open tickets").put("data", listed(s, open, r.p("client")));
        });
        s.on("get_my_tickets_consultant", r -> {
            if (!consultant(s, r.p("client"))) {
                return err("Only consultants have cases");
            }
            return ok("My cases").put("data", listed(s, s.where("tickets", "consultant", r.p("client")), r.p("client")));
        });
        s.on("take_case", r -> {
            JSONObject t = s.find("tickets", "tickets_id", r.p("ticket"));
            if (!consultant(s, r.p("client"))) {
                return err("Only consultants take cases");
            }
            if (t == null) {
                return err("There is no such consultation");
            }
            if (!t.optString("consultant").isEmpty()) {
                return err("This case has already been taken");
            }
            t.put("consultant", r.p("client")).put("status", "OPEN");
            s.notify(t.getString("client"), "CONSULTATION", "Your consultation has a consultant",
                    name(s, r.p("client")) + " has taken \"" + t.optString("title") + "\"", t.getString("tickets_id"));
            return ok("Case taken");
        });
        s.on("get_ticket", r -> {
            JSONObject t = s.find("tickets", "tickets_id", r.p("ticket"));
            String refused = refused(s, t, r.p("client"));
            if (refused != null) {
                return err(refused);
            }
            if (consultant(s, r.p("client"))) {
                t.put("seen", "YES");
            }
            BigDecimal due = due(s, t);
            JSONObject row = pick(t, "title", "description", "timestamp").put("status_", t.optString("status"))
                    .put("client_name", name(s, t.optString("client"))).put("consultant", name(s, t.optString("consultant")))
                    .put("consultant_id", t.optString("consultant"))
                    .put("pending_bill", due.signum() > 0 ? "YES" : "NO").put("amount_due", ksh(due));
            return ok("Ticket").put("data", new JSONArray().put(row));
        });
        s.on("get_ticket_chats", r -> {
            JSONObject t = s.find("tickets", "tickets_id", r.p("ticket"));
            String refused = refused(s, t, r.p("client"));
            if (refused != null) {
                return err(refused);
            }
            JSONArray out = new JSONArray();
            for (JSONObject c : s.where("ticket_chats", "ticket", r.p("ticket"))) {
                JSONObject sender = s.user(c.optString("sender"));
                out.put(pick(c, "text", "timestamp", "file", "file_name", "seen")
                        .put("photo", sender == null ? "" : sender.optString("photo"))
                        .put("client", c.optString("from_consultant")).put("client_id", c.optString("sender")));
                if (!c.optString("sender").equals(r.p("client"))) {
                    c.put("seen", "YES");
                }
            }
            return ok(out.length() + " messages").put("data", out);
        });
        s.on("add_ticket_chat", r -> {
            JSONObject t = s.find("tickets", "tickets_id", r.p("ticket_id"));
            String sender = r.p("client");
            if (t == null) {
                return err("There is no such consultation");
            }
            boolean fromConsultant = sender.equals(t.optString("consultant"));
            if (!fromConsultant && !sender.equals(t.optString("client"))) {
                return err("Only the client and the consultant on the case can chat on it");
            }
            if (t.optString("status").equals("CLOSED")) {
                return err("This consultation is closed");
            }
            if (r.p("text").trim().isEmpty() && r.file("chat_file").isEmpty()) {
                return err("Write a message or attach a file");
            }
            String file = r.file("chat_file");
            String fileName = !file.isEmpty() && r.p("file_name").isEmpty() ? file.substring(file.lastIndexOf('/') + 1) : r.p("file_name");
            chat(s, t, sender, fromConsultant, r.p("text"), file, file.isEmpty() ? "" : fileName);
            String to = fromConsultant ? t.optString("client") : t.optString("consultant");
            if (!to.isEmpty()) {
                s.notify(to, "CHAT", "Message from " + name(s, sender), r.p("text").isEmpty() ? fileName : r.p("text"), t.getString("tickets_id"));
            }
            return ok("Sent");
        });
        s.on("bill_ticket", r -> {
            JSONObject t = s.find("tickets", "tickets_id", r.p("ticket_id"));
            if (t == null) {
                return err("There is no such consultation");
            }
            if (!r.p("consultant").equals(t.optString("consultant"))) {
                return err("Only the consultant on the case can bill it");
            }
            BigDecimal amount;
            try {
                amount = new BigDecimal(r.p("amount_due").trim());
            } catch (NumberFormatException e) {
                amount = BigDecimal.ZERO;
            }
            if (amount.signum() <= 0) {
                return err("Enter the amount as a number above zero");
            }
            s.insert("ticket_bills", "ticket_bills_id", new JSONObject().put("ticket", t.getString("tickets_id"))
                    .put("consultant", r.p("consultant")).put("amount_due", amount.toPlainString())
                    .put("remarks", r.p("remarks")).put("paid", "NO").put("timestamp", now()));
            String text = "Bill: " + ksh(amount) + (r.p("remarks").trim().isEmpty() ? "" : " - " + r.p("remarks").trim());
            chat(s, t, r.p("consultant"), true, text, "", "");
            s.notify(t.getString("client"), "CONSULTATION", "A bill on \"" + t.optString("title") + "\"", text, t.getString("tickets_id"));
            return ok("Bill sent");
        });
        s.on("pay_ticket_bill", r -> {
            JSONObject t = s.find("tickets", "tickets_id", r.p("ticket_id"));
            if (t == null) {
                return err("There is no such consultation");
            }
            if (!r.p("client").equals(t.optString("client"))) {
                return err("Only the client of this consultation pays its bill");
            }
            BigDecimal due = due(s, t);
            if (due.signum() <= 0) {
                return err("There is no bill to pay on this consultation");
            }
            JSONObject u = s.user(r.p("client"));
            BigDecimal balance = new BigDecimal(u.optString("balance", "0").isEmpty() ? "0" : u.optString("balance", "0"));
            if (balance.compareTo(due) < 0) {
                return err("Your balance of " + ksh(balance) + " is not enough to pay " + ksh(due));
            }
            u.put("balance", balance.subtract(due).toPlainString());
            for (JSONObject b : s.where("ticket_bills", "ticket", t.getString("tickets_id"))) {
                b.put("paid", "YES");
            }
            return ok("Paid " + ksh(due));
        });
        s.on("close_ticket", r -> {
            JSONObject t = s.find("tickets", "tickets_id", r.p("ticket_id"));
            if (t == null) {
                return err("There is no such consultation");
            }
            if (!r.p("consultant").equals(t.optString("consultant"))) {
                return err("Only the consultant on the case can close it");
            }
            if (r.p("remarks").trim().isEmpty()) {
                return err("Give a remark to close the case");
            }
            t.put("status", "CLOSED").put("remarks", r.p("remarks"));
            s.notify(t.getString("client"), "CONSULTATION", "Consultation closed: \"" + t.optString("title") + "\"", r.p("remarks"), t.getString("tickets_id"));
            return ok("Ticket closed");
        });
        s.on("get_my_chats", r -> {
            String me = r.p("client");
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject t : s.table("tickets")) {
                boolean mine = me.equals(t.optString("client"));
                if (!mine && !me.equals(t.optString("consultant"))) {
                    continue;
                }
                JSONObject other = s.user(mine ? t.optString("consultant") : t.optString("client"));
                List<JSONObject> chats = s.where("ticket_chats", "ticket", t.getString("tickets_id"));
                JSONObject last = chats.isEmpty() ? null : chats.get(chats.size() - 1);
                rows.add(new JSONObject().put("conversation_id", t.getString("tickets_id"))
                        .put("title", other == null ? "" : other.optString("full_name"))
                        .put("photo", other == null ? "" : other.optString("photo"))
                        .put("description", last == null || last.optString("text").isEmpty() ? t.optString("title") : last.optString("text"))
                        .put("timestamp", last == null ? t.optString("timestamp") : last.optString("timestamp"))
                        .put("status_", t.optString("status")).put("seen", t.optString("seen")).put("open", unread(s, t, me)));
            }
            Collections.sort(rows, (a, b) -> b.optString("timestamp").compareTo(a.optString("timestamp")));
            return ok(rows.size() + " conversations").put("data", pick(rows, "title", "conversation_id", "photo", "description",
                    "timestamp", "status_", "seen", "open"));
        });
        s.on("get_notifications", r -> {
            JSONObject u = s.user(r.p("client_id"));
            if (u == null) {
                return err("Sign in to see your notifications");
            }
            List<JSONObject> mine = s.where("notifications", "client_id", u.getString("clients_id"));
            Collections.reverse(mine);
            return ok(mine.size() + " notifications").put("notifications",
                    pick(mine, "header", "mobile_nots_id", "body", "category", "external_id"));
        });
        s.on("get_nots", r -> {
            JSONObject u = s.user(r.p("client_id"));
            if (u == null) {
                return err("No such user");
            }
            long last = r.p("lastid").matches("\\d+") ? Long.parseLong(r.p("lastid")) : 0;
            JSONObject newest = null;
            int count = 0;
            for (JSONObject n : s.where("notifications", "client_id", u.getString("clients_id"))) {
                if (Long.parseLong(n.getString("mobile_nots_id")) > last) {
                    count++;
                    if (newest == null || Long.parseLong(n.getString("mobile_nots_id")) > Long.parseLong(newest.getString("mobile_nots_id"))) {
                        newest = n;
                    }
                }
            }
            JSONObject reply = ok(count + " new").put("counts", String.valueOf(count));
            if (newest == null) {
                return reply;
            }
            for (String key : new String[]{"mobile_nots_id", "category", "header", "body", "external_id"}) {
                reply.put(key, newest.optString(key));
            }
            if (newest.optString("category").equals("ORDER")) {
                // ViewOrder shows the order from the notification's extras, as CustomerOrders passes them.
                JSONObject o = s.find("orders", "looking_for_id", newest.optString("external_id"));
                o = o == null ? new JSONObject() : o;
                JSONObject poster = s.user(o.optString("client"));
                reply.put("looking_for", o.optString("looking_for")).put("quantity", o.optString("quantity"))
                        .put("location", o.optString("location")).put("price", o.optString("price_range"))
                        .put("phone", o.optString("contact")).put("time", o.optString("timestamp"))
                        .put("name", poster == null ? "?" : poster.optString("full_name"))
                        .put("photo", poster == null ? "" : poster.optString("photo"));
            }
            return reply;
        });
    }

    /** Why the user may not see the ticket, or null: its client and every consultant may. */
    static String refused(StubServer s, JSONObject t, String user) {
        if (t == null) {
            return "There is no such consultation";
        }
        return user.equals(t.optString("client")) || consultant(s, user) ? null : "This consultation is not yours";
    }

    static boolean consultant(StubServer s, String user) {
        JSONObject u = s.user(user);
        return u != null && u.optString("consultant").equals("YES");
    }

    static String name(StubServer s, String user) {
        JSONObject u = s.user(user);
        return u == null ? "" : u.optString("full_name");
    }

    static void chat(StubServer s, JSONObject t, String sender, boolean fromConsultant, String text, String file, String fileName) throws Exception {
        s.insert("ticket_chats", "ticket_chats_id", new JSONObject().put("ticket", t.getString("tickets_id")).put("sender", sender)
                .put("from_consultant", fromConsultant ? "YES" : "NO").put("text", text).put("file", file)
                .put("file_name", fileName).put("seen", "NO").put("timestamp", now()));
    }

    /** The messages on the ticket that others sent and the user has not read, as a count. */
    static String unread(StubServer s, JSONObject t, String user) {
        int n = 0;
        for (JSONObject c : s.where("ticket_chats", "ticket", t.optString("tickets_id"))) {
            if (!c.optString("sender").equals(user) && c.optString("seen").equals("NO")) {
                n++;
            }
        }
        return String.valueOf(n);
    }

    /** The sum of the ticket's unpaid bills. */
    static BigDecimal due(StubServer s, JSONObject t) {
        BigDecimal sum = BigDecimal.ZERO;
        for (JSONObject b : s.where("ticket_bills", "ticket", t.optString("tickets_id"))) {
            if (b.optString("paid").equals("NO")) {
                sum = sum.add(new BigDecimal(b.optString("amount_due")));
            }
        }
        return sum;
    }

    static String ksh(BigDecimal amount) {
        return "Ksh " + amount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    /** Tickets as the lists show them, newest first, with the user's unread count as open. */
    static JSONArray listed(StubServer s, List<JSONObject> tickets, String user) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject t : tickets) {
            rows.add(new JSONObject(t.toString()).put("status_", t.optString("status")).put("open", unread(s, t, user)));
        }
        Collections.reverse(rows);
        return pick(rows, TICKET_KEYS);
    }
}
