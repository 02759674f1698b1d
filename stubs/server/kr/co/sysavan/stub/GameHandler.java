package kr.co.sysavan.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game server (PatcherConfig.PatcherSettingsProvider): under /game/ it takes JSON
 * POSTs and keeps players, counters, meta values, applied events and payment reports in memory.
 * Every call but registering and the event list needs a registered player's "playerKey" (401
 * otherwise).
 */
final class GameHandler implements HttpHandler {
    private static final class Player {
        final String id = UUID.randomUUID().toString();
        final String key = UUID.randomUUID().toString();
        final String name;
        final Map<String, String> meta = new HashMap<>();
        final Map<String, Integer> counters = new HashMap<>();
        final Set<Integer> applied = new HashSet<>();

        Player(String name) {
            this.name = name;
        }
    }

    private final Map<String, Player> players = new HashMap<>();
    /** "facebook:uid" / "kakao:uid" to the player registered with it. */
    private final Map<String, Player> connected = new HashMap<>();
    private final JSONArray payments = new JSONArray();

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            answer(exchange);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void answer(HttpExchange exchange) throws IOException, JSONException {
        String call = exchange.getRequestURI().getPath().substring("/game/".length());
        JSONObject in = new JSONObject(StubServer.body(exchange));
        if (call.equals("player/register")) {
            String connect = in.optString("connect") + ":" + in.optString("uid");
            Player p = connected.get(connect);
            if (p == null) {
                p = new Player(in.optString("realm") + "-" + (players.size() + 1));
                players.put(p.key, p);
                if (!in.optString("connect").isEmpty()) connected.put(connect, p);
            }
            StubServer.send(exchange, 200, new JSONObject().put("id", p.id).put("name", p.name).put("key", p.key).put("online", true).toString());
            return;
        }
        if (call.equals("events")) {
            JSONArray events = new JSONArray().put(new JSONObject().put("id", 1).put("title", "Welcome gift").put("state", "active"));
            if (in.optBoolean("addSuspended")) events.put(new JSONObject().put("id", 2).put("title", "Winter party").put("state", "suspended"));
            StubServer.send(exchange, 200, new JSONObject().put("events", events).toString());
            return;
        }
        Player p = players.get(in.optString("playerKey"));
        if (p == null) {
            StubServer.send(exchange, 401, "{\"error\":\"not registered\"}");
            return;
        }
        String key = in.optString("key");
        JSONObject out = new JSONObject().put("key", key);
        switch (call) {
            case "events/apply":
                out.put("result", in.optInt("id") == 1 && p.applied.add(1) ? 1 : 0);
                break;
            case "counter/set":
                p.counters.merge(key, in.optInt("add"), Integer::sum);
                // fall through: answers the new count
            case "counter/get":
                out.put("value", p.counters.getOrDefault(key, 0));
                break;
            case "meta/set":
                p.meta.put(key, in.optString("value"));
                // fall through
            case "meta/get":
                out.put("value", p.meta.getOrDefault(key, ""));
                break;
            case "meta/clear":
                p.meta.remove(key);
                break;
            case "meta/extension":
                String value = in.optString("value");
                if (in.optString("oper").equals("add")) {
                    value = String.valueOf(Long.parseLong(p.meta.getOrDefault(key, "0")) + Long.parseLong(value));
                }
                p.meta.put(key, value);
                out.put("value", value).put("tag", in.optString("tag"));
                break;
            case "meta/connect":
                Player other = connected.get(in.optString("connect") + ":" + in.optString("uid"));
                if (other == null) {
                    StubServer.send(exchange, 404, "{}");
                    return;
                }
                out.put("value", other.meta.getOrDefault(key, ""));
                break;
            case "connect/kakao/payment":
                payments.put(in);
                break;
            default:
                StubServer.send(exchange, 404, "{}");
                return;
        }
        StubServer.send(exchange, 200, out.toString());
    }
}
