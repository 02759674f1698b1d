/*
 * Tests SSGameIAP against BillingSwitch, which decides whether purchases are paid, and the product
 * catalogue in stubs/billing/catalogue.json. Before each test the switch is cleared and set
 * unpaid, and initIAP runs again. After each test it is set unpaid once more. A paid purchase is
 * reported to the game with result 1. An unpaid one, or one made after reconfiguring with
 * createForAmazon, is reported with 0.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;

import com.android.billingclient.api.BillingSwitch;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The game's in-app purchase entries over the Play Billing stand-in (stubs/billing/catalogue.json). */
public class SSGameIAPTest extends AppTestBase {
    private static final String COINS = "whoamianimals.coins.100", SEA = "whoamianimals.pack.sea";
    private static final String PURCHASE = "SSGameIAP.SSGameIAP_PurchaseProductResult", RESTORE = "SSGameIAP.SSGameIAP_RestoreProductResult";

    @Before
    public void freshStore() {
        // Cleared first so each test starts owning nothing, which the empty-restore test expects.
        BillingSwitch.clear();
        BillingSwitch.setPaid(false);
        SSGameIAP.initIAP("key");
    }

    @After
    public void unpaid() {
        // The switch is static and outlives the test, so paid is reset here as well.
        BillingSwitch.setPaid(false);
    }

    @Test
    public void pricesOfCatalogueProductsOnly() {
        // The products are passed as a JSON array string. The unknown id gets no answer, so
        // exactly two results are expected.
        SSGameIAP.requestProducts("[\"" + COINS + "\", \"" + SEA + "\", \"no.such.item\"]");
        List<String> got = awaitGame("SSGameIAP.SSGameIAP_ProductInfoResult", 2);
        // Compared as a set because the two answers may arrive in either order. Each line carries
        // the id, title, price, locale, currency and country.
        assertEquals(Set.of(
                "[game] SSGameIAP.SSGameIAP_ProductInfoResult(" + COINS + ", 100 coins, 0.99, en-US, USD, US)",
                "[game] SSGameIAP.SSGameIAP_ProductInfoResult(" + SEA + ", Sea animals, 1.99, en-US, USD, US)"), new HashSet<>(got));
        // The size check catches a duplicate that the set would hide.
        assertEquals(2, got.size());
    }

    @Test
    public void paidConsumableIsPurchasedAndConsumed() {
        BillingSwitch.setPaid(true);
        // The last argument is 1 for the consumable here and 2 for the non-consumable below.
        SSGameIAP.purchaseItem(COINS, "100 coins", "0.99", 1);
        awaitGame(PURCHASE, 1);
        // Bought again: only a consumed item can be.
        SSGameIAP.purchaseItem(COINS, "100 coins", "0.99", 1);
        assertEquals(List.of("[game] " + PURCHASE + "(" + COINS + ", 1)", "[game] " + PURCHASE + "(" + COINS + ", 1)"), awaitGame(PURCHASE, 2));
    }

    @Test
    public void unpaidPurchaseReportsCancel() {
        SSGameIAP.purchaseItem(COINS, "100 coins", "0.99", 1);
        assertEquals(List.of("[game] " + PURCHASE + "(" + COINS + ", 0)"), awaitGame(PURCHASE, 1));
    }

    @Test
    public void ownedNonConsumableIsPurchasedAndRestored() {
        BillingSwitch.setPaid(true);
        SSGameIAP.purchaseItem(SEA, "Sea animals", "1.99", 2);
        awaitGame(PURCHASE, 1);
        // Owned already: a non-consumable still counts as purchased.
        SSGameIAP.purchaseItem(SEA, "Sea animals", "1.99", 2);
        assertEquals(List.of("[game] " + PURCHASE + "(" + SEA + ", 1)", "[game] " + PURCHASE + "(" + SEA + ", 1)"), awaitGame(PURCHASE, 2));
        SSGameIAP.restoreNonConsumableItems();
        // Restore lists the owned non-consumable ids as a JSON array, followed by 2.
        assertEquals(List.of("[game] " + RESTORE + "([\"" + SEA + "\"], 2)"), awaitGame(RESTORE, 1));
    }

    @Test
    public void restoreWithNoneOwnedReportsEmpty() {
        SSGameIAP.restoreNonConsumableItems();
        // With nothing owned, the array is empty and the trailing 2 stays.
        assertEquals(List.of("[game] " + RESTORE + "([], 2)"), awaitGame(RESTORE, 1));
    }

    @Test
    public void otherStoresAnswerUnpaid() {
        BillingSwitch.setPaid(true);
        // After createForAmazon, the same paid purchase reports 0.
        SSGameIAP.initializeSSGameIAP(SSGameIAP.Config.createForAmazon());
        SSGameIAP.purchaseItem(COINS, "100 coins", "0.99", 1);
        assertEquals(List.of("[game] " + PURCHASE + "(" + COINS + ", 0)"), awaitGame(PURCHASE, 1));
    }
}
