/*
 * Stand-in for the Play Billing Library 3.x and Play behind it (no registry here serves them): the
 * members this app calls, answering as Play does for an account that has paid nothing. Only a
 * test's own call adds to ownedPurchases.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val purchasesListener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val SUBS = "subs"
    }

    object FeatureType {
        const val SUBSCRIPTIONS = "subscriptions"
    }

    class Builder(context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        /**
         * Does nothing in this stub; the real builder's build() throws unless pending purchases
         * were enabled.
         */
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener!!)
    }

    var isReady = false
        private set
    // Answers go through the main looper, never from inside the call.
    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        current = this
    }

    private fun result(code: Int = BillingResponseCode.OK) =
            BillingResult(if (isReady) code else BillingResponseCode.SERVICE_DISCONNECTED)

    fun startConnection(listener: BillingClientStateListener) {
        // Ready at once in this stub, while the real client becomes ready only once its service
        // connects.
        isReady = true
        mainHandler.post { listener.onBillingSetupFinished(result()) }
    }

    fun endConnection() {
        isReady = false
    }

    /**
     * The feature name is ignored: every feature counts as supported while ready, where the real
     * client answers FEATURE_NOT_SUPPORTED for one the device lacks.
     */
    fun isFeatureSupported(feature: String) = result()

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val result = result()
        // Details are made for every requested sku, holding only sku and type, where Play returns
        // only products set up for the app.
        val skuDetailsList = if (isReady) params.skus.map { SkuDetails(it, params.type) } else null
        mainHandler.post { listener.onSkuDetailsResponse(result, skuDetailsList) }
    }

    fun queryPurchases(skuType: String) =
            Purchase.PurchasesResult(if (isReady) ownedPurchases.filter { it.type == skuType } else null)

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val purchase = ownedPurchases.find { it.purchaseToken == params.purchaseToken }
        val result = result(if (purchase == null) BillingResponseCode.ITEM_NOT_OWNED else BillingResponseCode.OK)
        if (isReady) {
            purchase?.isAcknowledged = true
        }
        mainHandler.post { listener.onAcknowledgePurchaseResponse(result) }
    }

    /** No payment is taken: the user cancels. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val result = result()
        if (isReady) {
            launchedFlows.add(params)
            mainHandler.post { purchasesListener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null) }
        }
        return result
    }

    companion object {
        val ownedPurchases = mutableListOf<Purchase>()
        val launchedFlows = mutableListOf<BillingFlowParams>()
        var current: BillingClient? = null
            private set
        fun newBuilder(context: Context) = Builder(context)
    }
}

class BillingResult(val responseCode: Int, val debugMessage: String = "")

class SkuDetails(val sku: String, val type: String)

class Purchase(val sku: String, val purchaseToken: String, var isAcknowledged: Boolean, val type: String = BillingClient.SkuType.SUBS) {
    class PurchasesResult(val purchasesList: List<Purchase>?)
}

class SkuDetailsParams {
    var skus = listOf<String>()
    var type = ""
    fun setSkusList(skusList: List<String>) = apply { skus = skusList }
    fun setType(skuType: String) = apply { type = skuType }
    fun build() = this
    companion object { fun newBuilder() = SkuDetailsParams() }
}

class BillingFlowParams {
    var skuDetails: SkuDetails? = null
    var oldSku: String? = null
    var oldPurchaseToken: String? = null
    fun setSkuDetails(details: SkuDetails) = apply { skuDetails = details }
    fun setOldSku(sku: String, purchaseToken: String) = apply {
        oldSku = sku
        oldPurchaseToken = purchaseToken
    }
    fun build() = this
    companion object { fun newBuilder() = BillingFlowParams() }
}

class AcknowledgePurchaseParams {
    var purchaseToken = ""
    fun setPurchaseToken(token: String) = apply { purchaseToken = token }
    fun build() = this
    companion object { fun newBuilder() = AcknowledgePurchaseParams() }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}
