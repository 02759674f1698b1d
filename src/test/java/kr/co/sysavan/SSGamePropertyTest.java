/*
 * Checks that string, int, double and boolean values saved through SSGameProperty with an
 * encryption seed read back the same after the activity is destroyed and a new GameActivity is set
 * up, and that a missing key gives its default. It also checks that the "property" preferences
 * file then holds exactly four entries, none of which shows a key or a stored value in plain text.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import kr.co.sysavan.whoamianimals.GameActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SSGamePropertyTest extends AppTestBase {
    @Test
    public void encryptedValuesComeBackAfterARestartAndAreNotStoredAsPlainText() {
        SSGameProperty.setEncryptSeed("a-seed-longer-than-16");
        SSGameProperty.setString("name", "Kim");
        SSGameProperty.setInt("stage", 12);
        SSGameProperty.setDouble("score", 0.1);
        SSGameProperty.setBool("sound", true);

        // The reads below run only after the first activity is torn down and a fresh GameActivity
        // is built.
        controller.pause().stop().destroy();
        Robolectric.buildActivity(GameActivity.class).setup();
        assertEquals("Kim", SSGameProperty.getString("name", ""));
        assertEquals(12, SSGameProperty.getInt("stage", 0));
        // A delta of 0 means 0.1 must come back exactly, with no rounding lost in encryption.
        assertEquals(0.1, SSGameProperty.getDouble("score", 0), 0);
        assertTrue(SSGameProperty.getBool("sound", false));
        assertEquals(5, SSGameProperty.getInt("missing", 5));

        // getAll().toString() puts every stored key and value into one string, so a plain key or
        // value anywhere shows up in the substring search below.
        String stored = activity.getSharedPreferences("property", Context.MODE_PRIVATE).getAll().toString();
        assertEquals(4, activity.getSharedPreferences("property", Context.MODE_PRIVATE).getAll().size());
        for (String plain : new String[]{"name", "Kim", "stage", "12", "score", "sound", "true"}) {
            assertFalse(plain, stored.contains(plain));
        }
    }
}
