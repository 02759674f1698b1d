/*
 * Tests the kids-lock quiz, the more-apps page and a page entry, reached through KidsLockProxy and
 * MembershipProxy. The quiz is a dialog with two operands. tapRightAnswer clicks the digit for
 * their sum, closeQuiz clicks the dialog's close button, and answerQuiz also advances the main
 * looper by the one second the quiz's check takes. The more-apps tests call a private moreApps by
 * reflection, feed a link to its WebViewClient, and then inspect the activities started from the
 * test activity.
 */
package kr.co.sysavan.anicommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import kr.co.sysavan.AppTestBase;
import kr.co.sysavan.moreapps.MoreAppsView;
import kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductActivity;
import kr.co.sysavan.quiz.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** J22 kids lock, J27 more apps, J28 pages: from the game's entry methods. */
public class KidsLockMoreAppsTest extends AppTestBase {
    /**
     * Each digit's button sits at the index equal to that digit, so DIGITS[sum] is the right
     * answer; a sum above 9 would throw.
     */
    private static final int[] DIGITS = {R.id.number_0, R.id.number_1, R.id.number_2, R.id.number_3, R.id.number_4,
            R.id.number_5, R.id.number_6, R.id.number_7, R.id.number_8, R.id.number_9};

    @Before
    public void clickSound() {
        // Gives every media source an empty MediaInfo, so any MediaPlayer the quiz creates can
        // prepare under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /** Answers the quiz on screen right, and lets its one-second check run. */
    public static void answerQuiz() {
        tapRightAnswer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void tapRightAnswer() {
        Dialog quiz = ShadowDialog.getLatestDialog();
        int sum = Integer.parseInt(((TextView) quiz.findViewById(R.id.operand_left)).getText().toString())
                + Integer.parseInt(((TextView) quiz.findViewById(R.id.operand_right)).getText().toString());
        // For example, operands 3 and 4 click number_7.
        quiz.findViewById(DIGITS[sum]).performClick();
    }

    static void closeQuiz() {
        ShadowDialog.getLatestDialog().findViewById(R.id.close_button).performClick();
    }

    @Test
    public void kidsLockSendsTheQuizOutcomeWithTheCallersTag() {
        KidsLockProxy.showKidsLock("parents");
        settle();
        answerQuiz();
        assertEquals(List.of("[game] KidsLockProxy.nativeSendKidsLockResult(true, parents)"),
                awaitGame("KidsLockProxy", 1));

        KidsLockProxy.showKidsLock("shop");
        settle();
        closeQuiz();
        // The second lock adds a second line, echoing its own tag along with false for the closed
        // quiz.
        assertEquals("[game] KidsLockProxy.nativeSendKidsLockResult(false, shop)", awaitGame("KidsLockProxy", 2).get(1));
    }

    @Test
    public void aQuizClosedDuringTheCheckReportsOnlyTheClose() {
        KidsLockProxy.showKidsLock("shop");
        settle();
        tapRightAnswer();
        // The quiz is closed before its one-second check runs, so only the close result is sent
        // and no later true follows.
        closeQuiz();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("[game] KidsLockProxy.nativeSendKidsLockResult(false, shop)"), game("KidsLockProxy"));
    }

    private void followLinkOnMoreApps() throws Exception {
        Method moreApps = MembershipProxy.class.getDeclaredMethod("moreApps");
        moreApps.setAccessible(true);
        moreApps.invoke(null);
        settle();
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        MoreAppsView page = (MoreAppsView) content.getChildAt(0);
        // Calls the page's WebViewClient directly, as though the page itself had followed the
        // link.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://example.com/apps/1");
        settle();
    }

    @Test
    public void moreAppsLetsALinkOutOnlyPastTheQuiz() throws Exception {
        followLinkOnMoreApps();
        closeQuiz();
        settle();
        // Closing the quiz blocks the link, so no activity is started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        followLinkOnMoreApps();
        answerQuiz();
        settle();
        // Most recent first: the product page, after the link.
        assertEquals(ProductActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/apps/1", link.getDataString());
    }

    @Test
    public void pageEntryOpensItsUrl() {
        MembershipProxy.privacyEn();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.company.example/en/privacy/", page.getDataString());
    }
}
