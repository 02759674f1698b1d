package kr.co.sysavan;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import kr.co.sysavan.stub.StubServer;
import kr.co.sysavan.whoamianimals.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command (README): Robolectric creates MainApplication and the launcher GameActivity from
 * the manifest, with the server stand-in up; the native stand-in prints what the app sends the game.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        System.out.println("[host] server stand-in at " + StubServer.start());
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        System.out.println("[host] GameActivity resumed");
        controller.pause().stop().destroy();
        System.out.println("[host] closed");
    }
}
