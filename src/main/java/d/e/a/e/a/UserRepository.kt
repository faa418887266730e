/*
 * Keeps the purchase token in memory: syncPurchase stores the first purchase's token, or null when
 * there is none, and returns the list; get reads the token at subscription.
 */
package d.e.a.e.a

import com.android.billingclient.api.Purchase
import io.reactivex.Observable

data class User(val purchaseToken: String?)

/** Kept in memory: each start syncs the purchases again. */
class UserRepository {
    @Volatile
    private var user = User(null)

    fun get(): Observable<User> = Observable.fromCallable { user }

    fun syncPurchase(purchases: List<Purchase>): Observable<List<Purchase>> = Observable.fromCallable {
        user = User(purchases.firstOrNull()?.purchaseToken)
        purchases
    }
}
