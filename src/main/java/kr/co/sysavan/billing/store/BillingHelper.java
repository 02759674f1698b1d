package kr.co.sysavan.billing.store;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import android.app.Activity;

import kr.co.sysavan.billing.PurchaseManager;

public abstract class BillingHelper {
    abstract public void disconnect();

    /** The items the store account owns, or null when the store could not be asked. */
    abstract public Collection<PurchaseManager.ExpiringItem> queryItems();

    abstract public void purchase(Activity activity, PurchaseManager.StoreItem item, PurchaseManager.StoreProcessListener l);

    abstract public void queryItemInfo(List<String> storeIds, PurchaseManager.QueryListener l);

    abstract public void consume(Collection<Object> items, PurchaseManager.ConsumeListener l);

    /** Runs onReady once the store is connected; stores without a connection run it at once. */
    public void connect(Runnable onReady) {
        onReady.run();
    }

    /**
     * The default throws IllegalStateException, so only helpers that override this may be asked
     * for unconsumed purchases.
     */
    public ArrayList<Object> getUnconsumedPurchaseItems()
    {
        throw new IllegalStateException("GetUnconsumedPurchaseItem() is not support");
    }

    public static final Companion companion = new Companion();
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * The deprecated Date constructor adds 1900 to the year and counts months from zero, so month
     * 12 rolls over. The result is 31 January 4901.
     */
    private static final Date expiryDate = new Date(3000, 12, 31);

    public static final class Companion {
        private Companion() {
        }

        public final Date getExpiryDate() {
            return BillingHelper.expiryDate;
        }
    }

    /**
     * Returns the same shared Date instance as Companion.getExpiryDate.
     */
    public static final Date getExpiryDate() {
        return expiryDate;
    }
}
