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
import kr.co.sysavan.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** J25, J26: the product screens as the game's membershipPage() opens them, on the stand-in's pages. */
public class ProductScreenTest extends AppTestBase {
    private static final String MONTHLY = "All animals (monthly)";
    private static final String SEA = "Sea animals";
    private static final String TV_MONTHLY = "TV (monthly)";

    private MembershipConfig appConfig;
    private Activity screen;

    @Before
    public void store() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        BillingSwitch.clear();
        appConfig = MembershipManager.instance.getConfig();
    }

    @After
    public void restore() {
        BillingSwitch.setPaid(false);
        MembershipManager.instance.setConfig(appConfig);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** The game asks for the membership page; the screen it starts shows its products. */
    private List<String> openMembershipPage(int products) throws Exception {
        MembershipProxy.membershipPage();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(type, intent).setup().get();
        await(() -> titles().size() >= products);
        return titles();
    }

    private List<String> titles() {
        RecyclerView list = screen.findViewById(R.id.product_list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.product_title)).getText().toString());
        }
        return out;
    }

    private View product(String title) {
        return ((RecyclerView) screen.findViewById(R.id.product_list)).getChildAt(titles().indexOf(title));
    }

    private boolean owned(String title) {
        return product(title).findViewById(R.id.product_stamp).getVisibility() == View.VISIBLE;
    }

    /** Taps a product and answers the parents' quiz that guards its purchase. */
    private void buy(String title) throws InterruptedException {
        Dialog before = ShadowDialog.getLatestDialog();
        product(title).performClick();
        await(() -> ShadowDialog.getLatestDialog() != before);
        KidsLockMoreAppsTest.answerQuiz();
    }

    private String dialogAfterTapping(String title) throws InterruptedException {
        Dialog before = ShadowDialog.getLatestDialog();
        product(title).performClick();
        await(() -> ShadowDialog.getLatestDialog() != before);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void membershipPageListsTheProducts() throws Exception {
        assertEquals(List.of(MONTHLY, "All animals (yearly)", SEA), openMembershipPage(3));
    }

    @Test
    public void paidPurchaseMarksTheProductOwned() throws Exception {
        openMembershipPage(3);
        BillingSwitch.setPaid(true);
        buy(SEA);
        await(() -> owned(SEA));
        assertEquals(true, owned(SEA));
    }

    @Test
    public void subscriptionNotOnTheSignedInAccountAsksForLogin() throws Exception {
        openMembershipPage(3);
        BillingSwitch.setPaid(true);
        // Signed out, a total subscription first warns that a login keeps it; buy anyway.
        Dialog before = ShadowDialog.getLatestDialog();
        product(MONTHLY).performClick();
        await(() -> ShadowDialog.getLatestDialog() != before);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof kr.co.sysavan.quiz.NumberQuizDialog);
        KidsLockMoreAppsTest.answerQuiz();
        await(() -> owned(MONTHLY));

        assertEquals(screen.getString(R.string.subscribed_subs_by_other_pid_and_require_login), dialogAfterTapping(MONTHLY));
    }

    @Test
    public void serverErrorOffersRetryAndRetryReloads() throws Exception {
        openMembershipPage(3);
        BillingSwitch.setPaid(true);
        StubServer.setDown(true);
        buy(SEA);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.membership_retry), retry.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        StubServer.setDown(false);
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> owned(SEA));
        assertEquals(true, owned(SEA));
    }

    @Test
    public void tvServerOpensThePtvScreen() throws Exception {
        MembershipConfig.Server.Tv tv = new MembershipConfig.Server.Tv();
        MembershipManager.instance.setConfig(MembershipConfig.Companion.createBuilder()
                .setMarket(MembershipConfig.Market.DefaultMarket.INSTANCE).setServer(tv).build());
        assertEquals(List.of(TV_MONTHLY, "Everything (yearly)"), openMembershipPage(2));
        assertEquals(kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.ProductActivity.class, screen.getClass());

        BillingSwitch.setPaid(true);
        buy(TV_MONTHLY);
        await(() -> owned(TV_MONTHLY));
        assertEquals(screen.getString(R.string.subscrbied_ptv_subs_by_other_pid_and_require_login), dialogAfterTapping(TV_MONTHLY));
    }
}
