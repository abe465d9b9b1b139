/*
 * Keeps the Play billing state of a fixed set of SKUs in per-SKU flows and exposes derived flows
 * to the UI. The constructor fills both maps for every known SKU and then connects. A successful
 * setup queries SKU details and refreshes purchases. Purchases from a refresh or from the purchase
 * listener both go through processPurchaseList, which sets states and then acknowledges or
 * consumes, and those callbacks emit to newPurchaseFlow. The maps never gain keys after init, so
 * every per-SKU getter needs a SKU passed at construction.
 */
package ru.lordetro.android.squadtube.billing

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch

/**
 * The reconnect delay doubles from 1 s on each disconnect: 1, 2, 4 … 512 s, then min(1,024,000,
 * 900,000) caps it at 15 minutes until a setup succeeds.
 */
private const val RECONNECT_TIMER_START_MILLISECONDS = 1L * 1000L // 1 second
private const val RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15L * 60L * 1000L // 15 minutes

/**
 * Number of milliseconds after which sku details are queried again.
 */
private const val SKU_DETAILS_REQUERY_TIME = 4L * 60L * 60L * 1000L // 4 hours

/**
 * The app's connection to Play billing (billing library 4.0.0): keeps the state and details of each known SKU
 * as flows, verifies purchases with [Security] and acknowledges or consumes them. It reconnects with a growing
 * delay when the service drops, and on resume refreshes purchases and, when older than
 * [SKU_DETAILS_REQUERY_TIME], the SKU details. Without a store the connection fails and every SKU stays
 * unpurchased and not purchasable.
 */
class BillingDataSource private constructor(
    application: Application,
    private val defaultScope: CoroutineScope,
    knownInappSKUs: Array<String>?,
    knownSubscriptionSKUs: Array<String>?,
    autoConsumeSKUs: Array<String>?
) : DefaultLifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener {

    enum class SkuState {
        SKU_STATE_UNPURCHASED, SKU_STATE_PENDING, SKU_STATE_PURCHASED, SKU_STATE_PURCHASED_AND_ACKNOWLEDGED
    }

    private val knownInappSKUs = knownInappSKUs?.toList() ?: emptyList()
    private val knownSubscriptionSKUs = knownSubscriptionSKUs?.toList() ?: emptyList()
    private val autoConsumeSKUs = autoConsumeSKUs?.toSet() ?: emptySet()
    /**
     * Both maps hold one entry per known SKU, created in init; the getters use getValue, so an
     * unknown SKU throws NoSuchElementException.
     */
    private val skuStateMap = HashMap<String, MutableStateFlow<SkuState>>()
    private val skuDetailsMap = HashMap<String, MutableStateFlow<SkuDetails?>>()
    /**
     * No replay: the extra buffer slot lets tryEmit from billing callbacks succeed without
     * suspending, but a value emitted while nothing collects is lost.
     */
    private val newPurchaseFlow = MutableSharedFlow<List<String>>(extraBufferCapacity = 1)
    /**
     * True from a successful launchBillingFlow until onPurchasesUpdated; onResume skips refreshing
     * while it is set.
     */
    private val billingFlowInProcess = MutableStateFlow(false)
    private val handler = Handler(Looper.getMainLooper())
    private var reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS
    /**
     * Negative start makes the first onResume check pass: with elapsedRealtime 1000, 1000 −
     * (−14,400,000) = 14,401,000 > 14,400,000.
     */
    private var skuDetailsResponseTime = -SKU_DETAILS_REQUERY_TIME
    private val billingClient = BillingClient.newBuilder(application)
        .setListener(this)
        .enablePendingPurchases()
        .build()

    init {
        for (sku in this.knownInappSKUs + this.knownSubscriptionSKUs) {
            skuStateMap[sku] = MutableStateFlow(SkuState.SKU_STATE_UNPURCHASED)
            skuDetailsMap[sku] = MutableStateFlow(null)
        }
        // Started only after the maps are filled, because every callback reads them.
        billingClient.startConnection(this)
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        Log.d(TAG, "onBillingSetupFinished: ${billingResult.responseCode} ${billingResult.debugMessage}")
        // A failed setup is only logged; new attempts come from onBillingServiceDisconnected.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS
            querySkuDetails()
            refreshPurchases()
        }
    }

    override fun onBillingServiceDisconnected() {
        // The current delay is used before doubling, so the first retry waits 1 s and the next 2
        // s.
        handler.postDelayed({ billingClient.startConnection(this) }, reconnectMilliseconds)
        reconnectMilliseconds = min(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS)
    }

    private fun querySkuDetails() {
        querySkuDetails(BillingClient.SkuType.INAPP, knownInappSKUs)
        querySkuDetails(BillingClient.SkuType.SUBS, knownSubscriptionSKUs)
    }

    private fun querySkuDetails(type: String, skus: List<String>) {
        // A type with no known SKUs is never queried.
        if (skus.isEmpty()) return
        val params = SkuDetailsParams.newBuilder().setType(type).setSkusList(skus).build()
        billingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // The timestamp moves only on success, so after a failure onResume asks again on
                // its next run.
                skuDetailsResponseTime = SystemClock.elapsedRealtime()
                // Details for SKUs outside the map are dropped; a SKU the store does not return
                // keeps null, so canPurchase stays false and launchBillingFlow refuses it.
                skuDetailsList?.forEach { skuDetailsMap[it.sku]?.tryEmit(it) }
            } else {
                Log.w(TAG, "querySkuDetails: ${billingResult.responseCode} ${billingResult.debugMessage}")
            }
        }
    }

    fun refreshPurchases() {
        for ((type, skus) in listOf(BillingClient.SkuType.INAPP to knownInappSKUs,
                BillingClient.SkuType.SUBS to knownSubscriptionSKUs)) {
            if (skus.isEmpty()) continue
            // Each type is queried with its own SKU list, so the reset in processPurchaseList only
            // touches SKUs of that type.
            billingClient.queryPurchasesAsync(type) { billingResult, purchases ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    processPurchaseList(purchases, skus)
                } else {
                    Log.w(TAG, "refreshPurchases: ${billingResult.responseCode} ${billingResult.debugMessage}")
                }
            }
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            // Null skusToUpdate: this list holds only changed purchases, so SKUs absent from it
            // must keep their state.
            processPurchaseList(purchases, null)
        } else {
            Log.d(TAG, "onPurchasesUpdated: ${billingResult.responseCode} ${billingResult.debugMessage}")
        }
        // Cleared for every result, including cancellation and errors.
        billingFlowInProcess.tryEmit(false)
    }

    /** SKUs of [skusToUpdate] that no purchase names go back to unpurchased. */
    private fun processPurchaseList(purchases: List<Purchase>, skusToUpdate: List<String>?) {
        val updated = HashSet<String>()
        for (purchase in purchases) {
            // SKUs outside the map are ignored; a purchase naming none of the known SKUs is
            // skipped entirely.
            val states = purchase.skus.mapNotNull { skuStateMap[it] }
            if (states.isEmpty()) continue
            // Recorded before the state checks, so even a purchase skipped below keeps its SKUs
            // out of the final reset.
            updated.addAll(purchase.skus)
            if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                states.forEach { it.tryEmit(SkuState.SKU_STATE_PENDING) }
                continue
            }
            // Any other state, such as unspecified, counts as not owned.
            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                states.forEach { it.tryEmit(SkuState.SKU_STATE_UNPURCHASED) }
                continue
            }
            // A purchase that fails verification leaves its SKUs in their previous state and is
            // neither acknowledged nor consumed.
            if (!Security.verifyPurchase(purchase.originalJson, purchase.signature)) {
                Log.e(TAG, "Invalid signature on purchase of ${purchase.skus}")
                continue
            }
            if (purchase.isAcknowledged) {
                states.forEach { it.tryEmit(SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED) }
            } else {
                states.forEach { it.tryEmit(SkuState.SKU_STATE_PURCHASED) }
            }
            // An auto-consume SKU is consumed whether or not it is acknowledged; any other SKU is
            // acknowledged once.
            if (purchase.skus.any { it in autoConsumeSKUs }) {
                consume(purchase)
            } else if (!purchase.isAcknowledged) {
                acknowledge(purchase)
            }
        }
        // Example: a refresh of INAPP SKUs [a, b] returning only a purchase of a emits unpurchased
        // for b.
        skusToUpdate?.filter { it !in updated }?.forEach { skuStateMap[it]?.tryEmit(SkuState.SKU_STATE_UNPURCHASED) }
    }

    private fun acknowledge(purchase: Purchase) {
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        billingClient.acknowledgePurchase(params) { billingResult ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // Only the acknowledge callback moves a SKU to acknowledged and announces it as
                // new.
                purchase.skus.forEach { skuStateMap[it]?.tryEmit(SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED) }
                newPurchaseFlow.tryEmit(purchase.skus)
            }
        }
    }

    private fun consume(purchase: Purchase) {
        val params = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        billingClient.consumeAsync(params) { billingResult, _ ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // A consumed SKU returns to unpurchased so it can be bought again, while
                // newPurchaseFlow still reports the purchase.
                purchase.skus.forEach { skuStateMap[it]?.tryEmit(SkuState.SKU_STATE_UNPURCHASED) }
                newPurchaseFlow.tryEmit(purchase.skus)
            }
        }
    }

    fun launchBillingFlow(activity: Activity, sku: String) {
        // Details are null until a successful query, so no flow starts before then or for an
        // unreturned SKU.
        val skuDetails = skuDetailsMap[sku]?.value
        if (skuDetails == null) {
            Log.e(TAG, "No SKU details for $sku: billing is not available")
            return
        }
        val result = billingClient.launchBillingFlow(activity,
            BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build())
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            // Set only when the flow actually launched; a failed launch leaves onResume free to
            // refresh.
            billingFlowInProcess.tryEmit(true)
        } else {
            Log.e(TAG, "launchBillingFlow: ${result.responseCode} ${result.debugMessage}")
        }
    }

    fun getNewPurchases(): Flow<List<String>> = newPurchaseFlow

    /**
     * Only the acknowledged state maps to true; a purchase still awaiting acknowledgement reads
     * false.
     */
    fun isPurchased(sku: String): Flow<Boolean> = PurchasedFlow(skuStateMap.getValue(sku))

    /** Purchasable when the store has described the SKU and it is not owned or pending. */
    fun canPurchase(sku: String): Flow<Boolean> =
        skuDetailsMap.getValue(sku).combine(skuStateMap.getValue(sku)) { details, state ->
            details != null && state == SkuState.SKU_STATE_UNPURCHASED
        }

    /**
     * Emits nothing while the SKU's details are still null.
     */
    fun getSkuTitle(sku: String): Flow<String> = SkuTitleFlow(skuDetailsMap.getValue(sku))

    fun getSkuPrice(sku: String): Flow<String> = skuDetailsMap.getValue(sku).mapNotNull { it?.price }

    fun getSkuDescription(sku: String): Flow<String> =
        skuDetailsMap.getValue(sku).mapNotNull { it?.description }

    fun getBillingFlowInProcess(): Flow<Boolean> = billingFlowInProcess

    override fun onResume(owner: LifecycleOwner) {
        // Skipped during a billing flow, whose result arrives through onPurchasesUpdated, and
        // while disconnected, since setup refreshes anyway.
        if (billingFlowInProcess.value || !billingClient.isReady) return
        if (SystemClock.elapsedRealtime() - skuDetailsResponseTime > SKU_DETAILS_REQUERY_TIME) {
            querySkuDetails()
        }
        // refreshPurchases only starts async queries, so the coroutine finishes at once.
        defaultScope.launch { refreshPurchases() }
    }

    companion object {
        private val TAG = "vdnh." + BillingDataSource::class.java.simpleName

        /**
         * Volatile makes the unlocked first read in getInstance see an instance built under the
         * lock.
         */
        @Volatile
        private var sInstance: BillingDataSource? = null

        @JvmStatic
        fun getInstance(
            application: Application,
            defaultScope: CoroutineScope,
            knownInappSKUs: Array<String>?,
            knownSubscriptionSKUs: Array<String>?,
            autoConsumeSKUs: Array<String>?
        ): BillingDataSource = sInstance ?: synchronized(this) {
            // Only the first call's arguments are used; later calls return the existing instance
            // and ignore theirs.
            sInstance ?: BillingDataSource(application, defaultScope, knownInappSKUs,
                knownSubscriptionSKUs, autoConsumeSKUs).also { sInstance = it }
        }
    }
}
