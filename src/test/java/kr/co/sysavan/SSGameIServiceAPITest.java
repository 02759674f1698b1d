/*
 * Drives the game-server calls of SSGameIServiceAPI and checks the callback lines they send to the
 * game. The last helper waits for the n-th callback of a method, checks that no extra one arrived,
 * and strips the prefix, so asserts read like onCounter(true, stars, 2). Most tests call
 * register() first to put the player in a realm. The final test shows that a call made before
 * registering fails.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Issue 14: the game server account and data through SSGameIServiceAPI. */
public class SSGameIServiceAPITest extends AppTestBase {
    private static final String API = "SSGameIServiceAPI.";

    /**
     * n counts every callback of that method since the test began, so a second call of the same
     * method is read with n = 2.
     */
    private String last(String method, int n) {
        List<String> got = awaitGame(API + method + "(", n);
        assertEquals(n, got.size());
        return got.get(n - 1).substring(("[game] " + API).length());
    }

    private void register() {
        SSGameIServiceAPI.playerRegisterToRealm("forest");
        // Registering must report true for both of its flags.
        assertEquals("onPlayerRegisterToRealm(true, true)", last("onPlayerRegisterToRealm", 1));
    }

    @Test
    public void registerThenSetGetAndClearAMetaValue() {
        register();
        assertTrue(SSGameIServiceAPI.isLoggedIn());
        SSGameIServiceAPI.playerSetMetaByKey("stage", "3");
        assertEquals("onPlayerSetMetaByKey(true)", last("onPlayerSetMetaByKey", 1));
        SSGameIServiceAPI.playerGetMetaByKey("stage");
        String meta = "{\"key\":\"stage\",\"value\":\"3\"}";
        assertEquals("onPlayerGetMetaByKey(true, " + meta + ")", last("onPlayerGetMetaByKey", 1));
        // The local copy returns the same JSON the get callback carried.
        assertEquals(meta, SSGameIServiceAPI.playerGetLocalMetaByKey("stage"));
        SSGameIServiceAPI.playerClearMetaByKey("stage", "cleared");
        // The second argument of the clear comes back unchanged in its callback.
        assertEquals("onPlayerClearMetaByKey(true, cleared)", last("onPlayerClearMetaByKey", 1));
        SSGameIServiceAPI.playerGetMetaByKey("stage");
        // After clearing, the key still reads back, with an empty value.
        assertEquals("onPlayerGetMetaByKey(true, {\"key\":\"stage\",\"value\":\"\"})", last("onPlayerGetMetaByKey", 2));
    }

    @Test
    public void aCounterReadAfterTwoIncrements() {
        register();
        // Two calls with true and then one with false report the count 2 on the third callback.
        SSGameIServiceAPI.counter("stars", true);
        last("onCounter", 1);
        SSGameIServiceAPI.counter("stars", true);
        last("onCounter", 2);
        SSGameIServiceAPI.counter("stars", false);
        assertEquals("onCounter(true, stars, 2)", last("onCounter", 3));
    }

    @Test
    public void theEventList() {
        SSGameIServiceAPI.eventList(false);
        assertEquals("onEventList(true, {\"events\":[{\"id\":1,\"title\":\"Welcome gift\",\"state\":\"active\"}]})", last("onEventList", 1));
    }

    @Test
    public void aCallBeforeRegisteringFails() {
        assertFalse(SSGameIServiceAPI.isLoggedIn());
        SSGameIServiceAPI.playerGetMetaByKey("stage");
        // Before registering, the get fails with an empty JSON object.
        assertEquals("onPlayerGetMetaByKey(false, {})", last("onPlayerGetMetaByKey", 1));
    }
}
