package kr.co.sysavan.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/**
 * Stand-in for the product server (the app's interactive*.service.example hosts): the product
 * page of stubs/product/interactive.json or ptv.json, with each product the asking account or rg
 * token owns (per the membership stand-in's receipts) marked owned, subscribed and no longer
 * purchasable.
 */
public final class ProductRoutes {
    private ProductRoutes() {
    }

    static void register() {
        StubServer.route("/api/product/v1/interactive", exchange -> page(exchange, "interactive"));
        StubServer.route("/api/product/v1/ptv", exchange -> page(exchange, "ptv"));
    }

    /** GET …?token&token_type&environment&application_id&market&lang */
    private static void page(HttpExchange exchange, String kind) throws IOException {
        Map<String, String> q = StubServer.params(exchange.getRequestURI().getRawQuery());
        String token = q.get("token");
        boolean byAccount = "access_token".equals(q.get("token_type"));
        Long owner = byAccount && token != null && token.indexOf('.') > 0 ? Long.valueOf(token.substring(0, token.indexOf('.'))) : null;
        JsonObject answer = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/product/" + kind + ".json")), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : answer.getAsJsonObject("page").getAsJsonArray("products")) {
            JsonObject product = e.getAsJsonObject();
            String sku = product.getAsJsonObject("inapp").get("inapp_id").getAsString();
            for (MembershipRoutes.Receipt r : MembershipRoutes.receipts) {
                boolean mine = byAccount ? owner != null && owner.equals(r.ownerUid) : token != null && token.equals(r.rgToken);
                boolean others = byAccount && owner != null && r.ownerUid != null && !owner.equals(r.ownerUid);
                if (!(mine || others) || !r.sku.equals(sku) || !r.market.equals(q.get("market")) || !r.pkg.equals(q.get("application_id"))) continue;
                boolean subs = !"nc-item".equals(product.get("type").getAsString());
                product.add("owned_item", MembershipRoutes.item(r));
                product.addProperty("is_subscribed", true);
                product.addProperty("is_binding_by_current_pid", owner != null && owner.equals(r.ownerUid));
                product.addProperty("purchasable", false);
                product.addProperty("purchase_status", !mine ? null : subs ? "already_subscribed" : "already_purchased");
            }
        }
        StubServer.send(exchange, 200, answer.toString());
    }
}
