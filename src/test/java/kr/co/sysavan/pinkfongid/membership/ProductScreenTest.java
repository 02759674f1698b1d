/*
 * Drives the product screens end to end through the base-class helpers. The cases cover listing
 * and prices, buying while signed in and signed out, restoring, a server failure followed by a
 * retry, the TV server's own screen, and a hidden screen opened by repeated taps. Payment is
 * turned on through BillingSwitch before a purchase, and the server can be taken down with
 * StubServer, so each case sets up the outcome it checks.
 */
package kr.co.sysavan.pinkfongid.membership;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingSwitch;

import java.util.List;

import kr.co.sysavan.pinkfongid.membership.ui.interactive.HiddenInteractiveFragment;
import kr.co.sysavan.stub.StubServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J25, J26: the product screens as the game's membershipPage() opens them, on the stand-in's pages. */
public class ProductScreenTest extends ProductScreenBase {
    @Test
    public void membershipPageListsTheProducts() throws Exception {
        // The expected order is the on-screen row order.
        assertEquals(List.of(MONTHLY, "All animals (yearly)", SEA), openMembershipPage(3));
    }

    @Test
    public void pricesComeFromTheStoreAndAnSkuItLacksHasNone() throws Exception {
        openMembershipPage(3);
        // With the default server, each price and its period suffix come from the store's SKU
        // details.
        assertEquals(List.of("$4.99 / month", "$39.99 / year", "$1.99"), prices());
        // Under the TV server, the third product's SKU is one the store does not return, so its
        // row shows the unknown-price string instead of a price.
        useTvServer();
        signIn("a@example.com");
        // The first screen was never finished; this opens a second one, and screen now points at
        // it.
        openMembershipPage(3);
        assertEquals(List.of("$4.99 / month", "$39.99 / year", screen.getString(R.string.membership_unknown_price)), prices());
    }

    @Test
    public void signedOutPurchaseStaysOwnedAndRestoreFindsIt() throws Exception {
        openMembershipPage(3);
        // Payment is switched on before buy() so the purchase the quiz unlocks is a paid one.
        BillingSwitch.setPaid(true);
        buy(SEA);
        await(() -> owned(SEA));
        // The toast count is taken first so the wait below ends on the restore's toast and not on
        // an older one.
        int toasts = ShadowToast.shownToastCount();
        screen.findViewById(R.id.restore_btn).performClick();
        await(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(screen.getString(R.string.membership_owned_items_found), ShadowToast.getTextOfLatestToast());
        // Finishing and reopening while still signed out shows that ownership survives a new
        // screen, not just the state of the old rows.
        screen.finish();
        openMembershipPage(3);
        await(() -> owned(SEA));
        assertEquals(true, owned(SEA));
    }

    @Test
    public void paidPurchaseMarksTheProductOwned() throws Exception {
        signIn("a@example.com");
        openMembershipPage(3);
        BillingSwitch.setPaid(true);
        buy(SEA);
        await(() -> owned(SEA));
        assertEquals(true, owned(SEA));
    }

    @Test
    public void serverErrorOffersRetryAndRetryReloads() throws Exception {
        signIn("a@example.com");
        openMembershipPage(3);
        BillingSwitch.setPaid(true);
        // The server goes down after sign-in and page load, but before the purchase, so only the
        // purchase's server step fails.
        StubServer.setDown(true);
        buy(SEA);
        // Waits until the latest dialog is an AlertDialog, the kind whose positive button is read
        // below.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.membership_retry), retry.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // The server is back before retry is tapped, so the retried step succeeds and the product
        // becomes owned.
        StubServer.setDown(false);
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> owned(SEA));
        assertEquals(true, owned(SEA));
    }

    @Test
    public void tvServerOpensThePtvScreen() throws Exception {
        useTvServer();
        signIn("a@example.com");
        assertEquals(List.of(TV_MONTHLY, "Everything (yearly)", "TV (weekly)"), openMembershipPage(3));
        // The TV server leads to the pinkfongtv ProductActivity, which openMembershipPage found
        // from the intent.
        assertEquals(kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.ProductActivity.class, screen.getClass());
        BillingSwitch.setPaid(true);
        buy(TV_MONTHLY);
        await(() -> owned(TV_MONTHLY));
        assertEquals(true, owned(TV_MONTHLY));
    }

    @Test
    public void restoreSyncsAndSaysWhatItFound() throws Exception {
        openMembershipPage(3);
        int toasts = ShadowToast.shownToastCount();
        screen.findViewById(R.id.restore_btn).performClick();
        await(() -> ShadowToast.shownToastCount() > toasts);
        // With nothing bought, restore reports that no owned items were found.
        assertEquals(screen.getString(R.string.membership_no_owned_items), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fiveQuickTapsOnTheHiddenAreaOpenTheHiddenScreen() throws Exception {
        openMembershipPage(3);
        // Four taps must not open the hidden screen, and the fifth tap below must.
        for (int i = 0; i < 4; i++) screen.findViewById(R.id.hidden_area).performClick();
        settle();
        assertEquals(null, hiddenScreen());
        screen.findViewById(R.id.hidden_area).performClick();
        await(() -> hiddenScreen() != null);
        assertEquals(HiddenInteractiveFragment.class, hiddenScreen().getClass());
    }

    @Test
    public void aRecreatedScreenKeepsTheHiddenScreenShownAndAddsNoSecondList() throws Exception {
        openMembershipPage(3);
        for (int i = 0; i < 5; i++) screen.findViewById(R.id.hidden_area).performClick();
        await(() -> hiddenScreen() != null);
        // recreate() destroys and rebuilds the activity as on a configuration change, so screen
        // must be reassigned to the new instance.
        screen = screenController.recreate().get();
        settle();
        List<String> shown = new java.util.ArrayList<>();
        // Collects the tags of the fragments in the container; any other fragment there, such as a
        // product list added again on recreation, would appear as an extra entry.
        for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
            if (f.getId() == R.id.fragmentContainer) shown.add(f.getTag());
        }
        assertEquals(List.of("hidden_fragment"), shown);
    }

    private List<String> prices() {
        List<String> out = new java.util.ArrayList<>();
        // Prices follow titles() order, so they line up with the expected lists.
        for (String title : titles()) out.add(((TextView) product(title).findViewById(R.id.product_price)).getText().toString());
        return out;
    }

    private Object hiddenScreen() {
        return ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("hidden_fragment");
    }
}
