/*
 * Robolectric tests of AppBillingClient against the stubbed Play client. The first group drives it
 * through SubscriptionActivity and reads the buttons and status text. The second group builds it
 * with connect() and records each acknowledgedPurchase call in delivered. The stub holds
 * ownedPurchases, launchedFlows and its latest client in static state, and posts its answers to
 * the main looper, where they arrive when idle() or the activity's setup runs the looper.
 */
package d.e.a.e.a

import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.TestScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppBillingClientTest {
    private val monthly = SubscriptionManager.SUBS_SKUS[0]
    private val yearly = SubscriptionManager.SUBS_SKUS[1]
    private val owned = BillingClient.ownedPurchases
    private val flows = BillingClient.launchedFlows
    private val users = UserRepository()
    private val delivered = mutableListOf<Pair<List<String>, Boolean>>()

    @Before
    fun setUp() {
        // Reset for each test because cancelsStreamsAfterEnd swaps in a TestScheduler; the
        // trampoline runs work subscribed on Schedulers.io() at once on the test thread.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        // These are static stub lists, so they would otherwise leak between tests.
        owned.clear()
        flows.clear()
    }

    /**
     * Runs queued main-looper tasks, including ones posted meanwhile, so chained stub answers all
     * arrive.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun AppBillingClient.update(code: Int, purchases: List<Purchase>?) =
            onPurchasesUpdated(BillingResult(code), purchases?.toMutableList())

    // Jobs, through the launcher activity.

    private fun start() = Robolectric.buildActivity(SubscriptionActivity::class.java).setup()

    private fun SubscriptionActivity.buttons() = findViewById<LinearLayout>(R.id.skus)!!.let { skus ->
        (0 until skus.childCount).map { skus.getChildAt(it) as TextView }
    }

    private fun SubscriptionActivity.status() = findViewById<TextView>(R.id.status)!!.text.toString()

    @Test
    fun loadsSubscriptionsOnStart() {
        val activity = start().get()
        assertEquals(SubscriptionManager.SUBS_SKUS, activity.buttons().map { it.text.toString() })
        assertEquals(activity.getString(R.string.none_owned), activity.status())
    }

    @Test
    fun restoresOwnedSubscriptionsAcknowledgingFirstOnly() {
        // Both are unacknowledged: only the first, monthly, gets acknowledged, yet the status
        // lists both, joined by ", ".
        owned.add(Purchase(monthly, "token-1", false))
        owned.add(Purchase(yearly, "token-2", false))
        val activity = start().get()
        assertEquals(listOf(true, false), owned.map { it.isAcknowledged })
        assertEquals("$monthly, $yearly", activity.status())
    }

    @Test
    fun buysSubscription() {
        // The result [yearly, null] means exactly one flow, for yearly, replacing nothing.
        start().get().buttons()[1].performClick()
        assertEquals(listOf(yearly, null), flows.map { it.skuDetails!!.sku } + flows[0].oldSku)
    }

    @Test
    fun changesSubscription() {
        // An owned, acknowledged monthly makes the yearly flow name sku monthly and token-1 as the
        // ones to replace.
        owned.add(Purchase(monthly, "token-1", true))
        start().get().buttons()[1].performClick()
        assertEquals(listOf(yearly, monthly, "token-1"), flows.map { it.skuDetails!!.sku } + flows[0].oldSku + flows[0].oldPurchaseToken)
    }

    @Test
    fun deliversPurchaseFromPlay() {
        val activity = start().get()
        // Added after start, so only the OK update acknowledges it; idle() lets the posted
        // acknowledgement answer through before the status is read.
        owned.add(Purchase(yearly, "token-2", false))
        activity.billingClient.update(BillingResponseCode.OK, owned)
        idle()
        assertTrue(owned[0].isAcknowledged)
        assertEquals(yearly, activity.status())
    }

    @Test
    fun reconnectsOnlyWhenNotReady() {
        val activity = start().get()
        val app = activity.billingClient
        val play = BillingClient.current!!
        val button = activity.buttons()[0]
        // Play is still ready here: assertSame proves that no new sku result rebuilt the buttons,
        // since skuDetailResult replaces them all.
        app.onBillingServiceDisconnected()
        idle()
        assertSame(button, activity.buttons()[0])
        // Once the stub connection ends, each path must reconnect; the stub sets isReady
        // synchronously, so no idle() is needed.
        play.endConnection()
        app.onBillingServiceDisconnected()
        assertTrue(play.isReady)
        // isFeatureSupported answers SERVICE_DISCONNECTED: reconnect, no query.
        owned.add(Purchase(monthly, "token-1", true))
        play.endConnection()
        app.update(BillingResponseCode.ITEM_ALREADY_OWNED, null)
        assertTrue(play.isReady)
        // With no idle(), the reconnect's posted setup answer is still queued when the status is
        // read.
        assertEquals(activity.getString(R.string.none_owned), activity.status())
        play.endConnection()
        app.update(BillingResponseCode.SERVICE_DISCONNECTED, null)
        assertTrue(play.isReady)
    }

    @Test
    fun endsConnectionOnClose() {
        start().destroy()
        assertFalse(BillingClient.current!!.isReady)
    }

    // Rules, with a listener that records what it is given.

    private fun connect() = AppBillingClient().apply {
        // Built outside any activity and sharing users with the test; idle() lets setup and the
        // first restore finish, which adds one delivery.
        contextApp = RuntimeEnvironment.getApplication()
        userRepository = users
        startConnections(object : BillingClientListener {
            override fun skuDetailResult(skuDetailsList: List<SkuDetails>) {}

            override fun acknowledgedPurchase(purchases: List<Purchase>, isNewRequest: Boolean) {
                delivered.add(purchases.map { it.sku } to isNewRequest)
            }
        })
        idle()
    }

    @Test
    fun purchaseResultsByCode() {
        val client = connect()
        owned.add(Purchase(monthly, "token-1", false))
        client.update(BillingResponseCode.OK, owned)
        client.update(BillingResponseCode.ITEM_ALREADY_OWNED, null)
        client.update(BillingResponseCode.USER_CANCELED, owned)
        // A failed acknowledgement delivers nothing.
        client.update(BillingResponseCode.OK, listOf(Purchase(yearly, "not-owned", false)))
        idle()
        // Expected: connect()'s empty restore; then the ITEM_ALREADY_OWNED re-query as not new;
        // then the OK purchase as new, only after idle() runs its acknowledgement answer.
        // USER_CANCELED, and the acknowledgement the stub rejects with ITEM_NOT_OWNED, add
        // nothing.
        assertEquals(listOf(emptyList<String>() to false, listOf(monthly) to false, listOf(monthly) to true), delivered)
        // Nothing owned any more: the synced token is cleared.
        owned.clear()
        client.update(BillingResponseCode.ITEM_ALREADY_OWNED, null)
        assertNull(users.get().blockingFirst().purchaseToken)
    }

    @Test
    fun cancelsStreamsAfterEnd() {
        val client = connect()
        val io = TestScheduler()
        // Swapped after connect(), so setup used the trampoline; io work queued from here runs at
        // triggerActions(), and delivered must still hold only connect()'s entry.
        RxJavaPlugins.setIoSchedulerHandler { io }
        client.endConnections()
        client.update(BillingResponseCode.OK, listOf(Purchase(monthly, "token-1", true)))
        io.triggerActions()
        assertEquals(1, delivered.size)
    }
}
