/*
 * Buys a product as one signed-in account, then signs in as a second account on a new product
 * screen and checks that tapping the same product shows the dialog asking to log in with the
 * buying account. One case uses the default server with a one-off item; the other uses the TV
 * server with a monthly subscription.
 */
package kr.co.sysavan.pinkfongid.membership;

import static org.junit.Assert.assertEquals;

import com.android.billingclient.api.BillingSwitch;

import org.junit.Test;

/** J25, J26: a product another account owns asks for that account's login. */
public class ProductOtherAccountTest extends ProductScreenBase {
    @Test
    public void itemBoughtByAnotherAccountAsksForLogin() throws Exception {
        signIn("a@example.com");
        openMembershipPage(3);
        BillingSwitch.setPaid(true);
        buy(SEA);
        await(() -> owned(SEA));
        // Finishing the screen makes the next openMembershipPage build a fresh one, so the second
        // account sees ownership loaded for itself.
        screen.finish();

        signIn("b@example.com");
        openMembershipPage(3);
        assertEquals(screen.getString(R.string.purchased_nc_item_by_other_pid_and_require_login), dialogAfterTapping(SEA));
    }

    @Test
    public void ptvSubscriptionOfAnotherAccountAsksForLogin() throws Exception {
        useTvServer();
        signIn("a@example.com");
        openMembershipPage(2);
        BillingSwitch.setPaid(true);
        buy(TV_MONTHLY);
        await(() -> owned(TV_MONTHLY));
        screen.finish();

        signIn("b@example.com");
        openMembershipPage(2);
        assertEquals(screen.getString(R.string.subscrbied_ptv_subs_by_other_pid_and_require_login), dialogAfterTapping(TV_MONTHLY));
    }
}
