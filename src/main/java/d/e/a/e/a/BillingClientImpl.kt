/*
 * Contract for a billing client: open and close its connection and buy a product, optionally
 * replacing an owned one; results return through BillingClientListener.
 */
package d.e.a.e.a

import android.app.Activity
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails

interface BillingClientImpl {
    fun startConnections(clientListener: BillingClientListener)

    fun endConnections()

    fun makePurchase(activity: Activity?, skuDetails: SkuDetails, oldSkuDetails: SkuDetails?)
}

interface BillingClientListener {
    fun skuDetailResult(skuDetailsList: List<SkuDetails>)

    fun acknowledgedPurchase(purchases: List<Purchase>, isNewRequest: Boolean)
}
