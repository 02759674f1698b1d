/*
 * Sends check_permission from the game and watches for the answer message sent back. With a
 * permission such as the camera denied, the guide dialog shows, the permissions are requested, and
 * the answer comes only after the guide is confirmed; a later call then answers without a new
 * dialog. With every permission the manifest asks for granted, there is no dialog and no request,
 * and the answer comes at once.
 */
package kr.co.sysavan.sspermission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;

import java.util.Arrays;

import kr.co.sysavan.AppTestBase;
import kr.co.sysavan.whoamianimals.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J02: the game's "check_permission" asks for denied permissions with the guide shown, then answers. */
public class CheckPermissionTest extends AppTestBase {
    /**
     * The exact message the game must receive; the tests count it through the size of what game()
     * and awaitGame() return.
     */
    private static final String ANSWER = "HostClientProxy.nativeSendMessageToClient(check_permission, SUCCESS_ALL)";

    @Test
    public void deniedPermissionShowsGuideOnceThenAnswers() throws Exception {
        fromGame("check_permission", "");
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide instanceof PermissionDialog && guide.isShowing());
        // While the guide is showing, the game gets no answer.
        assertEquals(0, game(ANSWER).size());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));

        guide.findViewById(R.id.permission_confirm).performClick();
        assertEquals(1, awaitGame(ANSWER, 1).size());
        assertFalse(guide.isShowing());

        fromGame("check_permission", ""); // guide confirmed: answered at once
        // The latest dialog is still the same object, so this second call showed no new dialog.
        assertSame(guide, ShadowDialog.getLatestDialog());
        assertEquals(2, awaitGame(ANSWER, 2).size());
    }

    @Test
    public void allGrantedAnswersWithoutGuide() throws Exception {
        String[] asked = activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(activity.getApplication()).grantPermissions(asked);
        fromGame("check_permission", "");
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(1, awaitGame(ANSWER, 1).size());
    }
}
