// Stand-in for the app's media server (the profile's part), not the real service: the account's
// subscriptions and transactions, and the purchases (orders made here, paid through the billing
// stand-in, confirmed here). Seed data: "providers", "subscriptions", "transactions" in data.json.
package server;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import billing.PaymentGateway;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ProfileEndpoints {

    /** The transactions list's page size, as the app pages it. */
    private static final int PAGE_SIZE = 30;
    /** The provider whose subscription is the full one (every provider's content). */
    static final int FULL_PROVIDER = 404925;
    private static final Map<String, String> KINDS = Map.of(
            "credit", "افزایش اعتبار", "product", "خرید محصول", "subscription", "خرید اشتراک");

    private ProfileEndpoints() {
    }

    static void register(StandInServer s) {
        s.on("media/user/subscriptions", p -> subscriptions(s, p));
        s.on("media/user/transactions", p -> transactions(s, p));
        s.on("media/product/purchase", p -> order(s, p, "product"));
        s.on("media/provider/purchase", p -> order(s, p, "subscription"));
        s.on("media/credit/purchase", p -> order(s, p, "credit"));
        s.on("media/purchase/confirm", p -> confirm(s, p));
    }

    /** The user's subscriptions, newest first, and whether one of them is an active full one. */
    private static JSONObject subscriptions(StandInServer s, Map<String, String> p) throws JSONException {
        JSONObject u = s.authUser(p);
        if (u == null) return StandInServer.needLogin(p);
        JSONArray out = new JSONArray();
        boolean full = false;
        for (JSONObject sub : ofUser(s.db.getJSONArray("subscriptions"), u, "start_date")) {
            JSONObject provider = find(s.db.getJSONArray("providers"), sub.getInt("provider_id"));
            if (provider == null) continue;
            full |= sub.getInt("provider_id") == FULL_PROVIDER && sub.getString("end_date").compareTo(today()) >= 0;
            out.put(s.withImageUrls(new JSONObject().put("provider_id", provider.getInt("id"))
                    .put("name", provider.getString("name")).put("avatar", provider.optString("avatar"))
                    .put("start_date", sub.getString("start_date")).put("end_date", sub.getString("end_date")), "avatar"));
        }
        if (out.length() == 0) return StandInServer.fail(null);
        return StandInServer.ok().put("sub", out).put("hasFullSub", full);
    }

    /** One page (from 1) of the user's transactions, newest first; none on the page is a refusal. */
    private static JSONObject transactions(StandInServer s, Map<String, String> p) throws JSONException {
        JSONObject u = s.authUser(p);
        if (u == null) return StandInServer.needLogin(p);
        String pageText = StandInServer.param(p, "page");
        int page = pageText.matches("\\d{1,6}") ? Integer.parseInt(pageText) : 0;
        List<JSONObject> all = ofUser(s.db.getJSONArray("transactions"), u, "date");
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; page > 0 && i < Math.min(all.size(), page * PAGE_SIZE); i++) {
            JSONObject t = all.get(i);
            out.put(new JSONObject().put("price", String.format(Locale.US, "%,d", t.getInt("amount")))
                    .put("date", t.getString("date")).put("type", KINDS.get(t.getString("kind")))
                    .put("payload", t.optString("payload")));
        }
        if (out.length() == 0) return StandInServer.fail(null);
        return StandInServer.ok().put("transactions", out);
    }

    /** A pending order of a product, a provider's subscription or an amount of credit, priced here. */
    private static JSONObject order(StandInServer s, Map<String, String> p, String kind) throws JSONException {
        JSONObject u = s.authUser(p);
        if (u == null) return StandInServer.needLogin(p);
        String title, payload;
        int price;
        if (kind.equals("credit")) {
            String amount = StandInServer.param(p, "amount");
            if (!amount.matches("[1-9]\\d{3,7}")) return StandInServer.fail("مبلغ درست نیست");
            price = Integer.parseInt(amount);
            title = KINDS.get(kind);
            payload = amount;
        } else {
            String idText = StandInServer.param(p, kind.equals("product") ? "product" : "provider");
            JSONArray items = s.db.optJSONArray(kind.equals("product") ? "products" : "providers");
            JSONObject item = idText.matches("\\d{1,9}") && items != null ? find(items, Integer.parseInt(idText)) : null;
            JSONObject details = s.db.optJSONObject("product_details");
            if (item != null && kind.equals("product") && details != null && details.optJSONObject(idText) != null
                    && details.getJSONObject(idText).optString("buy_type").equals("channel")) {
                // a channel's product is bought with its provider's subscription
                kind = "subscription";
                idText = String.valueOf(item.getInt("provider"));
                item = find(s.db.getJSONArray("providers"), item.getInt("provider"));
            }
            if (item == null || item.optInt("price") <= 0) return StandInServer.fail("این مورد برای خرید نیست");
            price = item.getInt("price");
            title = item.optString("name");
            payload = idText;
        }
        JSONArray orders = s.db.has("orders") ? s.db.getJSONArray("orders") : new JSONArray();
        s.db.put("orders", orders);
        JSONObject order = new JSONObject().put("id", String.valueOf(orders.length() + 1)).put("user", u.getString("id"))
                .put("kind", kind).put("payload", payload).put("title", title).put("price", price).put("paid", false);
        orders.put(order);
        return StandInServer.ok().put("order", new JSONObject().put("id", order.getString("id"))
                .put("title", title).put("price", price));
    }

    /**
     * A paid order of this user is carried out once: credit added, product bought, or subscription
     * started today for the provider's days; it is recorded as a transaction.
     */
    private static JSONObject confirm(StandInServer s, Map<String, String> p) throws JSONException {
        JSONObject u = s.authUser(p);
        if (u == null) return StandInServer.needLogin(p);
        JSONArray orders = s.db.optJSONArray("orders");
        String id = StandInServer.param(p, "order"), reference = StandInServer.param(p, "reference");
        JSONObject order = null;
        for (int i = 0; orders != null && i < orders.length(); i++)
            if (orders.getJSONObject(i).getString("id").equals(id)) order = orders.getJSONObject(i);
        if (order == null || !order.getString("user").equals(u.getString("id")) || order.getBoolean("paid"))
            return StandInServer.fail("سفارش پیدا نشد");
        // only a reference that the payment gateway issued for this order
        if (!PaymentGateway.issued(id, reference)) return StandInServer.fail("پرداخت انجام نشده است");
        order.put("paid", true).put("reference", reference);
        String kind = order.getString("kind");
        if (kind.equals("credit")) {
            u.put("credit", u.optInt("credit") + order.getInt("price"));
        } else if (kind.equals("product")) {
            s.db.put("purchases", s.db.optJSONArray("purchases") == null ? new JSONArray() : s.db.getJSONArray("purchases"));
            s.db.getJSONArray("purchases").put(new JSONObject().put("user", u.getString("id"))
                    .put("product", Integer.parseInt(order.getString("payload"))));
        } else {
            JSONObject provider = find(s.db.getJSONArray("providers"), Integer.parseInt(order.getString("payload")));
            s.db.getJSONArray("subscriptions").put(new JSONObject().put("user", u.getString("id"))
                    .put("provider_id", provider.getInt("id")).put("start_date", today())
                    .put("end_date", jalali(LocalDate.now().plusDays(provider.optInt("days", 30)))));
        }
        s.db.getJSONArray("transactions").put(new JSONObject().put("user", u.getString("id"))
                .put("amount", order.getInt("price")).put("kind", kind).put("date", today())
                .put("payload", order.getString("payload")));
        return StandInServer.ok().put("user", StandInServer.publicUser(u)).put("msg", "خرید انجام شد");
    }

    /** The items of this user, sorted newest first by the date field (same-day items: later added first). */
    private static List<JSONObject> ofUser(JSONArray items, JSONObject u, String dateField) throws JSONException {
        List<JSONObject> mine = new ArrayList<>();
        for (int i = items.length() - 1; i >= 0; i--)
            if (items.getJSONObject(i).optString("user").equals(u.getString("id"))) mine.add(items.getJSONObject(i));
        mine.sort((a, b) -> b.optString(dateField).compareTo(a.optString(dateField)));
        return mine;
    }

    private static JSONObject find(JSONArray items, int id) throws JSONException {
        for (int i = 0; i < items.length(); i++)
            if (items.getJSONObject(i).optInt("id") == id) return items.getJSONObject(i);
        return null;
    }

    private static String today() {
        return jalali(LocalDate.now());
    }

    /** The Persian (Jalali) calendar date, as the app's users read dates: e.g. 2024-03-20 is 1403/01/01. */
    static String jalali(LocalDate date) {
        int gy = date.getYear(), gm = date.getMonthValue(), gy2 = gm > 2 ? gy + 1 : gy;
        int[] monthStart = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        long days = 355666 + 365L * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400
                + date.getDayOfMonth() + monthStart[gm - 1];
        long jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        int jm = days < 186 ? 1 + (int) days / 31 : 7 + (int) (days - 186) / 30;
        int jd = 1 + (int) (days < 186 ? days % 31 : (days - 186) % 30);
        return String.format(Locale.US, "%d/%02d/%02d", jy, jm, jd);
    }
}
