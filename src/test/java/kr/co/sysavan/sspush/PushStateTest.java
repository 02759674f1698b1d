package kr.co.sysavan.sspush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import kr.co.sysavan.AppTestBase;
import kr.co.sysavan.SSGamePush;

import org.junit.Test;

/** J15: push off/on and the badge count the game sets are kept, and the next start keeps them. */
public class PushStateTest extends AppTestBase {
    @Test
    public void pushStateAndBadgeSurviveRestart() {
        SSGamePush.unregisterPush();
        SSGamePush.setBadgeCnt(7);
        activity.getApplication().onCreate(); // the next start: AppSetup registers push again

        SharedPreferences kept = activity.getSharedPreferences(PushRegistrar.PREFS, Context.MODE_PRIVATE);
        assertFalse(kept.getBoolean(PushRegistrar.KEY_ENABLED, true));
        assertEquals(7, kept.getInt(PushRegistrar.KEY_BADGE, 0));
        SSGamePush.registerPush();
        assertTrue(kept.getBoolean(PushRegistrar.KEY_ENABLED, false));
    }
}
