package ru.lordetro.android.squadtube.billing

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Translates a [Flow] of [BillingDataSource.SkuState]s to a [Flow] of [Boolean]
 * based on whether the [BillingDataSource.SkuState] is SKU_STATE_PURCHASED_AND_ACKNOWLEDGED
 */
class PurchasedFlow(private val upstream: Flow<BillingDataSource.SkuState>) : Flow<Boolean> {
    /**
     * Every collection gets its own PurchasedFlowCollector, so separate collectors share no state;
     * completion follows upstream.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        upstream.collect(PurchasedFlowCollector(collector, this))
}
