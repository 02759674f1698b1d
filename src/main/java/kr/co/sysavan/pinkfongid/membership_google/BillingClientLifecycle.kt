/*
 * Keeps one Google Play BillingClient tied to the process lifecycle: ON_CREATE builds it and
 * connects, ON_DESTROY ends the connection, and each disconnect starts a new connection. A
 * successful setup runs queryPurchases, which gathers in-app purchases and, when supported,
 * subscription purchases, then acknowledges verified ones that are not yet acknowledged on an IO
 * coroutine. onPurchasesUpdated also acknowledges, and it queues every update in a channel that
 * launchBillingFlow suspends on. billingClient is lateinit, so any method that touches it needs
 * create() to have run first.
 */
package kr.co.sysavan.pinkfongid.membership_google

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResult
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.queryPurchaseHistory
import com.android.billingclient.api.querySkuDetails
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kr.co.sysavan.pinkfongid.membership.common.Logger

class BillingClientLifecycle private constructor(
    private val app: Application
) : LifecycleObserver, BillingClientStateListener, PurchasesUpdatedListener {

    companion object {
        /**
         * The singleton holds only the Application, never an Activity. The field is volatile so
         * the double-checked locking in getInstance builds and registers just one instance.
         */
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: BillingClientLifecycle? = null

        /**
         * Only the first call's app is used; later arguments are ignored once an instance exists.
         * Registering with ProcessLifecycleOwner brings the observer up to the process's current
         * state, which is how create() gets called.
         */
        fun getInstance(app: Application) =
            instance ?: synchronized(this) {
                instance ?: BillingClientLifecycle(app).also {
                    instance = it
                    ProcessLifecycleOwner.get().lifecycle.addObserver(it)
                }
            }
    }

    /**
     * Set only in create(). Reading it before ON_CREATE throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var billingClient: BillingClient

    /**
     * UNLIMITED capacity means trySend() in onPurchasesUpdated never suspends or drops an update.
     * Each update waits in the queue until a launchBillingFlow call receives it.
     */
    private val purchaseEvents = Channel<PurchaseUpdate>(Channel.UNLIMITED)

    /**
     * Null or empty input returns after a log line. The acknowledge calls run off the caller's
     * thread, and their results are only logged. For example, given one pending purchase, one
     * already-acknowledged purchase and one verified unacknowledged purchase, exactly one token is
     * sent.
     */
    private fun acknowledgePurchases(purchases: List<Purchase>?) {
        Logger.instance.log("acknowledgePurchase: ${purchases?.size} purchase(s)")
        if (purchases.isNullOrEmpty()) {
            Logger.instance.log("onPurchasesUpdated: null purchase list")
            return
        }

        val tokens = purchases.filter {
            isValidPurchase(it) && !it.isAcknowledged
        }.map { it.purchaseToken }
        if (tokens.isEmpty()) return

        CoroutineScope(Dispatchers.IO).launch {
            tokens.forEach { token ->
                val ackPurchase = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(token)
                    .build()
                Logger.instance.log("acknowledge params : ${ackPurchase.purchaseToken}")
                billingClient.acknowledgePurchase(ackPurchase) { buildAck -> logAcknowledgeResult(buildAck) }
            }
        }
    }

    /**
     * A PENDING purchase fails both checks, so it is never acknowledged here.
     */
    private fun isValidPurchase(purchase: Purchase): Boolean {
        return isSignatureValid(purchase) && purchase.purchaseState == Purchase.PurchaseState.PURCHASED
    }

    /**
     * The signature is checked against originalJson only for PURCHASED; every other state counts
     * as invalid without verification.
     */
    private fun isSignatureValid(purchase: Purchase): Boolean {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            return Security.verifyPurchase(purchase.originalJson, purchase.signature)
        }
        return false
    }

    override fun onBillingServiceDisconnected() {
        Logger.instance.log("onBillingServiceDisconnected")
        // Reconnects at once on every disconnect, with no delay or retry limit.
        connectToBillingService()
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        val code = billingResult.responseCode
        val message = billingResult.debugMessage
        Logger.instance.log("onBillingSetupFinished: $code $message")
        // 0 is BillingResponseCode.OK. Only a successful setup refreshes purchases, which also
        // acknowledges outstanding ones.
        if (code == 0) {
            queryPurchases()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun create() {
        billingClient = BillingClient
            .newBuilder(app.applicationContext)
            .setListener(this)
            .enablePendingPurchases()
            .build()
        connectToBillingService()
    }

    /**
     * Returns true when a new connection attempt was started and false when the client is already
     * ready. isSubscriptionSupported uses this value as its answer on SERVICE_DISCONNECTED.
     */
    private fun connectToBillingService(): Boolean {
        Logger.instance.log("connectToPlayBillingService")
        if (!billingClient.isReady) {
            billingClient.startConnection(this)
            return true
        }
        return false
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() {
        // endConnection is skipped when the client is not ready.
        if (billingClient.isReady) {
            billingClient.endConnection()
        }
    }

    private fun logAcknowledgeResult(it: BillingResult) {
        Logger.instance.log("ack result : ${it.responseCode} / ${it.debugMessage}")
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        val code = billingResult.responseCode
        val message = billingResult.debugMessage
        Logger.instance.log("onPurchasesUpdated: $code $message")

        // Acknowledgement happens only on OK. The update is still queued for any other code, so
        // cancels and errors also resume a waiting launchBillingFlow.
        if (code == 0) {
            acknowledgePurchases(purchases)
        }

        // On an UNLIMITED channel, trySend succeeds unless the channel is closed.
        purchaseEvents.trySend(
            PurchaseUpdate(
                billingResult, purchases
            )
        )
    }

    /**
     * Keys are "inapp" and "subs". A type whose purchasesList is null is left out, so the map can
     * be empty.
     */
    private fun queryPurchaseMap(): Map<String, Purchase.PurchasesResult> {
        val purchaseMap = HashMap<String, Purchase.PurchasesResult>()

        val inappResult = billingClient.queryPurchases("inapp")
        if (inappResult.purchasesList != null) {
            purchaseMap["inapp"] = inappResult
        }

        if (isSubscriptionSupported()) {
            val subsResult = billingClient.queryPurchases("subs")
            if (subsResult.purchasesList != null) {
                purchaseMap["subs"] = subsResult
            }
        }

        return purchaseMap
    }

    private fun isSubscriptionSupported(): Boolean {
        val billingResult = billingClient.isFeatureSupported("subscriptions")
        return when (billingResult.responseCode) {
            // When disconnected, the answer is true if a reconnect was started, and false if the
            // client already reports ready.
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> connectToBillingService()
            BillingClient.BillingResponseCode.OK -> true
            else -> {
                Logger.instance.log("isSubscriptionSupported() detail: ${billingResult.debugMessage}")
                false
            }
        }
    }

    /**
     * The result always has an "inapp" entry and has a "subs" entry only when subscriptions are
     * supported.
     */
    suspend fun fullQueryPurchaseHistory(): HashMap<String, PurchaseHistoryResult> {

        val result = HashMap<String, PurchaseHistoryResult>()
        run {
            // In-app history is always queried. Subscription history is queried only when
            // isSubscriptionSupported says yes.
            val historyKey = "inapp"
            val queryHistory = billingClient.queryPurchaseHistory(historyKey)
            result[historyKey] = queryHistory
        }

        if (isSubscriptionSupported()) {
            val historyKey = "subs"
            val queryHistory = billingClient.queryPurchaseHistory(historyKey)
            result[historyKey] = queryHistory
        }

        Logger.instance.log("full query purchase history $result")

        return result
    }

    /**
     * A client that is not ready is only logged; the launch is still attempted.
     */
    suspend fun launchBillingFlow(activity: Activity, flowParams: BillingFlowParams): PurchaseUpdate {
        Logger.instance.log("launchBillingFlow: sku: ${flowParams.sku}, oldSku: ${flowParams.oldSku}")

        if (!billingClient.isReady) {
            Logger.instance.log("launchBillingFlow: BillingClient is not ready")
        }
        val billingResult = billingClient.launchBillingFlow(activity, flowParams)
        Logger.instance.log("launchBillingFlow: BillingResponse ${billingResult.responseCode} ${billingResult.debugMessage}")
        // Suspends until onPurchasesUpdated delivers the next result
        return purchaseEvents.receive()
    }

    suspend fun querySkuDetails(params: SkuDetailsParams): SkuDetailsResult {
        Logger.instance.log("querySkuDetails")
        return billingClient.querySkuDetails(params)
    }

    /**
     * Returns null when the client is not ready or neither query produced a list. Otherwise it
     * flattens both lists, acknowledges eligible purchases, and returns the per-type map. For
     * example, 2 in-app and 1 subscription purchases give a three-item list for acknowledgement,
     * while the map keeps both entries.
     */
    fun queryPurchases(): Map<String, Purchase.PurchasesResult>? {
        if (!billingClient.isReady) {
            return null
        }
        val queryPurchaseMap = queryPurchaseMap()
        if (queryPurchaseMap.isEmpty()) {
            return null
        }
        val purchaseList = ArrayList<Purchase>()
        queryPurchaseMap.values.map { it.purchasesList.orEmpty() }.forEach { purchaseList.addAll(it) }

        // An empty list is only logged here; acknowledgePurchases logs again and returns.
        if (purchaseList.isNullOrEmpty()) {
            Logger.instance.log("queryPurchases: null purchase list")
        }
        acknowledgePurchases(purchaseList)
        return queryPurchaseMap
    }

    suspend fun consumeProduct(productId: String): ConsumeResult? {
        // Refreshing purchases here also triggers their acknowledgement.
        val map = queryPurchases() ?: return null

        // Only in-app purchases are searched. The first one whose sku equals productId is used,
        // and null is returned when none matches.
        val consumeToken =
            map["inapp"]?.purchasesList?.firstOrNull { it.sku == productId }?.purchaseToken
                ?: return null

        return consumePurchase(consumeToken)
    }

    /**
     * Consumes by token without checking the purchase state first.
     */
    suspend fun consumePurchase(token: String): ConsumeResult {
        val consumableParams = ConsumeParams.newBuilder()
            .setPurchaseToken(token)
            .build()
        return billingClient.consumePurchase(consumableParams)
    }
}
