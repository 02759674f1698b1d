/*
 * Buys items, reads prices, consumes purchases and lists owned purchases through one Play Billing
 * client. Requests run in main-thread coroutines that first wait for a connection. A purchase is
 * parked in pending until Play reports back through onPurchasesUpdated. PurchaseManager's saved
 * countable ids decide which owned purchases are consumable and which are restorable.
 */
package kr.co.sysavan.billing.store

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.querySkuDetails
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kr.co.sysavan.billing.PurchaseManager
import kr.co.sysavan.billing.PurchaseManager.ItemType
import kr.co.sysavan.billing.PurchaseManager.PurchaseResult
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * GoogleStoreV3's helper over the Play Billing client: in-app items, one purchase at a time. Play
 * keeps a countable item owned until it is consumed, so the unconsumed purchases are the owned
 * ones of countable items; the others are the permanent items a restore finds.
 */
class GoogleStoreHelper(private val context: Context) : BillingHelper(), PurchasesUpdatedListener {
    /**
     * Registering this object as the listener sends each purchase outcome to onPurchasesUpdated.
     */
    private val client = BillingClient.newBuilder(context.applicationContext).setListener(this).enablePendingPurchases().build()
    /**
     * Main-thread coroutines, so every listener here is called on the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Holds one purchase at a time. onPurchasesUpdated takes and clears it, and ignores updates
     * that arrive when nothing is pending.
     */
    private var pending: Pair<PurchaseManager.StoreItem, PurchaseManager.StoreProcessListener>? = null

    init {
        // Starts connecting when the helper is built, so the client may already be ready at first
        // use.
        connect {}
    }

    override fun connect(onReady: Runnable) {
        // When the client is ready, onReady runs at once on the caller's thread.
        if (client.isReady) return onReady.run()
        // A failed setup runs onReady too: the client then answers SERVICE_DISCONNECTED.
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) = onReady.run()
            // Does nothing, but the next connect sees isReady false and starts a new connection.
            override fun onBillingServiceDisconnected() {}
        })
    }

    /**
     * The code after ready() also runs when setup failed, so it must cope with the error codes the
     * client returns.
     */
    private suspend fun ready() = suspendCoroutine<Unit> { c -> connect { c.resume(Unit) } }

    /**
     * PurchaseManager.finish calls this and then drops the helper.
     */
    override fun disconnect() = client.endConnection()

    /** Owned, paid in-app purchases; null when Play could not be asked. */
    private fun owned(): List<Purchase>? {
        // Returns null rather than an empty list, so a restore reports ERROR_PURCHASE_FAILED
        // instead of SUCCESS_BUT_NO_PURCHASED_ITEM.
        if (!client.isReady) return null
        val result = client.queryPurchases("inapp")
        if (result.responseCode != BillingResponseCode.OK) return null
        // Leaves out unpaid purchases, so they are neither restored nor consumed until Play marks
        // them PURCHASED.
        return result.purchasesList.orEmpty().filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
    }

    /**
     * Reads the ids that registerStoreItem saved in preferences, so the split also holds after a
     * restart.
     */
    private fun isCountable(sku: String) = PurchaseManager.isCountable(context, sku)

    /**
     * Permanent items get BillingHelper.getExpiryDate(); getActiveItemIds keeps one only while
     * that date is after now.
     */
    override fun queryItems(): Collection<PurchaseManager.ExpiringItem>? =
        owned()?.filter { !isCountable(it.sku) }?.map { PurchaseManager.ExpiringItem(it.sku, BillingHelper.getExpiryDate()) }

    /**
     * Gives Purchase objects, and consume casts them back, so pass this list to consume unchanged.
     */
    override fun getUnconsumedPurchaseItems(): ArrayList<Any> = ArrayList(owned().orEmpty().filter { isCountable(it.sku) })

    override fun purchase(activity: Activity?, item: PurchaseManager.StoreItem, l: PurchaseManager.StoreProcessListener) {
        scope.launch {
            ready()
            val params = SkuDetailsParams.newBuilder().setSkusList(listOf(item.storeId)).setType("inapp").build()
            // The list can be null or hold other skus, so the item's own sku is searched for.
            val details = client.querySkuDetails(params).skuDetailsList?.firstOrNull { it.sku == item.storeId }
            // A failed query or unknown sku ends the purchase here without starting a flow, and
            // pending keeps its old value.
            if (details == null) {
                l.onCompleteStoreProcess(PurchaseResult.ERROR_PURCHASE_FAILED)
                return@launch
            }
            // Set before the flow starts, so onPurchasesUpdated can find the item and its
            // listener.
            pending = item to l
            // The outcome, error or not, comes to onPurchasesUpdated.
            client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details).build())
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        val (item, l) = pending ?: return
        pending = null
        // Takes only paid purchases of this sku. For example, an OK result holding only a pending
        // purchase leaves bought empty, and the result is ERROR_PURCHASE_FAILED.
        val bought = purchases.orEmpty().filter { it.sku == item.storeId && it.purchaseState == Purchase.PurchaseState.PURCHASED }
        // Permanent items are acknowledged, or Play refunds them; consuming acknowledges countable ones.
        if (item.type == ItemType.SINGLE_PERMANENCY_ITEM) {
            bought.filter { !it.isAcknowledged }.forEach {
                // The acknowledgement's result is ignored, and the listener is answered before it
                // completes.
                client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(it.purchaseToken).build()) {}
            }
        }
        l.onCompleteStoreProcess(
            when (billingResult.responseCode) {
                BillingResponseCode.OK -> if (bought.isEmpty()) PurchaseResult.ERROR_PURCHASE_FAILED else PurchaseResult.SUCCESS
                BillingResponseCode.USER_CANCELED -> PurchaseResult.ERROR_PURCHASE_CANCEL
                BillingResponseCode.ITEM_ALREADY_OWNED -> PurchaseResult.ERROR_PURCHASED_ALREADY
                else -> PurchaseResult.ERROR_PURCHASE_FAILED
            }
        )
    }

    override fun queryItemInfo(storeIds: List<String>, l: PurchaseManager.QueryListener) {
        scope.launch {
            ready()
            val result = client.querySkuDetails(SkuDetailsParams.newBuilder().setSkusList(storeIds).setType("inapp").build())
            // A null list gives a null map to the listener. A price of 1.99 arrives as
            // priceAmountMicros 1990000 and is stored as "1990000".
            val infos = result.skuDetailsList?.associate {
                it.sku to PurchaseManager.ItemInfo(it.title, it.priceAmountMicros.toString(), it.priceCurrencyCode)
            }
            l.onCompleteQueryStoreItemInfo(result.billingResult.responseCode == BillingResponseCode.OK, infos)
        }
    }

    override fun consume(items: Collection<Any>, l: PurchaseManager.ConsumeListener) {
        scope.launch {
            ready()
            val consumed = items.filter {
                val params = ConsumeParams.newBuilder().setPurchaseToken((it as Purchase).purchaseToken).build()
                // Consumes one item after another, keeping those Play confirmed.
                client.consumePurchase(params).billingResult.responseCode == BillingResponseCode.OK
            }
            // True only when every item was consumed. For example, 3 in and 2 consumed gives false
            // with lists of 2 and 3. Empty input gives true.
            l.onCompleteConsumeItem(consumed.size == items.size, ArrayList(consumed), ArrayList(items))
        }
    }
}
