/*
 * Shows subscription products as buttons and the owned ones as status text, fed by
 * AppBillingClient callbacks that each switch to the UI thread. onCreate starts the client and
 * onDestroy ends it. The owned product found in acknowledgedPurchase becomes the one to replace
 * when a button is clicked.
 */
package d.e.a.e.a

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import timber.log.Timber

class SubscriptionActivity : Activity(), BillingClientListener {
    val billingClient = AppBillingClient()
    private var skuDetails = listOf<SkuDetails>()
    private var ownedSkuDetails: SkuDetails? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Planting only once stops a recreated activity from logging every line twice.
        if (Timber.treeCount() == 0) {
            Timber.plant(Timber.DebugTree())
        }
        setContentView(R.layout.activity_subscription)
        billingClient.contextApp = applicationContext
        billingClient.userRepository = UserRepository()
        billingClient.startConnections(this)
    }

    override fun skuDetailResult(skuDetailsList: List<SkuDetails>) = runOnUiThread {
        skuDetails = skuDetailsList
        val container = findViewById<LinearLayout>(R.id.skus)!!
        // Cleared so that a repeated result replaces the buttons instead of adding more.
        container.removeAllViews()
        for (details in skuDetailsList) {
            val button = Button(this)
            button.text = details.sku
            button.setOnClickListener { billingClient.makePurchase(this, details, ownedSkuDetails) }
            container.addView(button)
        }
    }

    override fun acknowledgedPurchase(purchases: List<Purchase>, isNewRequest: Boolean) = runOnUiThread {
        val owned = purchases.map { it.sku }
        // First product, in skuDetails order, with an owned sku; null if none. Owning monthly and
        // yearly picks monthly.
        ownedSkuDetails = skuDetails.firstOrNull { it.sku in owned }
        findViewById<TextView>(R.id.status)!!.text =
                if (owned.isEmpty()) getString(R.string.none_owned) else owned.joinToString()
    }

    override fun onDestroy() {
        billingClient.endConnections()
        super.onDestroy()
    }
}
