package stubserver;

import org.json.JSONObject;

import static stubserver.StubServer.err;
import static stubserver.StubServer.ok;

/** The stub server's tags for [6/8] accounts, dashboards and the feed. */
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
            JSONObject u = new JSONObject(r.params).put("photo", "").put("verified", "NO").put("timestamp", "Online");
            s.insert("clients", "clients_id", u);
            return ok("Welcome " + r.p("full_name")).put("client_id", u.getString("clients_id"));
        });
    }
}
