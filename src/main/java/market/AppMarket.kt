package market

import android.app.Activity
import android.content.Intent
import android.net.Uri

/**
 * The store the app comes from; opens its pages.
 */
abstract class AppMarket {
    enum class MarketType {
        PLAY_STORE
    }

    abstract fun marketType(): MarketType

    abstract fun appPackageName(): String

    /**
     * Updates come through the store, so this opens the app's own page there.
     */
    fun checkForUpdates(activity: Activity) {
        openAppPage(activity, appPackageName())
    }

    fun openAppPage(activity: Activity, appId: String) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appId")))
    }
}
