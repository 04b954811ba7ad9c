/*
 * Reports the Play Store as its market type and returns a fixed application package name.
 */
package tvmarket

import market.AppMarket

class PlayStoreTvMarket : AppMarket() {
    override fun marketType(): AppMarket.MarketType {
        return AppMarket.MarketType.PLAY_STORE
    }

    override fun appPackageName(): String {
        return "net.garnovan.android.sshserver.tv"
    }
}
