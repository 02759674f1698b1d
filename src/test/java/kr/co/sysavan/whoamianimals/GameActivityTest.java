/*
 * Drives the activity that AppTestBase starts and checks what the start left set up: logging off,
 * AppSetup's package name, the membership helper and a hidden progress bar. It also checks that
 * messages pass each way between host and game, through HostClientProxy, the TOAST call and a deep
 * link.
 */
package kr.co.sysavan.whoamianimals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import kr.co.sysavan.AppTestBase;
import kr.co.sysavan.anicommon.HostClientProxy;
import kr.co.sysavan.pinkfongid.membership.MembershipManager;
import kr.co.sysavan.pinkfongid.membership.ownedItems.MembershipHelperImpl;
import kr.co.sysavan.sspatcher.Logger;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J01, J02: the start's effects and the host/game messages. */
public class GameActivityTest extends AppTestBase {
    @Test
    public void startSetsUpAppAndProxies() {
        assertFalse(Logger.enabled);
        assertEquals(activity.getPackageName(), AppSetup.INSTANCE.getPackageName());
        assertTrue(MembershipManager.instance.getHelper() instanceof MembershipHelperImpl);

        HostClientProxy.sendMessageToClient("hello", "game");
        // The awaited text names the native call together with both of its arguments as the game
        // side receives them.
        assertEquals(1, awaitGame("HostClientProxy.nativeSendMessageToClient(hello, game)", 1).size());

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The progress bar is expected as the last child of android.R.id.content, gone until
        // setProgressVisible(true) shows it.
        View bar = content.getChildAt(content.getChildCount() - 1);
        assertTrue(bar instanceof ProgressBar && bar.getVisibility() == View.GONE);
        activity.setProgressVisible(true);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void toastAndPurchaseOpenRoundTrips() throws Exception {
        fromGame("TOAST", "hi");
        assertEquals("hi", ShadowToast.getTextOfLatestToast());

        // The deep link is handed to the running activity, which must pass its action query
        // parameter on to the game as the pair action and purchaseopen.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("app://open?action=purchaseopen")));
        assertEquals(1, awaitGame("HostClientProxy.nativeSendMessageToClient(action, purchaseopen)", 1).size());
    }
}
