package d.e.a.e.a

import java.util.Collections

object SubscriptionManager {
    /** The subscription product ids the app sells. */
    val SUBS_SKUS = listOf("subscription_monthly", "subscription_yearly")
}

/**
 * Wraps without copying: later changes to the source list show through.
 */
fun <T> List<T>.asImmutable(): List<T> = Collections.unmodifiableList(this)
