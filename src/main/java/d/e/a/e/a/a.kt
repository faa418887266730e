/*
 * Wraps a Play Billing client for subscriptions. startConnections builds the client with this
 * object as its listener and connects; once setup succeeds, SKU details for
 * SubscriptionManager.SUBS_SKUS go to the registered listener, and then owned subscriptions are
 * read. Purchases, whether queried or delivered through onPurchasesUpdated, pass through an Rx
 * chain on the io scheduler: acknowledge, re-query, sync through userRepository, then report to
 * the listener. startConnections must run before any other call, because the billing client is a
 * lateinit field. endConnections ends the connection and disposes every pending Rx subscription.
 */
package d.e.a.e.a

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import timber.log.Timber
import timber.log.Timber.i
import javax.inject.Inject

/**
 * Implements both billing callback interfaces itself, so the client built in startConnections
 * reports setup, disconnect and purchase events back to this same instance.
 */
class AppBillingClient : BillingClientStateListener, PurchasesUpdatedListener, BillingClientImpl {
    // Emitted once acknowledgement has finished, to trigger a fresh purchase query
    private val TRIGGER = Any()
    private lateinit var playStoreBillingClient: BillingClient
    private val compositeDisposable = CompositeDisposable()
    /**
     * Both injected fields must be set before startConnections, which needs contextApp to build
     * the client.
     */
    @Inject
    lateinit var contextApp: Context
    @Inject
    lateinit var userRepository: UserRepository

    /**
     * Every use is a safe call, so events arriving while this is null are dropped rather than
     * failing.
     */
    private var clientListener: BillingClientListener? = null

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // Only OK moves on to the SKU query; every other code is just logged, with no retry here.
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                i("onBillingSetupFinished successfully")
                querySkuDetailsAsync()
            }
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                i(billingResult.debugMessage)
            }
            else -> i(billingResult.debugMessage)
        }
    }

    fun querySkuDetailsAsync() {
        val params = SkuDetailsParams.newBuilder()
                .setSkusList(ArrayList(SubscriptionManager.SUBS_SKUS))
                .setType(BillingClient.SkuType.SUBS)
                .build()
        // Details reach the listener only on OK with a non-null list, and owned purchases are
        // queried only after that, so the listener sees SKUs before purchase results.
        playStoreBillingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                clientListener?.skuDetailResult(skuDetailsList)
                queryPurchasesAsync()
            }
        }
    }

    override fun onBillingServiceDisconnected() {
        i("onBillingServiceDisconnected")
        // connect returns early when the client already reports ready, so repeated disconnect
        // callbacks do not start overlapping connections.
        connect()
    }

    /**
     * Returns true when a connection attempt was started and false when already ready; no caller
     * here reads the value.
     */
    private fun connect(): Boolean {
        if (playStoreBillingClient.isReady) {
            return false
        }
        i("connecting...")
        playStoreBillingClient.startConnection(this)
        return true
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                if (purchases != null) {
                    // Marks these as coming from a purchase flow; purchases read by
                    // queryPurchasesAsync use the default false.
                    processPurchases(purchases, true)
                }
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                i(billingResult.debugMessage)
                // The item is already owned, so the owned list is re-read and reported instead.
                queryPurchasesAsync()
            }
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                connect()
            }
            else -> {
                i(billingResult.debugMessage)
            }
        }
    }


    /**
     * queryPurchases returns its result directly, so this reads the current subscription list on
     * the calling thread and skips work when subscriptions are unsupported.
     */
    private fun queryPurchasesAsync() {
        if (isSubscriptionSupported()) {
            val result = playStoreBillingClient.queryPurchases(BillingClient.SkuType.SUBS)
            if (result != null) {
                val purchases = result.purchasesList
                if (purchases != null) {
                    processPurchases(purchases)
                }
            }

        }
    }

    private fun isSubscriptionSupported(): Boolean {
        var succeeded = false
        val billingResult = playStoreBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        when (billingResult.responseCode) {
            // Starts a reconnect but still returns false, so the caller skips this round.
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> connect()
            BillingClient.BillingResponseCode.OK -> succeeded = true
            else -> i("isSubscriptionSupported() error: ${billingResult.debugMessage}")
        }
        return succeeded
    }

    override fun startConnections(clientListener: BillingClientListener) {
        playStoreBillingClient = BillingClient.newBuilder(contextApp)
                .setListener(this)
                .enablePendingPurchases() // for pending purchases
                .build()

        connect()

        this.clientListener = clientListener
    }

    override fun endConnections() {
        playStoreBillingClient.endConnection()
        compositeDisposable.dispose()
    }

    /**
     * With oldSkuDetails and a stored purchase token, the flow becomes a subscription change from
     * that SKU. blockingFirst waits on the repository, which is why the builder runs on the io
     * scheduler. A null activity launches nothing.
     */
    override fun makePurchase(activity: Activity?, skuDetails: SkuDetails, oldSkuDetails: SkuDetails?) {
        Observable.fromCallable {
            val flowParamsBuilder = BillingFlowParams.newBuilder().setSkuDetails(skuDetails)
            if (oldSkuDetails != null) {
                val purchaseToken = userRepository.get().blockingFirst().purchaseToken
                if (purchaseToken != null) {
                    Timber.d("========> makePurchase: upgrade or downgrade")
                    flowParamsBuilder.setOldSku(oldSkuDetails.sku, purchaseToken)
                }
            }
            flowParamsBuilder.build()
        }.subscribeOn(Schedulers.io())
                .subscribe({ flowParams ->
                    activity?.let {
                        playStoreBillingClient.launchBillingFlow(it, flowParams)
                    }
                }, Timber::e).addTo(compositeDisposable)
    }

    /**
     * Steps run in order: acknowledge, re-query the owned list, sync it, then report the synced
     * list with isNewRequest.
     */
    private fun processPurchases(purchases: List<Purchase>, isNewRequest: Boolean = false) {
        Observable.fromCallable { purchases }
                .flatMap { purchaseList -> acknowledgeNonConsumablePurchasesAsync(purchaseList) }
                .flatMap { getPurchases(it) }
                .flatMap { syncPurchase(it) }
                .subscribeOn(Schedulers.io())
                .subscribe({ newPurchases ->
                    clientListener?.acknowledgedPurchase(newPurchases.asImmutable(), isNewRequest)
                }, Timber::e).addTo(compositeDisposable)
    }

    /**
     * Acknowledges at most the first unacknowledged purchase per call. For [acknowledged A,
     * unacknowledged B, unacknowledged C], only B is sent. If acknowledgement is not OK, nothing
     * is emitted, so the chain stops and the listener is not called.
     */
    private fun acknowledgeNonConsumablePurchasesAsync(purchases: List<Purchase>): Observable<Any> {
        return Observable.create { emitter ->
            var purchaseToAcknowledge: Purchase? = null
            val iterator = purchases.iterator()
            while (iterator.hasNext()) {
                val item = iterator.next()
                if (!item.isAcknowledged) {
                    purchaseToAcknowledge = item
                    break
                }
            }
            if (purchaseToAcknowledge == null) {
                emitter.onNext(TRIGGER)
                emitter.onComplete()
            } else {
                val params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToAcknowledge.purchaseToken)
                        .build()
                playStoreBillingClient.acknowledgePurchase(params) { billingResult ->
                    if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                        i("acknowledgeNonConsumablePurchasesAsync response is ${billingResult.debugMessage}")
                    } else {
                        Timber.d("acknowledgePurchase: OK ---> $purchaseToAcknowledge")
                        emitter.onNext(TRIGGER)
                        emitter.onComplete()
                    }
                }
            }
        }
    }

    /**
     * The trigger value is ignored; it only sequences a fresh query after acknowledgement. A null
     * result or null list yields an empty list.
     */
    private fun getPurchases(trigger: Any): Observable<List<Purchase>> {
        return Observable.fromCallable {
            val result = playStoreBillingClient.queryPurchases(BillingClient.SkuType.SUBS)
            if (result == null || result.purchasesList == null)
                emptyList<Purchase>()
            else
                result.purchasesList
        }
    }

    private fun syncPurchase(purchases: List<Purchase>): Observable<List<Purchase>> {
        // Whatever list the repository emits is what acknowledgedPurchase receives.
        return userRepository.syncPurchase(purchases)
    }
}
