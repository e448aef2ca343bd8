/*
 * Registers the account and feed handlers on the StubServer by tag. Each handler checks its
 * request parameters, returns err(...) on the first failure, and otherwise reads or changes rows
 * held by the server through find, where, table, user and insert, replying with ok(...) plus the
 * fields the app reads. Rows are changed in place, so a later request sees the new values, as
 * get_ping reports the balance that confirm_payment raised.
 */
package stubserver;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.err;
import static stubserver.StubServer.ok;
import static stubserver.StubServer.pick;

/**
 * The stub server's tags for accounts, dashboards and the feed: users (table clients), their
 * status lines, photos, interests, adverts, and the account balance topped up by M-Pesa.
 * M-Pesa is a payment service outside the app: its stand-in here is the table mpesa_payments
 * (confirmation, phone, amount, status). Nothing here marks a payment paid; a row counts only when
 * its status is PAID (only test code sets one), and it is posted to one user's balance once.
 */
class AccountTags {

    static void register(final StubServer s) {
        s.on("register", r -> {
            for (String key : new String[]{"full_name", "phone", "password"}) {
                if (r.p(key).trim().isEmpty()) {
                    return err("Fill in " + key.replace('_', ' '));
                }
            }
            if (s.find("clients", "phone", r.p("phone")) != null) {
                return err("That phone number is registered already");
            }
            JSONObject u = new JSONObject(r.params).put("photo", "").put("verified", "NO").put("timestamp", StubServer.now());
            if (!r.has("status")) {
                u.put("status", "ACTIVE");
            }
            s.insert("clients", "clients_id", u);
            return ok("Welcome " + r.p("full_name")).put("client_id", u.getString("clients_id"));
        });
        s.on("login", r -> {
            JSONObject u = byPhoneOrEmail(s, r.p("email"));
            if (u == null || !u.optString("password").equals(r.p("password"))) {
                return err("Wrong phone, email or password");
            }
            return ok("Welcome back " + u.optString("full_name")).put("client_name", u.optString("full_name"))
                    .put("client_id", u.getString("clients_id")).put("phone", u.optString("phone")).put("photo", u.optString("photo"));
        });
        s.on("reset_password", r -> {
            JSONObject u = byPhoneOrEmail(s, r.p("email"));
            if (u == null) {
                return err("No account has that phone or email");
            }
            String to = u.optString("email").isEmpty() ? u.optString("phone") : u.optString("email");
            s.insert("password_resets", "reset_id", new JSONObject().put("client_id", u.getString("clients_id"))
                    .put("sent_to", to).put("timestamp", StubServer.now()));
            return ok("Instructions to reset your password were sent to " + to);
        });
        s.on("update_profile", r -> {
            JSONObject u = s.user(r.p("client_id"));
            if (u == null) {
                return err("Sign in to update your profile");
            }
            if (r.p("name").trim().isEmpty() || r.p("phone").trim().isEmpty() || r.p("password").isEmpty()) {
                return err("A profile needs a name, a phone and a password");
            }
            JSONObject other = s.find("clients", "phone", r.p("phone"));
            if (other != null && other != u) {
                return err("That phone number is registered already");
            }
            u.put("full_name", r.p("name"));
            for (String key : new String[]{"phone", "email", "password", "gender", "blood_group", "country", "locality", "status"}) {
                u.put(key, r.p(key));
            }
            u.put("county", r.p("locality"));
            for (String key : new String[]{"lon", "lat"}) {
                if (!r.p(key).isEmpty()) {
                    u.put(key, r.p(key));
                }
            }
            return ok("Profile updated");
        });
        s.on("upload_photo", r -> {
            JSONObject u = s.user(r.p("client_id"));
            if (u == null) {
                return err("There is no such user");
            }
            if (r.file("photo").isEmpty()) {
                return err("Choose a photo to upload");
            }
            u.put("photo", r.file("photo"));
            return ok("Photo saved").put("photo", r.file("photo"));
        });
        s.on("update_status", r -> {
            JSONObject u = s.user(r.p("client"));
            if (u == null) {
                return err("Sign in to update your status");
            }
            u.put("status_update", r.p("status"));
            return ok("Status updated");
        });
        s.on("get_ping", r -> {
            // A signed-out dashboard pings with client_id "0": no user, so nothing to show. A user's ping marks them seen now.
            JSONObject u = s.user(r.p("client_id"));
            int nots = u == null ? 0 : s.where("notifications", "client_id", r.p("client_id")).size();
            if (u == null) {
                u = new JSONObject();
            } else {
                u.put("timestamp", StubServer.now());
            }
            return ok("Ping").put("account_balance", balance(u).toPlainString()).put("nots", "(" + nots + ")")
                    .put("status_update", u.optString("status_update")).put("consultant", u.optString("consultant", "NO"))
                    .put("timeout", u.optString("status")).put("photo", u.optString("photo"));
        });
        s.on("get_advert", r -> {
            List<JSONObject> ads = s.table("adverts");
            return ok(ads.size() + " adverts").put("data", pick(ads.subList(0, Math.min(2, ads.size())), "type", "photo", "item_id"));
        });
        s.on("get_market_products_main_dashboard", r -> {
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject p : s.table("products")) {
                found.add(MarketTags.listed(s, p));
            }
            Collections.reverse(found);
            found = found.subList(0, Math.min(10, found.size()));
            return ok(found.size() + " products").put("market_products", pick(found, MarketTags.LIST_KEYS));
        });
        s.on("get_interests", r -> ok("Interests").put("data", pick(s.table("interests"), "interest"))
                .put("client_data", pick(s.where("client_interests", "client", r.p("client")), "interest")));
        s.on("save_interests", r -> {
            if (s.user(r.p("client")) == null) {
                return err("Sign in to save your interests");
            }
            List<String> chosen = new ArrayList<>();
            for (Map.Entry<String, String> e : r.params.entrySet()) {
                if (e.getKey().startsWith("interests[")) {
                    if (s.find("interests", "interest", e.getValue()) == null) {
                        return err("There is no interest " + e.getValue());
                    }
                    chosen.add(e.getValue());
                }
            }
            s.table("client_interests").removeAll(s.where("client_interests", "client", r.p("client")));
            for (String interest : chosen) {
                s.insert("client_interests", "client_interest_id", new JSONObject().put("client", r.p("client")).put("interest", interest));
            }
            return ok(chosen.size() + " interests saved");
        });
        s.on("confirm_payment", r -> {
            JSONObject u = s.user(r.p("client"));
            if (u == null) {
                return err("Sign in to top up your account");
            }
            JSONObject pay = s.find("mpesa_payments", "confirmation", r.p("confirmation").toUpperCase());
            if (pay != null && pay.optString("status").equals("CREDITED")) {
                return err("The payment " + r.p("confirmation") + " was posted already");
            }
            if (pay == null || !pay.optString("status").equals("PAID")) {
                return err("No payment with code " + r.p("confirmation") + " has been received");
            }
            if (!last9(pay.optString("phone")).equals(last9(r.p("phone")))) {
                return err("The payment " + r.p("confirmation") + " did not come from " + r.p("phone"));
            }
            BigDecimal total = balance(u).add(new BigDecimal(pay.optString("amount", "0")));
            u.put("balance", total.toPlainString());
            pay.put("status", "CREDITED").put("client", r.p("client")).put("credited", StubServer.now());
            return ok(pay.optString("amount") + " was added to your account").put("balance", total.toPlainString());
        });
    }

    static BigDecimal balance(JSONObject user) {
        return new BigDecimal(user.optString("balance", "0"));
    }

    static JSONObject byPhoneOrEmail(StubServer s, String phoneOrEmail) {
        String key = phoneOrEmail.trim();
        if (key.isEmpty()) {
            return null;
        }
        for (JSONObject u : s.table("clients")) {
            if (u.optString("phone").equals(key) || u.optString("email").equalsIgnoreCase(key)) {
                return u;
            }
        }
        return null;
    }

    /** The subscriber part of a phone number, so 0712..., 254712... and +254 712... match. */
    private static String last9(String phone) {
        String d = phone.replaceAll("[^0-9]", "");
        return d.length() > 9 ? d.substring(d.length() - 9) : d;
    }
}
