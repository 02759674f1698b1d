package kr.co.sysavan;

import org.junit.Test;

/**
 * The start command (README): AppTestBase starts the app as Android does (MainApplication and the
 * launcher GameActivity from the manifest) with the server stand-in up; the native stand-in prints
 * what the app sends the game.
 */
public class AppLauncher extends AppTestBase {
    @Test
    public void start() throws Exception {
        System.out.println("[host] server stand-in at " + server);
        Thread.sleep(500);
        settle();
        System.out.println("[host] GameActivity resumed");
        controller.pause().stop().destroy();
        System.out.println("[host] closed");
    }
}
