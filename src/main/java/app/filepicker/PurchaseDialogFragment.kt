/*
 * Shows a dialog that lists one-time in-app products, each with a buy button; the product IDs come
 * from a string-array resource. onCreateView reads the arguments and then runs setupViews, which
 * sets up the toolbar and calls loadProducts. The product query either fills the content layout
 * through addProductViews or shows the failure state. Each purchase update from BillingManager
 * then runs updateItemViews over the rows already added, reading each row's ProductDetails back
 * from its view tag. Arguments come from newInstance, whose Bundle keys are the ones onCreateView
 * reads.
 */
package app.filepicker

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.lifecycle.MutableLiveData

import com.android.billingclient.api.ProductDetails

import app.billing.BillingManager

import util.DeviceUtils

import xb.Connection
import xb.LayoutIds
import xb.StringIds
import xb.ViewIds

import rewards.RewardEvent
import rewards.RewardHost

import java.text.SimpleDateFormat
import java.util.ArrayList

import app.ui.binding.ProgressToolbarBinding

/**
 * Uses BaseDialogFragment's setEmptyView, hideEmptyView and showEmptyState for the loading, empty
 * and failure states.
 */
class PurchaseDialogFragment : BaseDialogFragment() {

    private lateinit var title: String
    private var hasRewardedAd: Boolean = false
    private lateinit var skuList: List<String>
    private var onRewarded: (RewardEvent) -> Unit = {}

    /**
     * Holds the LiveData returned by queryProductDetails, so onDestroyView can write to it.
     */
    private var rewardedAdState: MutableLiveData<Boolean>? = null

    private var binding: ProgressToolbarBinding? = null
    /**
     * Valid only after onCreateView has inflated binding.
     */
    private val requireBinding get() = binding!!
    private var inflater: LayoutInflater? = null
    /**
     * Set in onCreateView to the binding's contentLayout, which is where product rows are added
     * and later scanned.
     */
    private var container: ViewGroup? = null
    private var dateFormat: SimpleDateFormat? = null

    /**
     * Runs once from onCreateView after the arguments are read, because the toolbar uses title and
     * loadProducts uses skuList.
     */
    private val setupViews: () -> Unit = {
        setEmptyView(requireBinding.includeLayout.root)
        with(requireBinding.toolbar) {
            setTitle(this@PurchaseDialogFragment.title)
            setNavigationOnClickListener { dismiss() }
        }
        requireArguments().getString("Key.PaidAppId")?.let { id ->
            val activity = requireActivity()
            // The click listener is only attached when the host is a Connection, because
            // onRewardedClick casts to it.
            if (activity is Connection) {
                requireBinding.buttonFirst.setOnClickListener { view ->
                    onRewardedClick(id, view)
                }
            }
        }
        requireBinding.footerLayout.visibility = View.GONE
        loadProducts()
    }

    /**
     * Passed to queryProductDetails as the failure callback, and replaces the loading state with
     * the load-failed state.
     */
    private val showError: (String) -> Unit = {
        hideEmptyView()
        showEmptyState(StringIds.loadFailed, -1, null, -1, null)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onRewardedClick(id: String, it: View) {
        (requireActivity() as Connection).openAppPage(id)
    }

    private fun addProductViews(productList: List<ProductDetails>) {
        hideEmptyView()
        // Rows are ordered by title with a case-sensitive compareTo, so "Pro" sorts before
        // "basic".
        val list = productList.sortedWith(::compareProducts)
        Log.d("Purchase", "product num: ${list.size}")
        if (list.isNotEmpty()) {
            for (item in list) {
                Log.d("Purchase", "product: $item")
                // Products without one-time offer details, such as subscriptions, are skipped, so
                // a non-empty list can still add no rows.
                val productPrice = item.oneTimePurchaseOfferDetails ?: continue
                val id = item.productId
                val title = item.title
                val desc = item.description
                var price = productPrice.formattedPrice
                // The row is inflated with the container's layout params but not attached yet; its
                // tag keeps the ProductDetails for updateItemViews.
                val view = inflater!!.inflate(
                    LayoutIds.purchaseItem,
                    container,
                    false
                ).apply { tag = item }
                Log.d("Purchase", "sku: $id, p: $price, t: $title")
                view.findViewById<TextView>(ViewIds.itemTitle).text = title
                view.findViewById<TextView>(ViewIds.itemDescription).text = desc
                val btn = view.findViewById<Button>(ViewIds.itemBuyButton)
                val isPurchased = BillingManager.getInstance().isProductPurchased(id)
                Log.d("Purchase", "+++ Add view, owned=$isPurchased, id=$id")
                // An owned product shows the purchased label instead of its price, and its button
                // is disabled.
                if (isPurchased) {
                    price = getString(StringIds.purchased)
                    btn.isEnabled = false
                }
                btn.text = price
                btn.setOnClickListener { launchPurchaseFlow(item) }
                container!!.addView(view)
            }
        } else showEmptyState(StringIds.noProducts, -1, null, -1, null)
    }

    private fun compareProducts(pd1: ProductDetails, pd2: ProductDetails) = pd1.title.compareTo(pd2.title)

    private fun launchPurchaseFlow(item: ProductDetails) {
        // The last callback shows its message as a toast; the !! throws if that message is null.
        BillingManager.getInstance().launchPurchaseFlow(requireActivity(), item, null, {}) {
            showToast(it!!)
        }
    }

    private fun loadProducts() {
        // The loading state stays until the query calls back; a null product list is treated as
        // empty, which leads to the no-products state.
        showEmptyState(StringIds.loading, -1, null, -1, null)
        rewardedAdState = BillingManager.getInstance().queryProductDetails(
            skuList,
            { item -> addProductViews(item ?: ArrayList()) },
            showError
        )
        // Observed with viewLifecycleOwner, so the observer goes away with the view. Ownership is
        // re-read from BillingManager for each row, and the map is only logged.
        BillingManager.getInstance().purchasesLiveData
            .observe(viewLifecycleOwner) { subscriptionsMap -> updateItemViews(subscriptionsMap) }
    }

    private fun updateItemViews(items: Map<String, BillingManager.ProductEntry>) {
        Log.d("Purchase", "+++ Update item view, size=${items.size}")
        // Rows without a buy button or without a ProductDetails tag are skipped.
        for (i in 0 until (container?.childCount ?: 0)) {
            val view = container?.getChildAt(i) ?: continue
            val btn = view.findViewById<Button?>(ViewIds.itemBuyButton) ?: continue
            val item = view.tag as ProductDetails?
            if (item == null) {
                Log.d("Purchase", "Item in this view is null: View at #$i")
                continue
            }
            val id = item.productId
            val isPurchased = BillingManager.getInstance().isProductPurchased(id)
            Log.d("Purchase", "+++ Update item view, owned=$isPurchased")
            if (isPurchased)
                btn.apply { text = getString(StringIds.purchased); isEnabled = false }
            else
                btn.apply { text = item.oneTimePurchaseOfferDetails?.formattedPrice.orEmpty(); setOnClickListener { launchPurchaseFlow(item) } }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = ProgressToolbarBinding.inflate(inflater, container, false)
        // Rows are inflated from the fragment's context rather than from the inflater passed in.
        this.inflater = LayoutInflater.from(requireContext())
        this.container = requireBinding.contentLayout
        requireArguments().run {
            title = getString("Key.Title").orEmpty()
            hasRewardedAd = getBoolean("Key.HasRewardedAd", false)
            // The array resource ID stored in the arguments gives the product IDs to query; a
            // missing key reads as 0, and getStringArray then throws.
            skuList = listOf(*resources.getStringArray(getInt("Key.SkuArrayResId")))
        }
        dateFormat = SimpleDateFormat("MMM dd, yyyy", DeviceUtils.getLocale(resources.configuration))
        setupViews()
        return requireBinding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Signals the pending product query to stop
        rewardedAdState?.value = true
    }

    companion object {

        /**
         * Title, array resource ID and paid app ID go into the arguments Bundle, while onRewarded
         * is set as a plain field.
         */
        @JvmStatic
        fun newInstance(
            title: String?,
            skuArrayResId: Int,
            paidAppId: String?,
            @Suppress("UNUSED_PARAMETER") hasRewardAd: Boolean,
            @Suppress("UNUSED_PARAMETER") host: RewardHost?,
            onRewarded: (RewardEvent) -> Unit
        ) = PurchaseDialogFragment().apply {
            this.onRewarded = onRewarded
            arguments = Bundle().apply {
                putString("Key.Title", title)
                putInt("Key.SkuArrayResId", skuArrayResId)
                putBoolean("Key.HasRewardedAd", false)
                putString("Key.PaidAppId", paidAppId)
            }
        }
    }
}
