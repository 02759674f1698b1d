/*
 * Shared driver for the product-screen tests. It signs in through the game's proxy and the sign-in
 * activity, opens the membership page the proxy asks for, reads the product rows from the recycler
 * view, and taps products to buy them or to read the dialog they raise. Each test starts with
 * billing switches and stored receipts cleared and the app's membership config saved. It ends
 * signed out, with payment off and that config put back, so one test's server choice or purchases
 * do not carry into the next. The row helpers need screen to be set by openMembershipPage first.
 */
package kr.co.sysavan.pinkfongid.membership;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingSwitch;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import kr.co.sysavan.AppTestBase;
import kr.co.sysavan.anicommon.KidsLockMoreAppsTest;
import kr.co.sysavan.anicommon.MembershipProxy;
import kr.co.sysavan.pinkfongid.SignInActivity;
import kr.co.sysavan.stub.MembershipRoutes;
import kr.co.sysavan.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Opens the product screens as the game does and works them as a player does. */
public abstract class ProductScreenBase extends AppTestBase {
    /**
     * Titles exactly as the product list shows them; product() and owned() look rows up by these
     * strings.
     */
    protected static final String MONTHLY = "All animals (monthly)";
    protected static final String SEA = "Sea animals";
    protected static final String TV_MONTHLY = "TV (monthly)";

    protected MembershipConfig appConfig;
    protected Activity screen;
    protected ActivityController<? extends Activity> screenController;

    @Before
    public void store() {
        // Gives every media source an empty MediaInfo, so the media player shadow accepts any
        // sound the screens prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        BillingSwitch.clear();
        MembershipRoutes.receipts.clear();
        // Saved so restore() can put back the config that useTvServer() replaces.
        appConfig = MembershipManager.instance.getConfig();
    }

    @After
    public void restore() {
        // The sign-out result is ignored; signIn() also signs out before each sign-in.
        MembershipManager.getIdClient().signOut(r -> { });
        System.clearProperty("sysavan.pinkfongid.email");
        BillingSwitch.setPaid(false);
        MembershipManager.instance.setConfig(appConfig);
    }

    /**
     * Polls for up to ten seconds, advancing the main looper by 50 ms of simulated time and
     * sleeping 20 ms of real time on each pass. On timeout it returns silently, so a wait that
     * never finishes only shows up when the caller's next assertion fails.
     */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Signs in through the game's signIn() and the sign-in screen, as the account of this email. */
    protected void signIn(String email) {
        // Each sign-in starts from a signed-out client, whatever account the previous call left.
        MembershipManager.getIdClient().signOut(r -> { });
        // The property is set before the sign-in screen is built, and restore() clears it after
        // the test.
        System.setProperty("sysavan.pinkfongid.email", email);
        MembershipProxy.signIn();
        // This assumes the proxy's signIn started an activity for result from the base activity;
        // if it did not, started is null and the next line throws.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Activity signIn = Robolectric.buildActivity(SignInActivity.class, started.intent).setup().get();
        // Feeds the sign-in screen's result code and data back to the base activity, as if that
        // screen had returned to it.
        shadowOf(activity).receiveResult(started.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        settle();
    }

    /** The game asks for the membership page; the screen it starts shows its products. */
    protected List<String> openMembershipPage(int products) throws Exception {
        MembershipProxy.membershipPage();
        // The screen class is read from the started intent rather than named here, so the same
        // helper opens whichever product activity the current server selects.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        screenController = Robolectric.buildActivity(type, intent).setup();
        screen = screenController.get();
        // Waits for at least this many rows; on timeout it returns whatever rows are shown, and
        // the caller's assertion then fails.
        await(() -> titles().size() >= products);
        return titles();
    }

    protected List<String> titles() {
        RecyclerView list = screen.findViewById(R.id.product_list);
        List<String> out = new ArrayList<>();
        // Only rows the RecyclerView has attached as children are read, so a product that is not
        // laid out would be missing from the list.
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.product_title)).getText().toString());
        }
        return out;
    }

    protected View product(String title) {
        // If the title is not shown, indexOf returns -1 and getChildAt(-1) returns null, so the
        // caller gets a NullPointerException.
        return ((RecyclerView) screen.findViewById(R.id.product_list)).getChildAt(titles().indexOf(title));
    }

    protected boolean owned(String title) {
        // Ownership is judged only by whether the row's stamp view is visible.
        return product(title).findViewById(R.id.product_stamp).getVisibility() == View.VISIBLE;
    }

    /** Taps a product and answers the parents' quiz that guards its purchase. */
    protected void buy(String title) throws InterruptedException {
        // The dialog shown before the tap is remembered, so the wait ends only once the tap has
        // shown a new one.
        Dialog before = ShadowDialog.getLatestDialog();
        product(title).performClick();
        await(() -> ShadowDialog.getLatestDialog() != before);
        KidsLockMoreAppsTest.answerQuiz();
    }

    protected String dialogAfterTapping(String title) throws InterruptedException {
        Dialog before = ShadowDialog.getLatestDialog();
        product(title).performClick();
        await(() -> ShadowDialog.getLatestDialog() != before);
        // Reads the dialog's standard message view; a dialog built without android.R.id.message
        // would make this throw.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The Tv server has only a protected constructor: made here, from its package, with defaults. */
    protected void useTvServer() {
        // Replaces the whole config with the default market and the TV server; restore()
        // reinstates the saved config afterwards.
        MembershipManager.instance.setConfig(MembershipConfig.Companion.createBuilder()
                .setMarket(MembershipConfig.Market.DefaultMarket.INSTANCE).setServer(new MembershipConfig.Server.Tv()).build());
    }
}
