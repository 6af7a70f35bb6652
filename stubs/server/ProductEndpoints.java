// Stand-in for the app's media server (the product page, the persons and the player's part), not
// the real service: product details, ratings and reviews, favourites, the persons (listed, searched,
// today's), a person's details, likes and gallery, and the player's intro image. Seed data:
// "product_details" (keyed by product id, added to "products"), "persons", "reviews" in data.json;
// favourites, likes and new reviews are kept in memory.
package server;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each handler registered here takes the request's parameter map and answers with a JSON object
 * built by StandInServer's ok, fail or needLogin. Product and person ids are parsed only when they
 * are one to nine digits, then looked up with MarketEndpoints.find, so any other text counts as
 * not found. Writes (reviews, favourites, likes) change s.db in place and create their array or
 * object on first use. Purchase and subscription checks compare "end_date" strings to today's
 * Jalali date as plain strings. For a priced product the user has not bought, details copies the
 * streams and downloads and drops each "url" from them. Persons and the market's products page
 * their results the same way: page from 1, perpage defaulting to 24.
 */
final class ProductEndpoints {

    private ProductEndpoints() {
    }

    static void register(StandInServer s) {
        s.on("media/product/details", p -> details(s, p));
        s.on("media/product/ratings", p -> ratings(s, p));
        s.on("media/product/reviews", p -> reviews(s, p));
        s.on("media/product/review", p -> review(s, p));
        s.on("media/product/intro", p -> intro(s, p));
        s.on("media/favorite/add", p -> favorite(s, p, true));
        s.on("media/favorite/remove", p -> favorite(s, p, false));
        s.on("media/person/list", p -> persons(s, p));
        s.on("media/person/details", p -> person(s, p));
        s.on("media/person/like", p -> like(s, p));
        s.on("media/person/gallery", p -> gallery(s, p));
    }

    // ---- products ----

    private static JSONObject product(StandInServer s, Map<String, String> p) {
        String id = StandInServer.param(p, "product");
        return id.matches("\\d{1,9}") ? MarketEndpoints.find(s.db.optJSONArray("products"), Integer.parseInt(id)) : null;
    }

    private static JSONObject detailsOf(StandInServer s, JSONObject product) throws JSONException {
        JSONObject all = s.db.optJSONObject("product_details");
        JSONObject details = all == null ? null : all.optJSONObject(String.valueOf(product.getInt("id")));
        return details == null ? new JSONObject() : details;
    }

    /** Whether the list holds an entry of this user with this value under key. */
    private static boolean hasEntry(JSONArray list, String user, String key, int value) {
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject entry = list.optJSONObject(i);
            if (entry != null && entry.optString("user").equals(user) && entry.optInt(key) == value) return true;
        }
        return false;
    }

    /** A "product" purchase bought by the user, or for "channel" an active subscription to its provider or the full one. */
    private static boolean purchased(StandInServer s, JSONObject u, JSONObject product, String buyType) throws JSONException {
        if (u == null) return false;
        String user = u.getString("id");
        int id = product.getInt("id");
        if (buyType.equals("channel")) {
            String today = ProfileEndpoints.jalali(LocalDate.now());
            JSONArray subs = s.db.optJSONArray("subscriptions");
            for (int i = 0; subs != null && i < subs.length(); i++) {
                JSONObject sub = subs.getJSONObject(i);
                int provider = sub.optInt("provider_id");
                if (sub.optString("user").equals(user) && sub.optString("end_date").compareTo(today) >= 0
                        && (provider == product.optInt("provider") || provider == ProfileEndpoints.FULL_PROVIDER)) return true;
            }
            return false;
        }
        if (hasEntry(s.db.optJSONArray("purchases"), user, "product", id)) return true;
        JSONArray transactions = s.db.optJSONArray("transactions");
        for (int i = 0; transactions != null && i < transactions.length(); i++) {
            JSONObject t = transactions.getJSONObject(i);
            if (t.optString("user").equals(user) && t.optString("kind").equals("product")
                    && t.optString("payload").equals(String.valueOf(id))) return true;
        }
        return false;
    }

    /** The names of the ids, as {id, name} items, from the list of {id, name} (genres). */
    private static JSONArray named(JSONArray ids, JSONArray items) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject item = MarketEndpoints.find(items, ids.optInt(i));
            if (item != null) out.put(new JSONObject().put("id", item.getInt("id")).put("name", item.getString("name")));
        }
        return out;
    }

    /**
     * The product as its page shows it (the list card plus its details, whether this user bought
     * it, whether it is a pack), whether it is the user's favourite, how it is bought, whether the
     * user has the full subscription, and the other products of its provider.
     */
    private static JSONObject details(StandInServer s, Map<String, String> p) throws JSONException {
        JSONObject product = product(s, p);
        if (product == null) return StandInServer.fail("محصول پیدا نشد");
        JSONObject u = s.authUser(p);
        JSONObject details = detailsOf(s, product);
        int id = product.getInt("id");
        String buyType = details.optString("buy_type", "product");
        JSONObject out = MarketEndpoints.card(s, product);
        for (String key : new String[]{"subtitle", "description", "teaser", "year", "duration", "old_price", "image", "streams", "downloads", "tags"})
            if (details.has(key)) out.put(key, details.get(key));
        s.withImageUrls(out, "image");
        JSONArray products = s.db.getJSONArray("products"), others = new JSONArray();
        boolean pack = false;
        for (int i = 0; i < products.length(); i++) {
            JSONObject other = products.getJSONObject(i);
            if (other.optInt("pack") == id) pack = true;
            if (other.getInt("id") != id && other.optInt("provider") == product.optInt("provider")) others.put(other.getInt("id"));
        }
        out.put("category_id", String.valueOf(product.optInt("cat"))).put("provider_id", product.optInt("provider"))
                .put("visits", product.optInt("visits")).put("genres", named(product.optJSONArray("genres"), s.db.getJSONArray("genres")))
                .put("pack", pack).put("purchased", purchased(s, u, product, buyType));
        if (product.optInt("price") > 0 && !out.getBoolean("purchased")) { // the links only for those who bought it
            for (String key : new String[]{"streams", "downloads"}) {
                if (!out.has(key)) continue;
                JSONArray copies = new JSONArray(out.getJSONArray(key).toString());
                for (int i = 0; i < copies.length(); i++) copies.getJSONObject(i).remove("url");
                out.put(key, copies);
            }
        }
        boolean full = false;
        JSONArray subs = s.db.optJSONArray("subscriptions");
        String today = ProfileEndpoints.jalali(LocalDate.now());
        for (int i = 0; u != null && subs != null && i < subs.length(); i++) {
            JSONObject sub = subs.getJSONObject(i);
            if (sub.optString("user").equals(u.getString("id")) && sub.optInt("provider_id") == ProfileEndpoints.FULL_PROVIDER
                    && sub.optString("end_date").compareTo(today) >= 0) full = true;
        }
        return StandInServer.ok().put("product", out)
                .put("favorit", u != null && hasEntry(s.db.optJSONArray("favorites"), u.getString("id"), "product", id))
                .put("buy_type", buyType).put("fullChannel", full).put("chPr", others);
    }

    private static List<JSONObject> reviewsOf(StandInServer s, int productId) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        JSONArray reviews = s.db.optJSONArray("reviews");
        for (int i = 0; reviews != null && i < reviews.length(); i++)
            if (reviews.getJSONObject(i).optInt("product") == productId) found.add(reviews.getJSONObject(i));
        return found;
    }

    /** The average of the product's review stars and how many there are (0 of 0 with none). */
    private static JSONObject ratings(StandInServer s, Map<String, String> p) throws JSONException {
        JSONObject product = product(s, p);
        if (product == null) return StandInServer.fail(null);
        List<JSONObject> reviews = reviewsOf(s, product.getInt("id"));
        double sum = 0;
        for (JSONObject review : reviews) sum += review.optInt("rating");
        double average = reviews.isEmpty() ? 0 : Math.round(sum / reviews.size() * 10) / 10.0;
        return StandInServer.ok().put("rates", new JSONObject().put("average", average).put("count", reviews.size()));
    }

    /** The product's reviews, newest first, with their writers' names; none is a refusal. */
    private static JSONObject reviews(StandInServer s, Map<String, String> p) throws JSONException {
        JSONObject product = product(s, p);
        if (product == null) return StandInServer.fail(null);
        List<JSONObject> reviews = reviewsOf(s, product.getInt("id"));
        reviews.sort(Comparator.comparing((JSONObject r) -> r.optString("date")).reversed());
        JSONArray out = new JSONArray();
        for (JSONObject review : reviews) {
            JSONObject writer = s.findUser("id", review.optString("user"));
            out.put(new JSONObject().put("name", writer == null ? "" : writer.optString("name"))
                    .put("rating", review.optInt("rating")).put("comment", review.optString("comment"))
                    .put("date", review.optString("date")));
        }
        return out.length() == 0 ? StandInServer.fail(null) : StandInServer.ok().put("reviews", out);
    }

    /** The user's stars (1 to 5) and comment for the product, replacing the user's earlier review. */
    private static JSONObject review(StandInServer s, Map<String, String> p) throws JSONException {
        JSONObject u = s.authUser(p);
        if (u == null) return StandInServer.needLogin(p);
        JSONObject product = product(s, p);
        String rating = StandInServer.param(p, "rating");
        if (product == null) return StandInServer.fail("محصول پیدا نشد");
        if (!rating.matches("[1-5]")) return StandInServer.fail("امتیاز را انتخاب کنید");
        if (!s.db.has("reviews")) s.db.put("reviews", new JSONArray());
        JSONArray reviews = s.db.getJSONArray("reviews");
        for (int i = reviews.length() - 1; i >= 0; i--) {
            JSONObject old = reviews.getJSONObject(i);
            if (old.optInt("product") == product.getInt("id") && old.optString("user").equals(u.getString("id"))) reviews.remove(i);
        }
        reviews.put(new JSONObject().put("product", product.getInt("id")).put("user", u.getString("id"))
                .put("rating", Integer.parseInt(rating)).put("comment", StandInServer.param(p, "comment"))
                .put("date", ProfileEndpoints.jalali(LocalDate.now())));
        return StandInServer.ok().put("msg", "نظر شما ثبت شد");
    }

    /** The intro image shown before the product plays and the link it opens; none is a refusal. */
    private static JSONObject intro(StandInServer s, Map<String, String> p) throws JSONException {
        JSONObject product = product(s, p);
        JSONObject intro = product == null ? null : detailsOf(s, product).optJSONObject("intro");
        if (intro == null) return StandInServer.fail(null);
        return StandInServer.ok().put("intro", s.withImageUrls(new JSONObject(intro.toString()), "image"));
    }

    private static JSONObject favorite(StandInServer s, Map<String, String> p, boolean add) throws JSONException {
        JSONObject u = s.authUser(p);
        if (u == null) return StandInServer.needLogin(p);
        JSONObject product = product(s, p);
        if (product == null) return StandInServer.fail("محصول پیدا نشد");
        if (!s.db.has("favorites")) s.db.put("favorites", new JSONArray());
        JSONArray favorites = s.db.getJSONArray("favorites");
        boolean has = hasEntry(favorites, u.getString("id"), "product", product.getInt("id"));
        if (add == has) return StandInServer.fail(add ? "این محصول در برگزیده‌های شما هست" : "این محصول در برگزیده‌های شما نیست");
        if (add) {
            favorites.put(new JSONObject().put("user", u.getString("id")).put("product", product.getInt("id")));
        } else {
            for (int i = favorites.length() - 1; i >= 0; i--) {
                JSONObject f = favorites.getJSONObject(i);
                if (f.optString("user").equals(u.getString("id")) && f.optInt("product") == product.getInt("id")) favorites.remove(i);
            }
        }
        return StandInServer.ok().put("msg", add ? "به برگزیده‌ها افزوده شد" : "از برگزیده‌ها برداشته شد");
    }

    // ---- persons ----

    private static JSONObject findPerson(StandInServer s, String id) {
        return id.matches("\\d{1,9}") ? MarketEndpoints.find(s.db.optJSONArray("persons"), Integer.parseInt(id)) : null;
    }

    /** The likes in the data plus those given here. */
    private static int likes(StandInServer s, JSONObject person) {
        JSONArray likers = s.db.optJSONObject("person_likes") == null ? null
                : s.db.optJSONObject("person_likes").optJSONArray(String.valueOf(person.optInt("id")));
        return person.optInt("likes") + (likers == null ? 0 : likers.length());
    }

    private static boolean bornToday(JSONObject person) {
        String birthday = person.optString("birthday");
        return birthday.length() == 10 && birthday.substring(5).equals(LocalDate.now().toString().substring(5));
    }

    /** A person as the cards and the page read it. */
    private static JSONObject card(StandInServer s, JSONObject person) throws JSONException {
        return s.withImageUrls(new JSONObject().put("person_id", person.getInt("id")).put("name_fa", person.optString("name_fa"))
                .put("name_en", person.optString("name_en")).put("photo", person.optString("photo"))
                .put("likes", likes(s, person)).put("birthday", person.optString("birthday"))
                .put("occupation", person.optString("occupation")), "photo");
    }

    /**
     * One page (from 1, "perpage" long) of the persons of a product (a "product" other than 0),
     * those matching "search" (names or occupation), or for "today" those born today first (their
     * birthday sent as "1", the card's born-today mark; the others' as "0") then the most liked.
     * An empty page is a refusal.
     */
    private static JSONObject persons(StandInServer s, Map<String, String> p) throws JSONException {
        String search = StandInServer.param(p, "search").toLowerCase(Locale.ROOT);
        boolean today = StandInServer.param(p, "today").equals("true");
        JSONObject product = StandInServer.param(p, "product").equals("0") ? null : product(s, p);
        List<JSONObject> found = new ArrayList<>();
        JSONArray persons = s.db.getJSONArray("persons");
        for (int i = 0; i < persons.length(); i++) {
            JSONObject person = persons.getJSONObject(i);
            if (product != null) {
                JSONArray ids = product.optJSONArray("persons");
                boolean in = false;
                for (int k = 0; ids != null && k < ids.length(); k++) in |= ids.optInt(k) == person.getInt("id");
                if (!in) continue;
            }
            if (!search.isEmpty() && !(person.optString("name_fa") + " " + person.optString("name_en") + " "
                    + person.optString("occupation")).toLowerCase(Locale.ROOT).contains(search)) continue;
            found.add(person);
        }
        if (today) found.sort(Comparator.comparing((JSONObject o) -> !bornToday(o))
                .thenComparing(Comparator.comparingInt((JSONObject o) -> likes(s, o)).reversed()));
        int page = Math.max(1, number(StandInServer.param(p, "page")));
        int perPage = number(StandInServer.param(p, "perpage"));
        if (perPage <= 0) perPage = 24;
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * perPage; i < Math.min(found.size(), page * perPage); i++) {
            JSONObject card = card(s, found.get(i));
            if (today) card.put("birthday", bornToday(found.get(i)) ? "1" : "0");
            list.put(card);
        }
        return list.length() == 0 ? StandInServer.fail(null) : StandInServer.ok().put("list", list);
    }

    /** The person's page: the card plus birthplace, nationality, biography and whether this user liked them. */
    private static JSONObject person(StandInServer s, Map<String, String> p) throws JSONException {
        JSONObject person = findPerson(s, StandInServer.param(p, "person"));
        if (person == null) return StandInServer.fail("شخص پیدا نشد");
        JSONObject u = s.authUser(p);
        JSONArray likers = s.db.optJSONObject("person_likes") == null ? null
                : s.db.optJSONObject("person_likes").optJSONArray(String.valueOf(person.getInt("id")));
        boolean liked = false;
        for (int i = 0; u != null && likers != null && i < likers.length(); i++) liked |= likers.optString(i).equals(u.getString("id"));
        return StandInServer.ok().put("person", card(s, person).put("birthplace", person.optString("birthplace"))
                .put("nationality", person.optString("nationality")).put("biography", person.optString("biography"))
                .put("liked", liked));
    }

    /** One like per user and person. */
    private static JSONObject like(StandInServer s, Map<String, String> p) throws JSONException {
        JSONObject u = s.authUser(p);
        if (u == null) return StandInServer.needLogin(p);
        JSONObject person = findPerson(s, StandInServer.param(p, "person"));
        if (person == null || !StandInServer.param(p, "like").equals("1")) return StandInServer.fail("شخص پیدا نشد");
        if (!s.db.has("person_likes")) s.db.put("person_likes", new JSONObject());
        String key = String.valueOf(person.getInt("id"));
        JSONObject all = s.db.getJSONObject("person_likes");
        if (!all.has(key)) all.put(key, new JSONArray());
        JSONArray likers = all.getJSONArray(key);
        for (int i = 0; i < likers.length(); i++)
            if (likers.optString(i).equals(u.getString("id"))) return StandInServer.fail("شما پیش‌تر این شخص را پسندیده‌اید");
        likers.put(u.getString("id"));
        return StandInServer.ok().put("likes", likes(s, person));
    }

    /** The URLs of the person's photos; none is a refusal. */
    private static JSONObject gallery(StandInServer s, Map<String, String> p) throws JSONException {
        JSONObject person = findPerson(s, StandInServer.param(p, "person"));
        JSONArray photos = person == null ? null : person.optJSONArray("gallery");
        if (photos == null || photos.length() == 0) return StandInServer.fail(null);
        JSONArray out = new JSONArray();
        for (int i = 0; i < photos.length(); i++)
            out.put(s.withImageUrls(new JSONObject().put("url", photos.getString(i)), "url").getString("url"));
        return StandInServer.ok().put("photos", out);
    }

    private static int number(String text) {
        return text.matches("\\d{1,9}") ? Integer.parseInt(text) : -1;
    }
}
