/*
 * Registers handlers for blood requests, school feedback and school costs, plus two data tags that
 * list schools and cost categories; each on handler checks its parameters, stops at the first
 * failure with err(...), and otherwise inserts one row stamped with the current time.
 */
package stubserver;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static stubserver.StubServer.err;
import static stubserver.StubServer.ok;
import static stubserver.StubServer.pick;

/** The stub server's tags for blood requests, school feedback and costs. */
class BloodTags {
    static void register(final StubServer s) {
        s.on("get_blood_requests", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject q : s.table("blood_requests")) {
                JSONObject by = s.user(q.optString("client_id"));
                if (by == null) {
                    continue; // the account that asked is gone
                }
                rows.add(pick(q, "id", "client_id", "blood_group", "description", "urgency", "time")
                        .put("name", by.optString("full_name")).put("phone", by.optString("phone"))
                        .put("location", by.optString("county")));
            }
            Collections.reverse(rows);
            return ok(rows.size() + " blood requests").put("results", String.valueOf(rows.size())).put("data", pick(rows,
                    "name", "blood_group", "phone", "description", "location", "urgency", "time", "id", "client_id"));
        });
        s.on("request_blood", r -> {
            if (s.user(r.p("client")) == null) {
                return err("Sign in to request blood");
            }
            if (r.p("blood_group").trim().isEmpty() || r.p("description").trim().isEmpty()) {
                return err("Give the blood group and a description");
            }
            s.insert("blood_requests", "id", new JSONObject().put("client_id", r.p("client")).put("blood_group", r.p("blood_group"))
                    .put("description", r.p("description")).put("urgency", r.p("urgency"))
                    .put("request_status", r.p("request_status")).put("time", StubServer.now()));
            return ok("Request posted");
        });
        s.data("schools", r -> new JSONObject().put("schools", pick(s.table("schools"), "school_name", "schools_id")));
        s.data("cost_categories", r -> new JSONObject().put("cost_categories", pick(s.table("cost_categories"), "category_name")));
        s.on("add_feedback", r -> {
            JSONObject school = s.find("schools", "school_name", r.p("school"));
            if (school == null) {
                return err("There is no such school");
            }
            if (r.p("feedback").trim().isEmpty()) {
                return err("Write the feedback");
            }
            s.insert("school_feedback", "feedback_id", pick(new JSONObject(r.params), "feedback", "lon", "lat", "userid")
                    .put("schools_id", school.getString("schools_id")).put("timestamp", StubServer.now()));
            return ok("Thank you, your feedback has been received");
        });
        s.on("add_cost", r -> {
            JSONObject school = s.find("schools", "school_name", r.p("school"));
            if (school == null) {
                return err("There is no such school");
            }
            if (s.user(r.p("agent")) == null) {
                return err("Sign in to record a cost");
            }
            if (!r.p("category").isEmpty() && s.find("cost_categories", "category_name", r.p("category")) == null) {
                return err("There is no such cost category");
            }
            try {
                if (Double.parseDouble(r.p("amount")) <= 0) {
                    return err("The amount must be more than 0");
                }
            } catch (NumberFormatException e) {
                return err("The amount must be a number");
            }
            s.insert("school_costs", "cost_id", pick(new JSONObject(r.params), "category", "amount", "cost_date", "agent", "lon", "lat", "remarks")
                    .put("schools_id", school.getString("schools_id")).put("timestamp", StubServer.now()));
            return ok("Cost recorded");
        });
    }
}
