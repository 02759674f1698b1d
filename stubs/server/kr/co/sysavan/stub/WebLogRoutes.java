package kr.co.sysavan.stub;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the web log server (the app's http://log.example/q.php): takes the POSTed form
 * field "data" (a JSON object of the device's fields with the rows under "log"), keeps it and
 * answers 200.
 */
public final class WebLogRoutes {
    /** The "data" fields received, in order. */
    public static final List<String> received = new CopyOnWriteArrayList<>();

    private WebLogRoutes() {
    }

    static void register() {
        StubServer.route("/q.php", exchange -> {
            received.add(StubServer.params(StubServer.body(exchange)).get("data"));
            StubServer.send(exchange, 200, "{}");
        });
    }
}
