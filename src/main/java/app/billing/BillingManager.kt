/*
 * Keeps an in-memory map of owned products, keyed by product id, that is filled from the Play
 * Billing client and published through LiveData. initialize must run first: it stores the context,
 * checks Play services, can restore a time-limited reward entry from preferences, builds the
 * client and starts a connection that retries every ten seconds. queryPurchases and
 * queryProductDetails each start a background thread that polls every five seconds until the
 * client is ready, then query it and post results to the caller's looper. Each returns a LiveData
 * that suppresses further callbacks once set to true. Purchases from the update listener and from
 * queryPurchases are merged into the map by processPurchases.
 */
package app.billing

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import java.util.Calendar
import res.BillingStrings
import util.LiveDataUtils

/**
 * Shared through getInstance; its fields are set once by initialize and used by every later call.
 */
class BillingManager {
    enum class ProductType {
        IAP, REWARDED, SUBS, PEE
    }

    /**
     * Holds the purchases of one product id; the list is changed in place, and
     * LiveDataUtils.refresh is called on purchasesLiveData after such changes.
     */
    class ProductEntry(private val type: ProductType, val product: String, val purchases: ArrayList<Purchase> = ArrayList())

    /**
     * Null until initialize runs, and also the guard that lets initialize do its setup only once.
     */
    private var context: Context? = null
    /**
     * lateinit, so any method that touches the client before initialize throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var billingClient: BillingClient
    private var preferences: SharedPreferences? = null
    /**
     * Read by the polling loops: when false, they report failure at once instead of waiting for
     * the client.
     */
    private var playServicesAvailable = false
    /**
     * Maps product id to entry; the map itself is mutated, and LiveDataUtils.refresh is called
     * after changes.
     */
    val purchasesLiveData = MutableLiveData<MutableMap<String, ProductEntry>> ()
    init {
        // Seeded with an empty map so the ?. accesses below find a map from the start.
        purchasesLiveData.setValue(HashMap())
    }

    companion object {
        /**
         * The suppression covers the instance holding a Context once initialize has run.
         */
        @SuppressLint("StaticFieldLeak")
        private val instance = BillingManager()
        fun getInstance() : BillingManager {
            return instance
        }
    }

    /**
     * Purchases reported by the client, such as after a purchase flow, go through the same merge
     * as queried ones.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, list ->
        processPurchases(billingResult, list)
    }

    /**
     * onLoaded gets (query result was OK, client became ready); without Play services it gets
     * (false, false) and no query is made.
     */
    fun queryPurchases(onLoaded: (Boolean, Boolean) -> Unit): MutableLiveData<Boolean> {
        val cancelLiveData = MutableLiveData<Boolean>()
        // Captures the caller's looper so callbacks run on that thread; the !! throws when called
        // from a thread without a looper.
        val handler = Handler(Looper.myLooper()!!)
        Thread {
            @Suppress("INACCESSIBLE_TYPE")
            while (cancelLiveData.value != true && !billingClient.isReady) {
                // An interrupted sleep lands in the empty catch and the loop simply checks again.
                try {
                    if (playServicesAvailable)
                        Thread.sleep(5000)
                    else {
                        if (cancelLiveData.value != true)
                            handler.post { onLoaded(false, false) }
                        return@Thread
                    }
                } catch (e: Exception) {
                }
            }

            // The map is merged before onLoaded is posted, so the map already holds the results
            // when the callback runs.
            val queryResult = { billingResult: BillingResult, purchases: List<Purchase> ->
                processPurchases(billingResult, purchases)

                try {
                    if (cancelLiveData.value != true)
                        handler.post { onLoaded(billingResult.responseCode == BillingClient.BillingResponseCode.OK, true) }
                } catch (e: Exception) {
                }
            }

            // Only "inapp" purchases are queried here; subscriptions are not fetched.
            billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType("inapp").build(), queryResult
            )
        }.start()

        return cancelLiveData
    }

    /**
     * Kept so that a newer expiry schedule can interrupt the thread still waiting on an older one.
     */
    private var rewardThread: Thread? = null
    private fun scheduleRewardExpiry(rewardUntil: Long) {
        try {
            // Interrupting makes the old thread's sleep throw into its catch, so it skips removing
            // "reward"; only the latest schedule removes the entry.
            rewardThread?.interrupt()
            val thread = Thread {
                try {
                    // wait until the reward expires, then drop it
                    val delay = rewardUntil - Calendar.getInstance().timeInMillis
                    if (delay > 0)
                        Thread.sleep (delay)
                    purchasesLiveData.value?.remove("reward")
                    LiveDataUtils.refresh(purchasesLiveData)
                } catch (e: Exception) {
                }
            }
            thread.start()
            rewardThread = thread
        } catch (e: Exception) {
        }
    }

    /**
     * Builds a local reward entry whose Purchase has "{}" as JSON and the expiry time as its
     * second constructor argument; the state is forced to PURCHASED so hasAnyPurchase counts it.
     */
    private fun addRewardPurchase(rewardUntil: Long, refreshLiveData: Boolean = false) {
        // a fake entry for reward product
        val item = ProductEntry(ProductType.REWARDED, "reward")
        item.purchases.add(object: Purchase ("{}", rewardUntil.toString()) {
            override fun getPurchaseState(): Int {
                return Purchase.PurchaseState.PURCHASED
            }
        })
        // Stored under key "reward", replacing any earlier reward entry.
        purchasesLiveData.value?.put(item.product, item)

        // Defaults to false; restoreRewardState refreshes on its own afterwards.
        if (refreshLiveData)
            LiveDataUtils.refresh(purchasesLiveData)

        scheduleRewardExpiry(rewardUntil)
    }

    /**
     * A non-OK result leaves the map untouched and triggers no refresh.
     */
    private fun processPurchases(billingResult: BillingResult, list: List<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            if (list != null)
                for (purchase in list) {
                    when (purchase.purchaseState) {
                        Purchase.PurchaseState.PURCHASED -> {
                            // join purchases of each product entry
                            for (product in purchase.products) {
                                val joinedEntry = purchasesLiveData.value?.get(product)
                                if (joinedEntry != null) {
                                    if (joinedEntry.purchases.find {p -> p.purchaseToken == purchase.purchaseToken } == null)
                                        joinedEntry.purchases.add(purchase)
                                } else {
                                    // Entries created here are typed IAP, whatever kind of product
                                    // the id is.
                                    val joinedEntry = ProductEntry(ProductType.IAP, product)
                                    joinedEntry.purchases.add(purchase)

                                    purchasesLiveData.value?.put(joinedEntry.product, joinedEntry)
                                }
                            }
                        }
                        // A purchase reported as pending or unspecified is removed by token from
                        // its entries, so isProductPurchased turns false; the entries stay,
                        // possibly empty.
                        Purchase.PurchaseState.PENDING, Purchase.PurchaseState.UNSPECIFIED_STATE -> {
                            // drop pending or unspecified purchases from their entries
                            for (product in purchase.products) {
                                (purchasesLiveData.value?.get(product))?.let { cancelledEntry ->
                                    if (cancelledEntry.purchases.find {p -> p.purchaseToken == purchase.purchaseToken }  != null)
                                        cancelledEntry.purchases.removeAll {p -> p.purchaseToken == purchase.purchaseToken }
                                }
                            }
                        }
                    }
                }

            LiveDataUtils.refresh(purchasesLiveData)
        }
    }

    /**
     * onConnected runs after every setup attempt; while the client is not ready, or after a
     * disconnect, a new attempt is posted ten seconds later on the given handler.
     */
    private fun startConnection(handler: Handler, onConnected: (Boolean, String) -> Unit) {
        billingClient.startConnection (object: BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                onConnected(billingResult.responseCode == BillingClient.BillingResponseCode.OK, getResponseMessage(billingResult.responseCode))

                if (!billingClient.isReady)
                    handler.postDelayed({
                        startConnection(handler, onConnected)
                    }, 10000)
            }

            override fun onBillingServiceDisconnected() {
                handler.postDelayed({
                    startConnection(handler, onConnected)
                }, 10000)
            }
        })
    }

    /**
     * Maps a response code to a localized string; DEVELOPER_ERROR and unknown codes share the
     * generic error text, and a missing context or failed lookup yields "".
     */
    private fun getResponseMessage(code: Int): String {
        return try {
            context?.getString((when (code) {
                BillingClient.BillingResponseCode.OK -> BillingStrings.OK
                BillingClient.BillingResponseCode.USER_CANCELED -> BillingStrings.USER_CANCELED
                BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> BillingStrings.SERVICE_UNAVAILABLE
                BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> BillingStrings.BILLING_UNAVAILABLE
                BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> BillingStrings.ITEM_UNAVAILABLE
                BillingClient.BillingResponseCode.DEVELOPER_ERROR -> BillingStrings.ERROR
                BillingClient.BillingResponseCode.ERROR -> BillingStrings.ERROR
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> BillingStrings.ITEM_ALREADY_OWNED
                BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> BillingStrings.ITEM_NOT_OWNED
                BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> BillingStrings.FEATURE_NOT_SUPPORTED
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> BillingStrings.SERVICE_DISCONNECTED
                BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> BillingStrings.SERVICE_TIMEOUT
                else -> BillingStrings.ERROR
            })) ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Missing or invalid services count as unavailable; updating, update-required and disabled
     * count as available, so the polling loops keep waiting instead of failing at once.
     */
    private fun isPlayServicesAvailable(ctx: Context): Boolean {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        return when (googleApiAvailability.isGooglePlayServicesAvailable(ctx)) {
            ConnectionResult.SUCCESS ->
                true
            ConnectionResult.SERVICE_MISSING ->
                false
            ConnectionResult.SERVICE_UPDATING ->
                true
            ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ->
                true
            ConnectionResult.SERVICE_DISABLED ->
                true
            ConnectionResult.SERVICE_INVALID ->
                false
            else -> false
        }
    }

    /**
     * Only the first call has an effect; later calls, even with another context, are ignored.
     */
    fun initialize(context: Context, restoreRewards: Boolean = false) {
        if (this.context == null) {
            this.context = context
            preferences = PreferenceManager.getDefaultSharedPreferences(context)
            playServicesAvailable = isPlayServicesAvailable(context)

            if (restoreRewards)
                // Runs before the client is built, so the reward entry is in the map before any
                // queried purchases arrive.
                restoreRewardState()

            billingClient = BillingClient.newBuilder(context)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build()
            // The connection result is ignored here; retries are handled inside startConnection on
            // the calling thread's looper.
            startConnection(Handler (Looper.myLooper()!!)) { _, _ -> }
        }
    }

    private fun restoreRewardState() {
        // restore reward state
        val currentTime = Calendar.getInstance().timeInMillis
        // Defaulting to currentTime makes a missing preference count as expired, since the check
        // below needs a strictly later time.
        val rewardUntil = preferences?.getLong ("Pref.RewardUntil", currentTime) ?: currentTime
        if (rewardUntil > currentTime)
            addRewardPurchase (rewardUntil)
        else
            purchasesLiveData.value?.remove("reward")
        LiveDataUtils.refresh(purchasesLiveData)
    }

    /**
     * Same wait-then-query pattern as queryPurchases; without Play services onError gets the
     * SERVICE_UNAVAILABLE text and no query is made.
     */
    fun queryProductDetails(products: List<String>, onQueried: (List<ProductDetails>) -> Unit, onError: (String) -> Unit): MutableLiveData<Boolean> {
        val cancelLiveData = MutableLiveData<Boolean>()
        val handler = Handler(Looper.myLooper()!!)
        Thread {
            @Suppress("INACCESSIBLE_TYPE")
            while (cancelLiveData.value != true && !billingClient.isReady) {
                try {
                    if (playServicesAvailable)
                        Thread.sleep(5000)
                    else {
                        if (cancelLiveData.value != true)
                            handler.post { onError(this.getResponseMessage(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE)) }
                        return@Thread
                    }
                } catch (e: Exception) {
                }
            }

            // Every requested id is sent as an "inapp" product.
            val params = QueryProductDetailsParams.newBuilder()
                .setProductList(products.map {pid -> QueryProductDetailsParams.Product.newBuilder()
                    .setProductId (pid)
                    .setProductType ("inapp")
                    .build()}.toList())
                .build()

            // Cancellation is checked when the client's callback fires, before posting, so a
            // cancel set after posting does not stop delivery.
            val callback = { billingResult: BillingResult, productDetailsList: List<ProductDetails> ->
                if (cancelLiveData.value != true)
                    handler.post {
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK)
                            onQueried(productDetailsList)
                        else
                            onError(getResponseMessage(billingResult.responseCode))
                    }
            }
            billingClient.queryProductDetailsAsync(params, callback)
        }.start()

        return cancelLiveData
    }

    /**
     * True when any entry, the reward entry included, holds a purchase in PURCHASED state.
     */
    fun hasAnyPurchase(): Boolean {
        return purchasesLiveData.value?.values?.find { product -> product.purchases.find {purchase -> purchase.purchaseState == Purchase.PurchaseState.PURCHASED } != null } != null
    }

    /**
     * Matches on each purchase's own product list rather than the map key, so a purchase filed
     * under any entry counts.
     */
    fun isProductPurchased(productId: String): Boolean {
        return purchasesLiveData.value?.values?.find { product -> product.purchases.find {purchase -> purchase.purchaseState == Purchase.PurchaseState.PURCHASED && purchase.products.contains (productId)} != null } != null
    }

    /**
     * An OK result only means the flow was launched; the purchase itself arrives later through
     * purchasesUpdatedListener. The offer token is set only when given.
     */
    fun launchPurchaseFlow(activity: Activity, productDetails: ProductDetails, offerToken: String?, onLaunched: () -> Unit, onError: (String) -> Unit) {
        val billingParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .apply { if (offerToken != null) setOfferToken(offerToken) }
                    .build()
            ))
            .build()
        val billingResult = billingClient.launchBillingFlow(activity, billingParams)

        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK)
            onLaunched()
        else
            onError(getResponseMessage(billingResult.responseCode))
    }
}
