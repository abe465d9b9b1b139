/*
 * Passes purchase, SKU detail and lifecycle requests from the app straight to a BillingDataSource.
 * Construction starts a coroutine in the given scope that collects new purchases and, for the
 * monthly subscription SKU, refreshes purchases and then emits a success message id. Those string
 * resource ids share one flow with ids sent through sendMessage, and callers read them all through
 * getMessages.
 */
package ru.lordetro.android.squadtube

import android.app.Activity
import android.util.Log

import androidx.lifecycle.LifecycleObserver

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

import ru.lordetro.android.squadtube.billing.BillingDataSource

/**
 * This repository class stores a reference to a BillingDataSource which manages in app billing.
 */
class SquadTubeRepository(
    private val billingDataSource: BillingDataSource,
    private val defaultScope: CoroutineScope
) {
    /**
     * A default shared flow keeps no replay, so an id emitted while nothing collects is dropped,
     * and late collectors see only later ids.
     */
    private val gameMessages: MutableSharedFlow<Int> = MutableSharedFlow()  /// Тут id строковых ресурсов сообщений

    init {
        postMessagesFromBillingFlow()
    }

    private fun postMessagesFromBillingFlow() {
        // Any throwable, cancellation included, ends collection and is only logged before the exit
        // log below.
        defaultScope.launch {
            try {
                val newPurchases = billingDataSource.getNewPurchases()
                newPurchases.collect { purchases ->
                    for (purchase in purchases) {
                        // Only the monthly subscription is handled; other SKUs in a purchase batch
                        // are skipped.
                        when (purchase) {
                            SKU_SUBSCR_MONTH_50 -> {
                                billingDataSource.refreshPurchases()
                                gameMessages.emit(R.string.message_subscribed)
                            }
                        }
                    }
                }
            } catch (throwable: Throwable) {
                Log.d(TAG, "Collection complete")
            }

            Log.d(TAG, "Collection Coroutine Scope Exited")
        }
    }

    /**
     * Buy a supported SKU
     */
    fun buySku(activity: Activity, sku: String) {
        billingDataSource.launchBillingFlow(activity, sku)
    }

    fun isPurchased(sku: String) = billingDataSource.isPurchased(sku)

    fun canPurchase(sku: String) = billingDataSource.canPurchase(sku)

    suspend fun refreshPurchases() {
        billingDataSource.refreshPurchases()
    }

    /**
     * The cast throws ClassCastException if the data source does not implement LifecycleObserver.
     */
    fun getBillingLifecycleObserver() = billingDataSource as LifecycleObserver

    fun getSkuTitle(sku: String) = billingDataSource.getSkuTitle(sku)

    fun getSkuPrice(sku: String) = billingDataSource.getSkuPrice(sku)

    fun getSkuDescription(sku: String) = billingDataSource.getSkuDescription(sku)

    fun getMessages(): Flow<Int> = gameMessages

    suspend fun sendMessage(stringId: Int) {
        gameMessages.emit(stringId)
    }

    fun getBillingFlowInProcess(): Flow<Boolean> {
        return billingDataSource.getBillingFlowInProcess()
    }

    companion object {
        const val SKU_SUBSCR_MONTH_50 = "sku_subscr_month_50"
        val TAG = SquadTubeRepository::class.simpleName
        val SUBSCRIPTION_SKUS = arrayOf(SKU_SUBSCR_MONTH_50)
    }
}
