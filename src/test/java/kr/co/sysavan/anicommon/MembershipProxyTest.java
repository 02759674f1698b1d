/*
 * Tests MembershipProxy's purchase, owned-item sync, sign-in, sign-out and geo-IP entries against
 * BillingSwitch and the stub membership server. Before each test, billing is cleared, receipts are
 * emptied and the account is signed out. After each test, billing is set back to unpaid. Outcomes
 * are game lines: nativeSendOwnedItems carries a code and the owned ids, and
 * nativeSendMembershipResult carries a code and a value. buy, restore, awaitSync and finishSignIn
 * wrap the steps the tests repeat.
 */
package kr.co.sysavan.anicommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;


import com.android.billingclient.api.BillingSwitch;

import java.lang.reflect.Method;
import java.util.List;

import kr.co.sysavan.AppTestBase;
import kr.co.sysavan.pinkfongid.SignInActivity;
import kr.co.sysavan.pinkfongid.membership.MembershipManager;
import kr.co.sysavan.stub.MembershipRoutes;
import kr.co.sysavan.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

/** Issues 5 and 6: purchase, owned-item sync and the account jobs, from the game's entries. */
public class MembershipProxyTest extends AppTestBase {
    private static final String MONTHLY = "whoamianimals.subs.monthly";
    private static final String SEA = "whoamianimals.pack.sea";
    /**
     * Prefixes of the two game callbacks the tests look for, each with its opening parenthesis.
     */
    private static final String OWNED = "MembershipProxy.nativeSendOwnedItems(";
    private static final String RESULT = "MembershipProxy.nativeSendMembershipResult(";

    @Before
    public void freshAccounts() {
        BillingSwitch.clear();
        MembershipRoutes.receipts.clear();
        MembershipManager.getIdClient().signOut(r -> { });
    }

    @After
    public void unpaid() {
        BillingSwitch.setPaid(false);
    }

    @Test
    public void paidSubscriptionReachesGameAndServer() {
        BillingSwitch.setPaid(true);
        MembershipProxy.purchase(2, MONTHLY);
        // A paid purchase of kind 2 gives owned-item code 8, with each id being the sku prefixed
        // by kr.co.sysavan. The server also receives the receipt.
        assertEquals("[game] " + OWNED + "8, [kr.co.sysavan." + MONTHLY + "])", awaitGame(OWNED, 1).get(0));
        assertEquals(MONTHLY, MembershipRoutes.receipts.get(0).sku);
    }

    @Test
    public void unpaidPurchaseSendsNoOwnedId() throws Exception {
        MembershipProxy.purchase(2, MONTHLY);
        // A fixed half-second wait, because the test checks that a line never appears.
        Thread.sleep(500);
        assertTrue(game(OWNED).isEmpty());
        assertTrue(MembershipRoutes.receipts.isEmpty());
    }

    @Test
    public void syncReturnsBothRegisteredItems() throws Exception {
        buy(2, MONTHLY);
        buy(0, SEA);
        restore();
        // Sync answers use code 10, and both purchases must show up in one answer.
        String line = awaitSync(l -> l.contains("kr.co.sysavan." + MONTHLY) && l.contains("kr.co.sysavan." + SEA));
        assertTrue(line, line.contains("kr.co.sysavan." + MONTHLY) && line.contains("kr.co.sysavan." + SEA));
    }

    @Test
    public void syncWithServerDownSendsCachedItems() throws Exception {
        buy(2, MONTHLY);
        // With the server down during restore, the answer still lists the subscription bought
        // earlier.
        StubServer.setDown(true);
        restore();
        String cached = "[game] " + OWNED + "10, [kr.co.sysavan." + MONTHLY + "])";
        assertEquals(cached, awaitSync(cached::equals));
    }

    @Test
    public void signInThenCheckAuthorizedAnswersEmail() {
        MembershipProxy.checkAuthorized();
        // Before sign-in, the answer is code 2 with an empty value.
        assertEquals("[game] " + RESULT + "2, )", awaitGame(RESULT, 1).get(0));
        MembershipProxy.signIn();
        finishSignIn(true);
        MembershipProxy.checkAuthorized();
        List<String> lines = awaitGame(RESULT + "2, player@example.com)", 2);
        assertEquals(2, lines.size());
    }

    @Test
    public void cancelledSignInLeavesNobodySignedIn() {
        MembershipProxy.signIn();
        finishSignIn(false);
        // A cancelled sign-in sends no membership result.
        assertTrue(game(RESULT).isEmpty());
        MembershipProxy.checkAuthorized();
        assertEquals("[game] " + RESULT + "2, )", awaitGame(RESULT, 1).get(0));
    }

    @Test
    public void signOutWithSubscriptionAsksThenSignsOut() {
        MembershipProxy.signIn();
        finishSignIn(true);
        buy(2, MONTHLY);
        MembershipProxy.signOut();
        // The confirmation dialog is shown because a subscription is owned.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(kr.co.sysavan.pinkfongid.membership.R.string.logout_confirm_message),
                shadowOf(dialog).getMessage().toString());
        // After the negative button, the empty code-2 result shows that sign-out went ahead.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        awaitGame(RESULT + "2, )", 1);
        MembershipProxy.checkAuthorized();
        // A second empty result, from checkAuthorized, confirms that nobody is signed in.
        assertEquals(2, awaitGame(RESULT + "2, )", 2).size());
    }

    @Test
    public void checkGeoIpAnswersRegion() {
        MembershipProxy.checkGeoIP();
        assertEquals("[game] " + RESULT + "1, US)", awaitGame(RESULT, 1).get(0));
    }

    /** Buys with the billing stand-in set to paid and waits for the purchase's owned-item line. */
    private void buy(int kind, String sku) {
        // Kind 2 waits for code 8, and any other kind for code 7. Counting the existing lines
        // first makes the wait cover only this purchase.
        String line = OWNED + (kind == 2 ? "8, " : "7, ");
        int before = game(line).size();
        BillingSwitch.setPaid(true);
        MembershipProxy.purchase(kind, sku);
        awaitGame(line, before + 1);
    }

    /** The latest sync answer, once one matches (a sync the start began may answer first). */
    private String awaitSync(java.util.function.Predicate<String> wanted) {
        long end = System.currentTimeMillis() + 10_000;
        String line = "";
        // Polls without sleeping and keeps the newest code-10 line. After ten seconds it returns
        // whatever it last read, even a non-matching line, so the caller's assertion shows it.
        while (!wanted.test(line) && System.currentTimeMillis() < end) {
            List<String> got = game(OWNED + "10");
            line = got.isEmpty() ? "" : got.get(got.size() - 1);
        }
        return line;
    }

    private static void restore() throws Exception {
        // restore is private and takes a single boolean, passed here as false.
        Method restore = MembershipProxy.class.getDeclaredMethod("restore", boolean.class);
        restore.setAccessible(true);
        restore.invoke(null, false);
    }

    /** Runs the sign-in screen the SDK started, or backs out of it, and hands its result back. */
    private void finishSignIn(boolean signIn) {
        // The sign-in screen was started for a result from the test activity; this takes that
        // start's intent.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        int code = Activity.RESULT_CANCELED;
        Intent data = null;
        if (signIn) {
            // Runs SignInActivity with the same intent and takes the result code and data it set.
            Activity screen = Robolectric.buildActivity(SignInActivity.class, started.intent).setup().get();
            code = shadowOf(screen).getResultCode();
            data = shadowOf(screen).getResultIntent();
        }
        // Hands the result back to the test activity. A cancel sends RESULT_CANCELED with no data.
        shadowOf(activity).receiveResult(started.intent, code, data);
        settle();
    }
}
