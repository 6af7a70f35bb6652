// Stand-in for the app's media server (the market's part), not the real service: the two homes
// (slides and sections of products), the genres with their counts, the category tree and the
// products list, filtered, sorted, searched and paged. Seed data: "categories", "genres",
// "products", "home", "learning_home" in data.json (category providers are ids in "providers").
package server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MarketEndpoints {

    /** The products list's page size when the app names none. */
    private static final int PAGE_SIZE = 24;

    private MarketEndpoints() {
    }

    static void register(StandInServer s) {
        s.on("media/home", p -> home(s, p));
        s.on("media/genre/list", p -> genres(s));
        s.on("media/category/list", p -> categories(s, p));
        s.on("media/product/list", p -> products(s, p));
    }

    // ---- home ----

    /** The movies home, or the learning home for type "learning": slides and sections with their products. */
    private static JSONObject home(StandInServer s, Map<String, String> p) throws JSONException {
        JSONObject home = s.db.getJSONObject(StandInServer.param(p, "type").equals("learning") ? "learning_home" : "home");
        JSONArray slides = new JSONArray();
        for (int i = 0; i < home.getJSONArray("slides").length(); i++)
            slides.put(s.withImageUrls(new JSONObject(home.getJSONArray("slides").getJSONObject(i).toString()), "bg"));
        JSONArray sections = new JSONArray();
        for (int i = 0; i < home.getJSONArray("sections").length(); i++) {
            JSONObject section = new JSONObject(home.getJSONArray("sections").getJSONObject(i).toString());
            JSONArray ids = (JSONArray) section.remove("products");
            JSONArray list = new JSONArray();
            for (int k = 0; ids != null && k < ids.length(); k++) {
                JSONObject product = find(s.db.getJSONArray("products"), ids.getInt(k));
                if (product != null) list.put(card(s, product));
            }
            sections.put(s.withImageUrls(section.put("list", list), "bg"));
        }
        return StandInServer.ok().put("slides", slides).put("sections", sections).put("slidetime", home.optInt("slidetime"));
    }

    // ---- genres ----

    /** Every genre with the number of products in it. */
    private static JSONObject genres(StandInServer s) throws JSONException {
        JSONArray genres = s.db.getJSONArray("genres"), products = s.db.getJSONArray("products"), out = new JSONArray();
        for (int i = 0; i < genres.length(); i++) {
            JSONObject genre = genres.getJSONObject(i);
            int count = 0;
            for (int k = 0; k < products.length(); k++)
                if (contains(products.getJSONObject(k).optJSONArray("genres"), genre.getInt("id"))) count++;
            out.put(new JSONObject().put("id", genre.getInt("id")).put("name", genre.getString("name")).put("count", count));
        }
        return out.length() == 0 ? StandInServer.fail(null) : StandInServer.ok().put("genres", out);
    }

    // ---- categories ----

    /**
     * One category with its subcategories ("cat"), or the top categories of the tree: the learning
     * ones for type "learning", the others otherwise, only those of a "provider" when one is given.
     * Nothing to show is a refusal.
     */
    private static JSONObject categories(StandInServer s, Map<String, String> p) throws JSONException {
        JSONObject root = s.db.getJSONObject("categories");
        JSONArray out = new JSONArray();
        String cat = StandInServer.param(p, "cat");
        if (!cat.isEmpty()) {
            List<JSONObject> path = cat.matches("\\d{1,9}") ? path(root, Integer.parseInt(cat)) : null;
            if (path != null) out.put(node(s, path.get(path.size() - 1), provider(path)));
        } else {
            boolean learning = StandInServer.param(p, "type").equals("learning");
            String provider = StandInServer.param(p, "provider");
            JSONArray top = root.optJSONArray("subcats");
            for (int i = 0; top != null && i < top.length(); i++) {
                JSONObject node = top.getJSONObject(i);
                if (node.optBoolean("learning") != learning) continue;
                if (!provider.isEmpty() && !provider.equals(String.valueOf(node.optInt("provider")))) continue;
                out.put(node(s, node, node.optInt("provider")));
            }
        }
        return out.length() == 0 ? StandInServer.fail(null) : StandInServer.ok().put("cats", out);
    }

    /** A category as the app reads it: its provider's name, the count of its products, its subcategories. */
    private static JSONObject node(StandInServer s, JSONObject node, int providerId) throws JSONException {
        int id = node.getInt("id");
        int count = 0;
        JSONArray products = s.db.getJSONArray("products");
        for (int i = 0; i < products.length(); i++)
            if (inCategory(s, products.getJSONObject(i), id)) count++;
        JSONObject provider = find(s.db.optJSONArray("providers"), providerId);
        JSONArray subcats = new JSONArray();
        JSONArray children = node.optJSONArray("subcats");
        for (int i = 0; children != null && i < children.length(); i++) {
            JSONObject child = children.getJSONObject(i);
            subcats.put(node(s, child, child.has("provider") ? child.getInt("provider") : providerId));
        }
        return new JSONObject().put("id", id).put("name", node.getString("name"))
                .put("provider", provider == null ? "" : provider.getString("name"))
                .put("count", count).put("subcats", subcats);
    }

    /** The nodes from the root down to the category of this id, or null. */
    private static List<JSONObject> path(JSONObject node, int id) throws JSONException {
        if (node.getInt("id") == id) {
            List<JSONObject> path = new ArrayList<>();
            path.add(node);
            return path;
        }
        JSONArray children = node.optJSONArray("subcats");
        for (int i = 0; children != null && i < children.length(); i++) {
            List<JSONObject> path = path(children.getJSONObject(i), id);
            if (path != null) {
                path.add(0, node);
                return path;
            }
        }
        return null;
    }

    /** The provider of the last node of the path: its own, or the nearest one above it. */
    private static int provider(List<JSONObject> path) {
        for (int i = path.size() - 1; i >= 0; i--)
            if (path.get(i).has("provider")) return path.get(i).optInt("provider");
        return 0;
    }

    private static boolean inCategory(StandInServer s, JSONObject product, int categoryId) throws JSONException {
        List<JSONObject> path = path(s.db.getJSONObject("categories"), product.optInt("cat"));
        if (path == null) return false;
        for (JSONObject node : path) if (node.getInt("id") == categoryId) return true;
        return false;
    }

    private static boolean isLearning(StandInServer s, JSONObject product) throws JSONException {
        List<JSONObject> path = path(s.db.getJSONObject("categories"), product.optInt("cat"));
        if (path == null) return false;
        for (JSONObject node : path) if (node.optBoolean("learning")) return true;
        return false;
    }

    // ---- products ----

    /**
     * One page (from 1, "perpage" long) of the products that match every filter given: category
     * (outside the learning branches), cat, learningcat (inside them), genre, type, person,
     * provider, pack and search (in the name); sorted newest, popular or cheapest first, else in
     * the data's order. An empty page is a refusal.
     */
    private static JSONObject products(StandInServer s, Map<String, String> p) throws JSONException {
        String category = StandInServer.param(p, "category"), cat = StandInServer.param(p, "cat");
        String learningCat = StandInServer.param(p, "learningcat"), search = StandInServer.param(p, "search");
        List<JSONObject> found = new ArrayList<>();
        JSONArray products = s.db.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            if (!category.isEmpty() && (!inCategory(s, product, number(category)) || isLearning(s, product))) continue;
            if (!cat.isEmpty() && !inCategory(s, product, number(cat))) continue;
            if (!learningCat.isEmpty() && (!inCategory(s, product, number(learningCat)) || !isLearning(s, product))) continue;
            if (!matches(p, "genre", product.optJSONArray("genres"))) continue;
            if (!matches(p, "person", product.optJSONArray("persons"))) continue;
            if (!matches(p, "type", product.opt("type"))) continue;
            if (!matches(p, "provider", product.opt("provider"))) continue;
            if (!matches(p, "pack", product.opt("pack"))) continue;
            if (!search.isEmpty() && !product.getString("name").toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT)))
                continue;
            found.add(product);
        }
        switch (StandInServer.param(p, "sort")) {
            case "newest":
                found.sort(Comparator.comparing((JSONObject o) -> o.optString("date")).reversed());
                break;
            case "popular":
                found.sort(Comparator.comparingInt((JSONObject o) -> o.optInt("visits")).reversed());
                break;
            case "cheapest":
                found.sort(Comparator.comparingInt((JSONObject o) -> o.optInt("price")));
                break;
            default:
                break;
        }
        int page = Math.max(1, number(StandInServer.param(p, "page")));
        int perPage = number(StandInServer.param(p, "perpage"));
        if (perPage <= 0) perPage = PAGE_SIZE;
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * perPage; i < Math.min(found.size(), page * perPage); i++) list.put(card(s, found.get(i)));
        return list.length() == 0 ? StandInServer.fail(null) : StandInServer.ok().put("list", list);
    }

    /** A product as the lists show it: id, name, thumbnail, its category's name and its price. */
    static JSONObject card(StandInServer s, JSONObject product) throws JSONException {
        List<JSONObject> path = path(s.db.getJSONObject("categories"), product.optInt("cat"));
        return s.withImageUrls(new JSONObject().put("id", product.getInt("id")).put("name", product.getString("name"))
                .put("thumb", product.optString("thumb"))
                .put("category", path == null ? "" : path.get(path.size() - 1).getString("name"))
                .put("price", product.optInt("price")), "thumb");
    }

    /** Whether the value (or one of the values) equals the named param; an absent param matches all. */
    private static boolean matches(Map<String, String> p, String name, Object value) {
        String wanted = StandInServer.param(p, name);
        if (wanted.isEmpty()) return true;
        if (value instanceof JSONArray) {
            JSONArray values = (JSONArray) value;
            for (int i = 0; i < values.length(); i++) if (wanted.equals(String.valueOf(values.opt(i)))) return true;
            return false;
        }
        return value != null && wanted.equals(String.valueOf(value));
    }

    private static boolean contains(JSONArray values, int id) {
        for (int i = 0; values != null && i < values.length(); i++) if (values.optInt(i) == id) return true;
        return false;
    }

    static JSONObject find(JSONArray items, int id) {
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && item.optInt("id") == id) return item;
        }
        return null;
    }

    private static int number(String text) {
        return text.matches("\\d{1,9}") ? Integer.parseInt(text) : -1;
    }
}
