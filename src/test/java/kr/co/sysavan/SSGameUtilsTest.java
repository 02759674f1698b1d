/*
 * Checks that SSGameUtils returns a non-empty device id that repeats on a second call. It also
 * checks that getNetworkState maps the active network to an SSGameNetworkState ordinal: mobile to
 * SSGameNetworkState3G, Wi-Fi to SSGameNetworkStateWifi and no network to SSGameNetworkStateNone.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class SSGameUtilsTest extends AppTestBase {
    @Test
    public void theDeviceIdIsStableAndTheNetworkStateFollowsConnectivity() {
        String id = SSGameUtils.getUniqueDeviceId();
        assertFalse(id.isEmpty());
        assertEquals(id, SSGameUtils.getUniqueDeviceId());

        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // Both cases are connected and differ only in network type, so the type alone picks the
        // state.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // getNetworkState returns an int, so it is compared with the enum constant's ordinal.
        assertEquals(SSGameUtils.SSGameNetworkState.SSGameNetworkState3G.ordinal(), SSGameUtils.getNetworkState());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(SSGameUtils.SSGameNetworkState.SSGameNetworkStateWifi.ordinal(), SSGameUtils.getNetworkState());
        // null means there is no active network at all.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(SSGameUtils.SSGameNetworkState.SSGameNetworkStateNone.ordinal(), SSGameUtils.getNetworkState());
    }
}
