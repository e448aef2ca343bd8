package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Random;

import static stubserver.StubServer.err;
import static stubserver.StubServer.ok;
import static stubserver.StubServer.pick;

/**
 * The stub server's tags for the internet-service app's sign-in and account: the sign-in with a mobile number
 * and a one-time code, the notification count, Facebook users, the plan's days, the speed test's results and the
 * profile. The customers are the accounts of table {@code so_customers} (keyed by {@code user_index}); a mobile
 * number may hold several. Each account signs in as a user of table {@code clients} (its row holds the account's
 * user_index, and is made at the account's first sign-in): that user's id is the app's client_id, for chats and
 * notifications. {@code login}, {@code get_ping} and {@code update_profile} are also the marketplace's: those
 * requests go on to its answers.
 */
class ServiceAccountTags {

    /** What the app stores for each account it signs in to. */
    static final String[] ACCOUNT = {"client_name", "client_id", "user_index", "user_id", "product_name",
            "user_expiry_date", "photo", "mobile", "address"};
    static final String[] PROFILE = {"name", "email", "mobile", "product_name", "start_date", "user_expiry_date",
            "user_category", "u_status", "user_index", "gender", "dob", "address", "photo"};

    private static final Random RANDOM = new Random();

    static void register(final StubServer s) {
        // SO_Login sends the number as "email" with an "extension"; the marketplace's sign-in has neither extension nor otp.
        final StubServer.Tag market = s.tag("login");
        s.on("login", r -> r.has("extension") ? login(s, r) : market.answer(r));

        // SO_Dashboard sends the account's user_index as client_id ("" for a Facebook user): its count of notifications.
        final StubServer.Tag marketPing = s.tag("get_ping");
        s.on("get_ping", r -> {
            String id = r.p("client_id");
            if (!id.isEmpty() && customer(s, id) == null) {
                return marketPing.answer(r);
            }
            JSONObject user = id.isEmpty() ? null : s.find("clients", "user_index", id);
            if (user != null) {
                user.put("timestamp", StubServer.now());
            }
            return ok("Ping").put("nots", user == null ? 0 : s.where("notifications", "client_id", user.getString("clients_id")).size());
        });

        // SO_Update_Profile names the account by user_index; the marketplace's form by client_id.
        final StubServer.Tag marketProfile = s.tag("update_profile");
        s.on("update_profile", r -> r.has("user_index") ? updateProfile(s, r) : marketProfile.answer(r));

        s.on("social_user", r -> {
            JSONObject user = null;
            for (JSONObject u : s.where("so_social_users", "platform_id", r.p("platform_id"))) {
                if (u.optString("platform").equals(r.p("platform"))) {
                    user = u;
                }
            }
            if (user == null) {
                user = s.insert("so_social_users", "social_users_id", new JSONObject());
            }
            for (String key : new String[]{"name", "email", "phone", "photo", "platform", "platform_id"}) {
                user.put(key, r.p(key));
            }
            return ok("Welcome " + r.p("name"));
        });

        // The plan's length and the days left of it, from the account's start and expiry dates.
        s.on("my_data", r -> {
            JSONObject c = customer(s, r.p("user_index"));
            if (c == null) {
                return err("There is no customer account " + r.p("user_index")).put("user_expiry_date", "")
                        .put("product_name", "").put("remaining_days", "0").put("duration", "0");
            }
            LocalDate start = LocalDate.parse(c.getString("start_date"));
            LocalDate expiry = LocalDate.parse(c.getString("user_expiry_date"));
            long left = Math.max(0, ChronoUnit.DAYS.between(LocalDate.now(), expiry));
            return ok("Your plan").put("user_expiry_date", c.getString("user_expiry_date")).put("product_name", c.getString("product_name"))
                    .put("duration", String.valueOf(ChronoUnit.DAYS.between(start, expiry))).put("remaining_days", String.valueOf(left));
        });

        s.on("user_speed", r -> {
            s.insert("so_speeds", "speeds_id", pick(new JSONObject(r.params), "user_index", "speed").put("timestamp", StubServer.now()));
            return ok("Speed saved");
        });

        s.data("my_profile", r -> {
            JSONObject c = customer(s, r.p("user_index"));
            if (c == null) {
                return err("There is no customer account " + r.p("user_index"));
            }
            return new JSONObject().put("my_profile", new JSONArray().put(pick(c, PROFILE)));
        });
    }

    /**
     * The first step (no otp) makes a one-time code for the number and "sends" it: the text-message gateway is not
     * here, so the code goes to the server's log, and it is kept in table so_login_codes. The second step checks it
     * and answers the number's accounts: one at the top level of the reply too, several for the user to pick from.
     */
    private static JSONObject login(StubServer s, StubServer.Request r) throws Exception {
        String number = r.p("email").trim();
        String full = r.p("extension") + number;
        List<JSONObject> accounts = s.where("so_customers", "mobile", number);
        accounts.addAll(s.where("so_customers", "mobile", full));
        if (number.isEmpty() || accounts.isEmpty()) {
            return err("There is no account with the number " + full);
        }
        JSONObject sent = s.find("so_login_codes", "mobile", full);
        if (r.p("otp").isEmpty()) {
            if (sent != null) {
                s.table("so_login_codes").remove(sent);
            }
            String code = String.format("%04d", RANDOM.nextInt(10000));
            s.table("so_login_codes").add(new JSONObject().put("mobile", full).put("code", code).put("timestamp", StubServer.now()));
            System.out.println("[text message to " + full + "] Your sign-in code is " + code);
            return ok("We sent a code to " + full + " by text message").put("otp", "1");
        }
        if (sent == null || !sent.getString("code").equals(r.p("otp").trim())) {
            return err("That code is not right");
        }
        s.table("so_login_codes").remove(sent);
        JSONObject reply = ok("Welcome").put("otp", "0");
        JSONArray list = new JSONArray();
        for (JSONObject c : accounts) {
            JSONObject user = s.find("clients", "user_index", c.getString("user_index"));
            if (user == null) {
                user = s.insert("clients", "clients_id", new JSONObject().put("full_name", c.optString("name")).put("phone", c.optString("mobile"))
                        .put("email", c.optString("email")).put("photo", "").put("verified", "NO").put("user_index", c.getString("user_index"))
                        .put("timestamp", StubServer.now()));
            }
            JSONObject a = new JSONObject(c.toString()).put("client_name", c.optString("name"))
                    .put("client_id", user.getString("clients_id")).put("user_id", user.getString("clients_id"));
            list.put(pick(a, ACCOUNT));
        }
        reply.put("accounts", list);
        if (list.length() == 1) {
            JSONObject only = list.getJSONObject(0);
            for (String key : ACCOUNT) {
                reply.put(key, only.getString(key));
            }
            reply.put("message", "Welcome " + only.getString("client_name"));
        }
        return reply;
    }

    /** The customer account with that user_index, or null. */
    private static JSONObject customer(StubServer s, String userIndex) {
        return userIndex.isEmpty() ? null : s.find("so_customers", "user_index", userIndex);
    }

    private static JSONObject updateProfile(StubServer s, StubServer.Request r) throws Exception {
        JSONObject c = customer(s, r.p("user_index"));
        if (c == null) {
            return err("There is no customer account " + r.p("user_index")).put("photo", r.p("photo"));
        }
        for (String key : new String[]{"name", "gender", "address", "dob", "mobile", "email"}) {
            c.put(key, r.p(key));
        }
        if (!r.file("photo_file").isEmpty()) {
            c.put("photo", r.file("photo_file"));
        }
        return ok("Your profile was updated").put("photo", c.optString("photo"));
    }
}
