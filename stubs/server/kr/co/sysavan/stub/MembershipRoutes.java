package kr.co.sysavan.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the membership server (the app's membership*.service.example hosts): it keeps the
 * store receipts apps register and answers the owned items they make. A receipt registered with a
 * signed-in account's token ("Bearer pid.random", as the sign-in stand-in makes them) belongs to
 * that pid; every receipt set also gets an rg token, the hash of its purchase tokens, by which its
 * items can be read back without an account.
 */
public final class MembershipRoutes {
    /** A registered receipt: one store purchase of an app. */
    public static final class Receipt {
        public final String market;
        public final String pkg;
        public final String sku;
        public final String token;
        public final String type;
        public final String rgToken;
        public final Long ownerUid;
        final long registered = System.currentTimeMillis() / 1000;

        Receipt(String market, String pkg, String sku, String token, String type, String rgToken, Long ownerUid) {
            this.market = market;
            this.pkg = pkg;
            this.sku = sku;
            this.token = token;
            this.type = type;
            this.rgToken = rgToken;
            this.ownerUid = ownerUid;
        }
    }

    /** Subscriptions run for 30 days from registration, as the store renews them. */
    private static final long SUBS_PERIOD = 30L * 24 * 60 * 60;

    public static final List<Receipt> receipts = new CopyOnWriteArrayList<>();

    private MembershipRoutes() {
    }

    static void register() {
        StubServer.route("/api/iapreceipt/v1/register_iapreceipts/", MembershipRoutes::registerReceipts);
        StubServer.route("/api/appservice/v1/owned_items/", MembershipRoutes::ownedItems);
        StubServer.route("/api/iapreceipt/v1/delete_iapreceipts/", MembershipRoutes::deleteReceipts);
    }

    /** POST …/register_iapreceipts/{market}/{package}, body {"receipt_data": {"receipts": [...]}}. */
    private static void registerReceipts(HttpExchange exchange) throws IOException {
        String[] path = segments(exchange);
        String market = path[4];
        String pkg = path[5];
        Long owner = owner(exchange);
        JsonArray sent = JsonParser.parseString(StubServer.body(exchange)).getAsJsonObject()
                .getAsJsonObject("receipt_data").getAsJsonArray("receipts");
        List<String> tokens = new ArrayList<>();
        for (JsonElement e : sent) tokens.add(e.getAsJsonObject().get("token").getAsString());
        String hash = hash("SHA-512", String.join("", tokens));
        String rgToken = tokens.isEmpty() ? null : hash("SHA-256", hash);
        for (JsonElement e : sent) {
            JsonObject r = e.getAsJsonObject();
            String token = r.get("token").getAsString();
            // A store receipt stays with the account that registered it first.
            Long bound = receipts.stream().filter(old -> old.token.equals(token) && old.ownerUid != null).map(old -> old.ownerUid).findFirst().orElse(owner);
            receipts.removeIf(old -> old.token.equals(token));
            receipts.add(new Receipt(market, pkg, r.get("iap_id").getAsString(), token, r.get("type").getAsString(), rgToken, bound));
        }
        List<Receipt> items = new ArrayList<>();
        for (Receipt r : receipts) {
            if (r.market.equals(market) && r.pkg.equals(pkg) && (owner != null ? owner.equals(r.ownerUid) : tokens.contains(r.token))) items.add(r);
        }
        JsonObject answer = items(items);
        answer.addProperty("is_receipt_registered", rgToken != null);
        answer.addProperty("rg_token", rgToken);
        answer.addProperty("receipt_hash", hash);
        StubServer.send(exchange, 200, answer.toString());
    }

    /** GET …/owned_items/{market}/{package}[/{rg_token}]: by rg token, else by the account's token. */
    private static void ownedItems(HttpExchange exchange) throws IOException {
        String[] path = segments(exchange);
        String rgToken = path.length > 6 ? path[6] : null;
        Long owner = owner(exchange);
        if (rgToken == null && owner == null) {
            StubServer.send(exchange, 401, "{\"error\":\"no account\"}");
            return;
        }
        List<Receipt> items = new ArrayList<>();
        for (Receipt r : receipts) {
            if (r.market.equals(path[4]) && r.pkg.equals(path[5])
                    && (rgToken != null ? rgToken.equals(r.rgToken) : owner.equals(r.ownerUid))) items.add(r);
        }
        JsonObject answer = items(items);
        answer.addProperty("receipt_hash", rgToken);
        StubServer.send(exchange, 200, answer.toString());
    }

    /** GET …/delete_iapreceipts/{market}?rg_token&owner_uid: removes that rg token's receipts. */
    private static void deleteReceipts(HttpExchange exchange) throws IOException {
        String market = segments(exchange)[4];
        Map<String, String> q = StubServer.params(exchange.getRequestURI().getRawQuery());
        String rgToken = q.get("rg_token");
        String ownerUid = q.get("owner_uid");
        int before = receipts.size();
        receipts.removeIf(r -> r.market.equals(market) && r.rgToken != null && r.rgToken.equals(rgToken)
                && (ownerUid == null || String.valueOf(r.ownerUid).equals(ownerUid)));
        StubServer.send(exchange, 200, "{\"deleted\":" + (before - receipts.size()) + "}");
    }

    private static JsonObject items(List<Receipt> list) {
        JsonArray items = new JsonArray();
        for (Receipt r : list) items.add(item(r));
        JsonObject answer = new JsonObject();
        answer.add("owned_items", items);
        return answer;
    }

    /** The owned item a receipt makes: a subscription runs its period, an in-app item for good. */
    static JsonObject item(Receipt r) {
        JsonObject item = new JsonObject();
        boolean subs = r.type.equals("subs");
        item.addProperty("vsku", r.sku);
        item.addProperty("kind", subs ? "subs" : "nc-item");
        item.add("included_vskus", new JsonArray());
        item.addProperty("begin_date", r.registered);
        if (subs) item.addProperty("end_date", r.registered + SUBS_PERIOD);
        item.addProperty("status", 0);
        item.addProperty("origin_market", r.market);
        item.addProperty("origin_bundle_or_pkg", r.pkg);
        item.addProperty("origin_inapp_id", r.sku);
        item.addProperty("origin_purchase_token", r.token);
        item.addProperty("owner_uid", r.ownerUid);
        item.addProperty("available", true);
        return item;
    }

    /** The pid of the account whose access token the request carries, or null. */
    static Long owner(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.indexOf('.') < 0) return null;
        try {
            return Long.parseLong(auth.substring(7, auth.indexOf('.')));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String[] segments(HttpExchange exchange) {
        // "/api/x/v1/name/{market}/{package}/…" splits into "", api, x, v1, name, market, …; the
        // leading "" is dropped so index 4 is the market.
        String[] all = exchange.getRequestURI().getPath().split("/");
        String[] path = new String[all.length - 1];
        System.arraycopy(all, 1, path, 0, path.length);
        return path;
    }

    private static String hash(String algorithm, String text) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%0" + digest.length * 2 + "x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
