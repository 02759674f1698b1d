/*
 * Checks that the app's start has already wired up membership: the first test only inspects the
 * singletons and factory results the start leaves behind, and the second sends a subscription SKU
 * query through the current market and reads back what comes out. The query answers through a
 * callback, so the result is stored in an atomic reference that the test polls before it reads the
 * SKUs.
 */
package kr.co.sysavan.pinkfongid.membership;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import kr.co.sysavan.AppTestBase;
import kr.co.sysavan.pinkfongid.membership.data.Market;
import kr.co.sysavan.pinkfongid.membership.data.Result;
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail;
import kr.co.sysavan.pinkfongid.membership.data.param.SkuDetailParams;
import kr.co.sysavan.pinkfongid.membership.di.DataModule;
import kr.co.sysavan.pinkfongid.membership.ownedItems.MembershipHelperImpl;
import kr.co.sysavan.pinkfongid.membership.usecase.google.interactive.GoogleInteractiveProductUseCase;


import org.junit.Test;

/** Issue 4: the start initializes membership, and a market call goes through to the billing stand-in. */
public class MembershipCoreTest extends AppTestBase {
    @Test
    public void initializeHandsOutHelperProductUseCaseAndGoogleMarket() {
        // None of these five checks calls an initializer; they pass only if the setup run before
        // the test has already configured the manager, market and data module.
        assertTrue(MembershipManager.instance.getHelper() instanceof MembershipHelperImpl);
        assertNotNull(MembershipManager.getIdClient());
        assertEquals(Market.GOOGLE_PLAY, Market.Companion.getCurrentMarket());
        assertTrue(Market.Companion.getInstance() instanceof GoogleMarketManager);
        assertTrue(DataModule.instance.createProductUseCase(activity) instanceof GoogleInteractiveProductUseCase);
    }

    @Test
    public void skuDetailsComeBackForCatalogueItemsOnly() throws Throwable {
        // A lambda cannot reassign a local variable, so the callback stores its result in this
        // AtomicReference; null means no answer has arrived yet, which is what waitFor polls on.
        AtomicReference<Result<? extends List<? extends SkuDetail>>> got = new AtomicReference<>();
        Market.Companion.getInstance().querySkuDetails(new SkuDetailParams.Google.Builder()
                .setSkuList(Arrays.asList("whoamianimals.subs.monthly", "whoamianimals.subs.yearly", "no.such.sku"))
                .setType("subs")
                .setCallback(result -> {
                    got.set(result);
                    // A Kotlin function-type callback called from Java must return Unit, hence the
                    // explicit Unit.INSTANCE.
                    return kotlin.Unit.INSTANCE;
                }).build());
        waitFor(() -> got.get() != null);
        List<String> skus = new ArrayList<>();
        // The cast assumes the query succeeded; any other Result subtype fails here with a
        // ClassCastException rather than an assertion message.
        for (SkuDetail detail : ((Result.Success<? extends List<? extends SkuDetail>>) got.get()).getData()) {
            skus.add(detail.getSku());
        }
        // The unknown SKU is left out of the result instead of being reported, and list equality
        // is order-sensitive, so the details must also come back in request order.
        assertEquals(Arrays.asList("whoamianimals.subs.monthly", "whoamianimals.subs.yearly"), skus);
    }
}
