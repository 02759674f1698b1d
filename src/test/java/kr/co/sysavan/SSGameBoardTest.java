/*
 * Opens the community board dialog through SSGameBoard and checks the URL its web view loaded. It
 * then feeds the view's client an ssboard close command. The close must both reach the game as
 * onSSGameBoardViewClose and dismiss the dialog.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J12: the community board, closed by its page's ssboard:// command. */
public class SSGameBoardTest extends AppTestBase {
    @Test
    public void boardOpensWithItsUrlAndReportsTheClose() {
        CookieSyncManager.createInstance(activity); // a device's WebView does this on creation
        SSGameBoard.INSTANCE.showBoardPage("set1", "board2", "Talk", "", true, "Mia", "", "");
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView page = dialog.findViewById(kr.co.sysavan.ssboard.R.id.wv_main);
        Uri url = Uri.parse(shadowOf(page).getLastLoadedUrl());
        // With the query cleared, only the path is left: the first two arguments, set1 and board2,
        // followed by a write segment.
        assertEquals("https://community.example/set1/board2/write", url.buildUpon().clearQuery().build().toString());
        // The sixth argument becomes the name parameter and the third becomes board_title.
        assertEquals("Mia", url.getQueryParameter("name"));
        assertEquals("Talk", url.getQueryParameter("board_title"));
        assertEquals(null, url.getQueryParameter("board_uid"));

        // Calling shouldOverrideUrlLoading directly plays the page navigating to the command URL.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "ssboard://cmd?action=close");
        assertEquals(1, awaitGame("SSGameBoard.onSSGameBoardViewClose", 1).size());
        assertFalse(dialog.isShowing());
    }
}
