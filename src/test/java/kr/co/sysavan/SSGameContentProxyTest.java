/*
 * Downloads files through SSGameContentProxy's static entries and reads back the state callbacks
 * the game receives, one recorded line per state. The states helper folds the lines for one URL
 * into a string of state digits, so each test can match the whole sequence with a regex. The
 * sequence is a run of 1s and then 2 for a good download, 6 in the checksum test, and 4 after a
 * cancel. Downloaded bytes are compared with the local copies under stubs/content.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

/** Issue 12: content files downloaded through SSGameContentProxy. */
public class SSGameContentProxyTest extends AppTestBase {
    private static final String BASE = "https://files.example/content/";
    /**
     * Prefix of a recorded state line. The test appends the URL and a comma, so one URL never
     * matches a longer URL that begins with it.
     */
    private static final String STATE = "SSGameContentProxy.onSSGameContentProxyDownloadState(";

    /** The states reported for url, in order, e.g. "112". */
    private String states(String url) {
        StringBuilder out = new StringBuilder();
        // The state is the character just before the closing parenthesis, so a line ending in "2)"
        // adds '2'. This works only for single-digit states.
        for (String line : game(STATE + url + ",")) out.append(line.charAt(line.length() - 2));
        return out.toString();
    }

    private String awaitStates(String url, char last) throws InterruptedException {
        // Waits until the expected final state has appeared, then reads the full sequence again so
        // that any states reported in the meantime are included.
        waitFor(() -> states(url).indexOf(last) >= 0);
        return states(url);
    }

    @Test
    public void twoFilesAreDownloadedWithTheirStatesInOrder() throws Exception {
        for (String name : new String[] {"lion.txt", "bird.txt"}) {
            // The expected checksum is computed from the local copy, and download must return true
            // for it.
            assertTrue(SSGameContentProxy.download(BASE + name, SSGamePatcher.calcMD5("stubs/content/" + name), true));
        }
        for (String name : new String[] {"lion.txt", "bird.txt"}) {
            // Passes when one or more 1s are followed by a single 2 and nothing after it.
            assertTrue(awaitStates(BASE + name, '2').matches("1+2"));
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/content", name)),
                    Files.readAllBytes(Paths.get(SSGameContentProxy.getFilePathFromUrl(BASE + name))));
        }
    }

    @Test
    public void aWrongChecksumReportsTheErrorState() throws Exception {
        SSGameContentProxy.download(BASE + "bird.txt", "00000000000000000000000000000000", true);
        assertTrue(awaitStates(BASE + "bird.txt", '6').matches("1+6"));
    }

    @Test
    public void aCancelledDownloadReportsCanceledAndLeavesNoFile() throws Exception {
        String url = BASE + "stream/4000000";
        SSGameContentProxy.download(url, "", false);
        // Cancelling only after the first state has arrived ensures the transfer has already
        // started.
        awaitGame(STATE + url, 1);
        SSGameContentProxy.cancelDownload(url);
        assertTrue(awaitStates(url, '4').matches("1+4"));
        // The pause gives late callbacks time to arrive. Once the expected run is removed nothing
        // may remain, so no state may follow the cancel.
        Thread.sleep(200);
        assertEquals("", states(url).replaceFirst("1+4", ""));
        // A cancelled download must not leave a file at its target path.
        assertFalse(new File(SSGameContentProxy.getFilePathFromUrl(url)).exists());
    }
}
