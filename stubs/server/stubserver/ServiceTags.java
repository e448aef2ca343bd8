package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static stubserver.StubServer.err;
import static stubserver.StubServer.ok;
import static stubserver.StubServer.pick;

/**
 * The stub server's tags for the internet-service app: its catalogue (plans, services with their speeds and
 * prices, validities, ticket categories, promotions, stores, FAQs, recharge accounts, cities), service orders, support
 * tickets, inquiries, recharge orders and their cancellation, and the installation acceptance form.
 * The service's customers are table {@code so_customers}, one row per account, keyed by {@code user_index}.
 */
class ServiceTags {

    static final String[] LISTED = {"scripttime", "t_status", "problem_description"};

    static void register(final StubServer s) {
        s.data("plans", r -> new JSONObject().put("plans", pick(s.table("so_plans"), "name", "photo", "description", "plans_id")));
        s.data("services", r -> new JSONObject().put("services", pick(s.table("so_services"), "name")));
        s.data("validity", r -> new JSONObject().put("validity", pick(s.table("so_validity"), "name")));
        // The marketplace's Consult asks for its consultation categories with the value 1; this app's forms ask with "".
        final StubServer.Tag consultation = s.dataPart("ticket_categories");
        s.data("ticket_categories", r -> r.p("ticket_categories").isEmpty()
                ? new JSONObject().put("ticket_categories", pick(s.table("so_ticket_categories"), "name")) : consultation.answer(r));
        s.data("city", r -> new JSONObject().put("city", pick(s.table("so_cities"), "name")));
        s.data("stores", r -> new JSONObject().put("stores", pick(s.table("so_stores"), "name", "address", "phone", "email")));
        s.data("faqs", r -> new JSONObject().put("faqs", pick(s.table("so_faqs"), "question", "answer")));
        s.data("promotions", r -> new JSONObject().put("promotions", pick(s.table("so_promotions"), "promotions_id",
                "campaign_name", "photo", "description", "start_date", "end_date", "pricing", "price_label", "category", "tagline")));
        // The speeds that some service is sold at, or only those of the service named by filter.
        s.data("speeds", r -> {
            List<String> names = new ArrayList<>();
            JSONArray speeds = new JSONArray();
            for (JSONObject b : s.table("so_bundles")) {
                String speed = b.optString("speed");
                if ((!r.has("filter") || b.optString("service").equals(r.p("filter"))) && !names.contains(speed)) {
                    names.add(speed);
                    speeds.put(new JSONObject().put("name", speed));
                }
            }
            return new JSONObject().put("speeds", speeds);
        });
        // The accounts to pay into, with the tax rate, and the customer's plan and its monthly price to pay.
        s.data("recharge_accounts", r -> {
            JSONObject c = customer(s, r.p("user_index"));
            if (c == null) {
                return err("There is no customer account " + r.p("user_index"));
            }
            JSONObject plan = s.find("so_plans", "name", c.optString("product_name"));
            JSONObject tax = s.find("so_settings", "name", "recharge_tax");
            return new JSONObject().put("recharge_accounts", pick(s.table("so_recharge_accounts"), "name", "description", "branch_account"))
                    .put("tax", tax == null ? "0" : tax.optString("value"))
                    .put("amount", plan == null ? "0" : plan.optString("monthly"))
                    .put("plan", c.optString("product_name"));
        });
        // The customer's own lists, newest first, one part per mode of the ticket status screen.
        s.data("tickets", r -> new JSONObject().put("tickets", pick(mine(s, "so_tickets", r), LISTED)));
        s.data("my_product_orders", r -> new JSONObject().put("my_product_orders", pick(mine(s, "so_product_orders", r), LISTED)));
        s.data("my_promo_orders", r -> new JSONObject().put("my_promo_orders", pick(mine(s, "so_promo_orders", r), LISTED)));
        s.data("my_recharge_orders", r -> new JSONObject().put("my_recharge_orders",
                pick(mine(s, "so_recharge_orders", r), "scripttime", "t_status", "problem_description", "recharge_orders_id")));

        s.on("get_total_charge", r -> {
            double[] price = price(s, r.p("service"), r.p("speed"), r.p("validity"));
            if (price == null) {
                return err("Bundle not found");
            }
            return ok("Price").put("cost", money(price[0])).put("installation_fee", money(price[1])).put("monthly", money(price[2]))
                    .put("cost_description", "Installation $" + money(price[1]) + " + " + r.p("validity") + " at $" + money(price[2]) + " a month");
        });
        s.on("service_order", r -> {
            if (price(s, r.p("service"), r.p("speed"), r.p("validity")) == null) {
                return err("Bundle not found");
            }
            JSONObject order = s.insert("so_product_orders", "product_orders_id", pick(new JSONObject(r.params), "user_index", "service",
                    "speed", "validity", "installation_fee", "total_cost"));
            order.put("t_status", r.p("status")).put("scripttime", StubServer.now()).put("problem_description",
                    r.p("service") + " " + r.p("speed") + ", " + r.p("validity") + ": $" + r.p("total_cost"));
            return ok("Your order number " + order.getString("product_orders_id") + " has been placed.");
        });
        s.on("new_ticket", r -> {
            if (r.p("service_description").trim().isEmpty() || r.p("problem_description").trim().isEmpty()) {
                return err("Fill in all the fields");
            }
            JSONObject ticket = s.insert("so_tickets", "tickets_id", pick(new JSONObject(r.params), "service_description",
                    "problem_description", "user_index", "name", "email", "subject", "fb_id", "mode", "mobile"));
            ticket.put("t_status", r.p("status")).put("scripttime", StubServer.now());
            return ok("Your ticket number " + ticket.getString("tickets_id") + " has been submitted.");
        });
        s.on("plans_inquiry", r -> {
            if (s.find("so_plans", "name", r.p("plan")) == null) {
                return err("There is no such plan");
            }
            if (r.p("inquiry").isEmpty()) {
                return err("Write your inquiry");
            }
            s.insert("so_plan_inquiries", "plan_inquiries_id", pick(new JSONObject(r.params), "plan", "inquiry", "user_index", "mode",
                    "customer_name", "email", "phone").put("scripttime", StubServer.now()));
            return ok("Your inquiry has been sent. We will get back to you.");
        });
        s.on("promotions_inquiry", r -> {
            JSONObject promotion = s.find("so_promotions", "promotions_id", r.p("promotion"));
            if (promotion == null) {
                return err("There is no such promotion");
            }
            if (r.p("inquiry").isEmpty()) {
                return err("Write your inquiry");
            }
            s.insert("so_promo_orders", "promo_orders_id", pick(new JSONObject(r.params), "promotion", "inquiry", "user_index",
                    "customer_name", "email", "phone").put("t_status", "NEW").put("scripttime", StubServer.now())
                    .put("problem_description", promotion.optString("campaign_name") + ": " + r.p("inquiry")));
            return ok("Your order has been sent. We will get back to you.");
        });
        s.on("recharge_order", r -> {
            if (customer(s, r.p("user_index")) == null) {
                return err("There is no customer account " + r.p("user_index"));
            }
            if (s.find("so_recharge_accounts", "branch_account", r.p("account")) == null) {
                return err("There is no such account to pay into");
            }
            JSONObject order = s.insert("so_recharge_orders", "recharge_orders_id", pick(new JSONObject(r.params), "user_index", "service",
                    "price", "tax", "amount_payable", "account", "instructions"));
            order.put("t_status", r.p("status")).put("scripttime", StubServer.now()).put("problem_description",
                    r.p("service") + ": $" + r.p("amount_payable") + " to account " + r.p("account"));
            return ok("Order has been created").put("order_id", order.getString("recharge_orders_id"));
        });
        s.on("cancellation_request", r -> {
            JSONObject order = s.find("so_recharge_orders", "recharge_orders_id", r.p("order_id"));
            if (order == null || !order.optString("user_index").equals(r.p("user_index"))) {
                return err("There is no such order of yours");
            }
            s.insert("so_cancellation_requests", "cancellation_requests_id", pick(new JSONObject(r.params), "order_id", "user_index", "status")
                    .put("scripttime", StubServer.now()));
            order.put("t_status", "REQUEST TO CANCEL");
            return ok("Request has been submitted");
        });
        // Keeps the form with its two signature files, and echoes the device's row id so that it deletes its copy.
        s.on("installation_acceptance_form", r -> {
            JSONObject form = new JSONObject(r.params).put("customer_signature_file", r.file("customer_signature"))
                    .put("installer_signature_file", r.file("installer_signature")).put("scripttime", StubServer.now());
            s.insert("so_installation_forms", "installation_forms_id", form);
            return ok("The form has been received").put("db_id", r.p("db_id"));
        });
    }

    /** The customer account with that user_index, or null. */
    static JSONObject customer(StubServer s, String userIndex) {
        return userIndex.isEmpty() ? null : s.find("so_customers", "user_index", userIndex);
    }

    /** The rows of the table that belong to the request's user_index, newest first; none without one. */
    private static List<JSONObject> mine(StubServer s, String table, StubServer.Request r) {
        List<JSONObject> rows = r.p("user_index").isEmpty() ? new ArrayList<JSONObject>() : s.where(table, "user_index", r.p("user_index"));
        Collections.reverse(rows);
        return rows;
    }

    /** {cost, installation fee, monthly fee} of the service at that speed for that validity, or null when it isn't sold. */
    private static double[] price(StubServer s, String service, String speed, String validity) {
        JSONObject months = s.find("so_validity", "name", validity);
        for (JSONObject b : s.where("so_bundles", "service", service)) {
            if (b.optString("speed").equals(speed) && months != null) {
                double fee = Double.parseDouble(b.optString("installation_fee"));
                double monthly = Double.parseDouble(b.optString("monthly"));
                return new double[]{fee + monthly * Double.parseDouble(months.optString("months")), fee, monthly};
            }
        }
        return null;
    }

    private static String money(double amount) {
        return amount == Math.rint(amount) ? String.valueOf((long) amount) : String.valueOf(amount);
    }
}
