/*
 * Application base that installs MultiDex and sets up a logger named after the concrete class as
 * soon as the base context is attached. In onCreate it builds the subclass's market and then runs
 * the analytics setup, which by default initializes the billing manager with this application. The
 * market field stays unset until onCreate, so reading it earlier throws.
 */
package xb

import android.content.Context
import appsupport.SupportApplication
import androidx.multidex.MultiDex
import app.billing.BillingManager
import logging.LogFactory
import market.AppMarket
import org.apache.log4j.Logger

abstract class BaseApplication : SupportApplication() {
    protected lateinit var mLogger: Logger
    lateinit var market: AppMarket

    abstract fun createMarket(): AppMarket
    open val buildSuffix: String
        get() = ""

    private fun initLogger() {
        mLogger = LogFactory.getLogger(javaClass.simpleName)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
        initLogger()
        mLogger.debug("attachBaseContext")
    }

    override fun onCreate() {
        super.onCreate()
        // The logger is created again here as well as in attachBaseContext, so both callbacks have
        // a logger to use.
        initLogger()
        mLogger.debug("onCreate")

        market = createMarket()
        initAnalytics()
    }

    protected open fun initAnalytics() {
        BillingManager.getInstance().initialize(this)
    }
}
