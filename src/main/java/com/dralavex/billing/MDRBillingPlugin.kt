/*
 * Connects a web layer's calls to Google Play Billing for subscription products. Every plugin
 * method goes through withClient, which waits on connect for a ready BillingClient before it
 * queries product details or purchases and resolves the PluginCall. For a purchase, the product
 * details come from the cache or a query, the call is stored as pending, and the billing flow is
 * launched. The listener built in load then takes that pending call and maps the response code to
 * a result. The client, the pending call, the list of connection waiters and the details cache are
 * shared across methods, and load must run first because it builds the client.
 */
package com.dralavex.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONException

/**
 * Google Play Billing bridge. Drives the native purchase sheet and returns the
 * purchase token to the caller. Subscriptions only (`"subs"`).
 *
 * `finishTransaction` is a no-op.
 *
 * The `PurchasesUpdatedListener` is registered once in `load()`; the live
 * pending `PluginCall` receives the purchase dialog's result.
 */
@CapacitorPlugin(name = "MDRBilling")
class MDRBillingPlugin : Plugin() {
    /**
     * Built in load and cleared in handleOnDestroy. While it is null, connect reports false, so
     * every method that uses withClient rejects.
     */
    private var client: BillingClient? = null

    // Only one purchase can be in flight at a time; the purchases listener
    // resolves or rejects the call held here.
    private var pendingPurchase: PluginCall? = null
    /**
     * Guards pendingPurchase. Both the billing listener and the UI-thread launch-failure path
     * reach that field, so each read or write happens inside this lock.
     */
    private val pendingLock = Any()

    /**
     * Claims the slot only when it is empty and returns false otherwise, leaving the existing call
     * in place; purchase rejects the new call on false.
     */
    private fun setPending(call: PluginCall): Boolean =
        synchronized(pendingLock) {
            if (pendingPurchase != null) return false
            pendingPurchase = call
            true
        }

    /**
     * Reads and clears the slot in one locked step. Whichever of the listener or the
     * launch-failure path runs first gets the call and the other gets null, so these paths settle
     * a call at most once.
     */
    private fun takePending(): PluginCall? =
        synchronized(pendingLock) {
            val call = pendingPurchase
            pendingPurchase = null
            call
        }

    override fun load() {
        client =
            BillingClient
                .newBuilder(context)
                .setListener { result, purchases ->
                    val call = takePending() ?: return@setListener
                    // A result that arrives with no pending call has already been dropped by the
                    // early return above.
                    when (result.responseCode) {
                        BillingClient.BillingResponseCode.OK -> {
                            // An OK result with a null list, or with no purchase in PURCHASED
                            // state (for example only a pending one), is reported as cancelled
                            // rather than as an error.
                            val p = purchases?.firstOrNull { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                            if (p == null) {
                                call.resolve(JSObject().put("cancelled", true))
                            } else {
                                call.resolve(p.toJs())
                            }
                        }

                        BillingClient.BillingResponseCode.USER_CANCELED -> {
                            call.resolve(JSObject().put("cancelled", true))
                        }

                        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                            // Play reports the product as already owned; look up
                            // the owned purchase and resolve with it instead.
                            resolveAlreadyOwned(call)
                        }

                        else -> {
                            // Any other code, such as a service or network error, rejects with the
                            // numeric code and the debug text.
                            call.reject("Billing failed (${result.responseCode}): ${result.debugMessage}")
                        }
                    }
                }.enablePendingPurchases(
                    PendingPurchasesParams.newBuilder().enableOneTimeProducts().build(),
                ).build()
        // Starts connecting right away with no waiter, so a later call may find the client already
        // ready.
        connect(null)
    }

    override fun handleOnDestroy() {
        client?.endConnection()
        // Nulled after ending the connection so that later connect calls report false instead of
        // using an ended client.
        client = null
    }

    // Callers waiting for the connection in progress: a second startConnection would fail with
    // "already connecting", so every caller gets that one connection's result.
    private val waiting = mutableListOf<(Boolean) -> Unit>()

    /**
     * Has three outcomes. With no client it reports false at once, and when ready it reports true
     * at once. Otherwise it queues the callback and starts a connection, unless one is already
     * connecting, in which case the callback waits for that result. The null callback passed from
     * load queues nothing.
     */
    private fun connect(onReady: ((Boolean) -> Unit)?) {
        val c = client
        if (c == null) {
            onReady?.invoke(false)
            return
        }
        if (c.isReady) {
            onReady?.invoke(true)
            return
        }
        synchronized(waiting) {
            onReady?.let { waiting.add(it) }
            // The state check happens under the lock after the add, so a callback added during an
            // in-flight connection is flushed by that connection's listener.
            if (c.connectionState == BillingClient.ConnectionState.CONNECTING) return
            c.startConnection(
                object : BillingClientStateListener {
                    override fun onBillingSetupFinished(result: BillingResult) {
                        val ready = result.responseCode == BillingClient.BillingResponseCode.OK
                        // Copies and clears the list under the lock, then invokes the callbacks
                        // outside it. A callback that calls connect again therefore lands in a
                        // fresh list and does not run while holding the lock.
                        synchronized(waiting) { waiting.toList().also { waiting.clear() } }.forEach { it(ready) }
                    }

                    // A disconnect does nothing here; isReady then turns false, so the next
                    // connect starts a new connection.
                    override fun onBillingServiceDisconnected() = Unit
                },
            )
        }
    }

    /**
     * The body runs only with a ready, non-null client; otherwise the call is rejected with a
     * fixed message. The client is re-read inside the callback rather than captured before
     * connecting.
     */
    private fun withClient(
        call: PluginCall,
        body: (BillingClient) -> Unit,
    ) {
        connect { ready ->
            val c = client
            if (!ready || c == null) {
                call.reject("Google Play billing is unavailable on this device")
                return@connect
            }
            body(c)
        }
    }

    @PluginMethod
    fun isAvailable(call: PluginCall) {
        // Never rejects; an unavailable service is reported as available false.
        connect { ready -> call.resolve(JSObject().put("available", ready)) }
    }

    /**
     * Keyed by product id and filled by both listProducts and withProduct; withProduct uses a hit
     * without querying again.
     */
    private val detailsCache = mutableMapOf<String, ProductDetails>()

    @PluginMethod
    @Throws(JSONException::class)
    fun listProducts(call: PluginCall) {
        // A missing or empty productIds array resolves with an empty list without connecting.
        val ids = call.getArray("productIds")?.toList<String>() ?: emptyList()
        if (ids.isEmpty()) {
            call.resolve(JSObject().put("products", JSArray()))
            return
        }
        withClient(call) { c ->
            val params =
                QueryProductDetailsParams
                    .newBuilder()
                    .setProductList(
                        ids.map {
                            QueryProductDetailsParams.Product
                                .newBuilder()
                                .setProductId(it)
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build()
                        },
                    ).build()
            // Only products that Play returns are listed, so unknown ids are left out and the
            // output can be shorter than ids.
            c.queryProductDetailsAsync(params) { _, list ->
                val out = JSArray()
                for (pd in list) {
                    detailsCache[pd.productId] = pd
                    val p =
                        JSObject()
                            .put("id", pd.productId)
                            .put("title", pd.title)
                            .put("price", recurringPrice(pd))
                    out.put(p)
                }
                call.resolve(JSObject().put("products", out))
            }
        }
    }

    // The recurring price we report for a subscription: the base offer's final
    // phase — the one that repeats. Intro phases (trial / intro price) can come
    // before it, so the *first* phase is not always the recurring price.
    internal fun recurringPrice(pd: ProductDetails): String =
        baseOffer(pd)
            ?.pricingPhases
            ?.pricingPhaseList
            ?.lastOrNull()
            ?.formattedPrice
            .orEmpty()

    // The standard subscription base offer (null offerId = base offer), else any.
    private fun baseOffer(pd: ProductDetails): ProductDetails.SubscriptionOfferDetails? =
        pd.subscriptionOfferDetails?.let { offers ->
            offers.firstOrNull { it.offerId == null } ?: offers.firstOrNull()
        }

    @PluginMethod
    fun purchase(call: PluginCall) {
        // Each missing argument, and a missing activity, rejects before any connection attempt.
        val productId = call.getString("productId") ?: return call.reject("productId is required")
        val accountId = call.getString("accountId") ?: return call.reject("accountId is required")
        val act = activity ?: return call.reject("No activity to present the purchase sheet")
        withProduct(call, productId) { c, pd ->
            val offer = baseOffer(pd) ?: return@withProduct call.reject("No purchasable offer for $productId")
            val flow =
                BillingFlowParams
                    .newBuilder()
                    .setProductDetailsParamsList(
                        listOf(
                            BillingFlowParams.ProductDetailsParams
                                .newBuilder()
                                .setProductDetails(pd)
                                .setOfferToken(offer.offerToken)
                                .build(),
                        ),
                    ).setObfuscatedAccountId(accountId)
                    .build()
            // The slot is claimed only after the argument and offer checks pass, so those earlier
            // rejections never occupy it.
            if (!setPending(call)) return@withProduct call.reject("A purchase is already in progress")
            // The billing flow is launched on the activity's UI thread. The final
            // outcome arrives via the purchases listener, which resolves/rejects
            // the still-pending call. Only a launch failure is reported here.
            act.runOnUiThread {
                val launch = c.launchBillingFlow(act, flow)
                if (launch.responseCode != BillingClient.BillingResponseCode.OK) {
                    // Frees the slot so a later purchase can start, since the listener will not
                    // report a flow that never opened.
                    takePending()
                    call.reject("Could not open the purchase sheet: ${launch.debugMessage}")
                }
            }
        }
    }

    /**
     * A cached hit skips the query. Otherwise it runs a single-product SUBS query, caches the
     * match and runs the body; if nothing matches, the call is rejected.
     */
    private fun withProduct(
        call: PluginCall,
        productId: String,
        body: (BillingClient, ProductDetails) -> Unit,
    ) {
        withClient(call) { c ->
            val cached = detailsCache[productId]
            if (cached != null) {
                body(c, cached)
                return@withClient
            }
            val params =
                QueryProductDetailsParams
                    .newBuilder()
                    .setProductList(
                        listOf(
                            QueryProductDetailsParams.Product
                                .newBuilder()
                                .setProductId(productId)
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build(),
                        ),
                    ).build()
            c.queryProductDetailsAsync(params) { _, list ->
                val pd = list.find { it.productId == productId }
                if (pd == null) {
                    call.reject("$productId is not available in this store")
                } else {
                    detailsCache[productId] = pd
                    body(c, pd)
                }
            }
        }
    }

    /**
     * Delegates unchanged to restorePurchases.
     */
    @PluginMethod
    fun restore(call: PluginCall) = restorePurchases(call)

    // Resolves with the first owned subscription purchase, or as cancelled if
    // none is found.
    private fun resolveAlreadyOwned(call: PluginCall) {
        // Queries all owned subscriptions, not just the requested product, so the first PURCHASED
        // purchase of any subscription product is returned.
        withClient(call) { c ->
            val params =
                QueryPurchasesParams
                    .newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build()
            c.queryPurchasesAsync(params) { _, purchases ->
                val owned = purchases.firstOrNull { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                if (owned != null) {
                    call.resolve(owned.toJs())
                } else {
                    call.resolve(JSObject().put("cancelled", true))
                }
            }
        }
    }

    private fun restorePurchases(call: PluginCall) {
        withClient(call) { c ->
            val params =
                QueryPurchasesParams
                    .newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build()
            c.queryPurchasesAsync(params) { _, purchases ->
                val out = JSArray()
                for (p in purchases) {
                    // Purchases in any state other than PURCHASED, such as pending ones, are
                    // skipped.
                    if (p.purchaseState == Purchase.PurchaseState.PURCHASED) out.put(p.toJs())
                }
                call.resolve(JSObject().put("purchases", out))
            }
        }
    }

    @PluginMethod
    fun finishTransaction(call: PluginCall) {
        call.resolve()
    }

    /**
     * Reports only the first product id, or an empty string when the purchase lists none.
     */
    internal fun Purchase.toJs(): JSObject =
        JSObject()
            .put("purchaseToken", purchaseToken)
            .put("productId", products.firstOrNull() ?: "")
}
