/*
 * Runs SSGamePatcher's patch check against StubServer and checks the callbacks the game gets, the
 * files written, and the dialog and popup shown. A first check reports a first install, downloads
 * each listed file while reporting how many are done out of the total, and completes. A second
 * check with the cooldown off finds nothing new. Through SSUnityGamePatcher the game can trim the
 * update list before downloads resume. With the server down, the check either completes at once or
 * shows a dialog that finishes the activity, depending on setStartWithoutVersionInfo.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kr.co.sysavan.ssgamelib.unity.SSUnityGamePatcher;
import kr.co.sysavan.sspatcher.Patcher;
import kr.co.sysavan.stub.StubServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 11: the patch check from the game's entries. */
public class SSGamePatcherTest extends AppTestBase {
    /**
     * Base of the patch file URLs. getPatchFilePath maps each URL to its local file.
     */
    private static final String FILES = "https://patch.example/patch/files/";

    /** The files folder may outlive an earlier test's app: each test starts without patch files. */
    @Before
    public void noPatchFiles() {
        for (String name : new String[] {"animals.json", "stage1.txt"}) new File(SSGamePatcher.getPatchFilePath(FILES + name)).delete();
    }

    @After
    public void resetModes() {
        // Both modes are set through static calls, so they are turned off after each test to keep
        // later tests on the default path.
        SSGamePatcher.setUnityMode(false);
        SSGamePatcher.setStartWithoutVersionInfo(false);
    }

    @Test
    public void firstCheckDownloadsTheListedFiles() throws Exception {
        SSGamePatcher.initPatcher("cms", "app");
        assertEquals(1, awaitGame("SSGamePatcher.onPatchComplete", 1).size());
        assertEquals(1, game("SSGamePatcher.onFirstTimeAppInstall").size());
        // The two files report 1 of 2 and then 2 of 2.
        assertEquals(List.of("[game] SSGamePatcher.onNotiDownloadStatus(1, 2)", "[game] SSGamePatcher.onNotiDownloadStatus(2, 2)"),
                game("SSGamePatcher.onNotiDownloadStatus"));
        for (String name : new String[] {"animals.json", "stage1.txt"}) {
            // Downloaded bytes must match the copies under stubs/patch/files.
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/patch/files", name)),
                    Files.readAllBytes(Paths.get(SSGamePatcher.getPatchFilePath(FILES + name))));
        }
    }

    @Test
    public void secondCheckOfTheSameVersionDownloadsNothing() {
        SSGamePatcher.initPatcher("cms", "app");
        awaitGame("SSGamePatcher.onPatchComplete", 1);
        // The cooldown is turned off so that the second check runs right after the first.
        Patcher.Companion.getInstance().setCooldownEnabled(false);
        SSGamePatcher.initPatcher("cms", "app");
        assertEquals(2, awaitGame("SSGamePatcher.onPatchComplete", 2).size());
        // Only the first check announced files to update, and the download count is still 2, so a
        // second check of the same version downloads nothing.
        assertEquals(1, game("SSGamePatcher.onCheckToBeUpdatedFile").size());
        assertEquals(2, game("SSGamePatcher.onNotiDownloadStatus").size());
    }

    @Test
    public void aFileTheGameFiltersOutIsNotDownloaded() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        SSUnityGamePatcher unity = SSUnityGamePatcher.Companion.sharedInstance();
        // The handler receives every callback by function name. The list records the names for the
        // wait below and is copy-on-write because callbacks may arrive on another thread.
        unity.setUnityCBHandler((listener, func, json) -> {
            calls.add(func);
            // Asked which files to update, the game drops the stage1.txt entry from the JSON list
            // and hands the rest back through resumeCheckToBeUpdatedFile.
            if (func.equals("onSSPatcherCheckToBeUpdatedFileUnity")) {
                try {
                    JSONArray list = new JSONArray(json);
                    JSONArray kept = new JSONArray();
                    for (int i = 0; i < list.length(); i++) {
                        if (!list.getJSONObject(i).getString("url").endsWith("stage1.txt")) kept.put(list.get(i));
                    }
                    unity.resumeCheckToBeUpdatedFile(kept.toString());
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        // initHandler runs before initPatcher, which takes the two ids as a JSON object rather
        // than as separate strings.
        unity.initHandler();
        unity.initPatcher("{\"cmsId\":\"cms\",\"appId\":\"app\"}");
        waitFor(() -> calls.contains("onSSPatcherPatchComplete"));
        assertTrue(calls.contains("onSSPatcherPatchComplete"));
        // Only the entry the game kept was downloaded.
        assertTrue(unity.isPatchFileExist(FILES + "animals.json"));
        assertFalse(unity.isPatchFileExist(FILES + "stage1.txt"));
    }

    @Test
    public void serverDownCompletesWhenTheGameStartsWithoutVersionInfo() {
        StubServer.setDown(true);
        // With this mode on, a check that cannot reach the server still completes.
        SSGamePatcher.setStartWithoutVersionInfo(true);
        SSGamePatcher.initPatcher("cms", "app");
        assertEquals(1, awaitGame("SSGamePatcher.onPatchComplete", 1).size());
        // No file list was offered to the game and nothing was downloaded.
        assertTrue(game("SSGamePatcher.onCheckToBeUpdatedFile").isEmpty());
        assertFalse(SSGamePatcher.isPatchFileExist(FILES + "stage1.txt"));
    }

    @Test
    public void serverDownOtherwiseTellsTheUserAndCloses() throws Exception {
        StubServer.setDown(true);
        SSGamePatcher.initPatcher("cms", "app");
        // Without that mode the only sign of failure is the alert, so the test waits for it to
        // appear.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(game("SSGamePatcher.onPatchComplete").isEmpty());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Confirming the alert finishes the activity, and onPatchComplete was never sent.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closingTheEventPopupTellsTheGame() {
        SSGamePatcher.initPatcher("cms", "app");
        awaitGame("SSGamePatcher.onPatchComplete", 1);
        // Events are shown here only after the patch has completed.
        SSGamePatcher.showEvents();
        settle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The popup is the last child added to the content view, and clicking its first child
        // closes it.
        ViewGroup layer = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        layer.getChildAt(0).performClick();
        assertEquals(List.of("[game] SSGamePatcher.onEventPopupClosed(true)"), awaitGame("SSGamePatcher.onEventPopupClosed", 1));
        // Closing the popup also removes its layer from the content view.
        assertEquals(-1, content.indexOfChild(layer));
    }
}
