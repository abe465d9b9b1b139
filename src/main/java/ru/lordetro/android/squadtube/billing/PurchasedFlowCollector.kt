package ru.lordetro.android.squadtube.billing

import kotlinx.coroutines.flow.FlowCollector

/** Collector for a [Flow] of [BillingDataSource.SkuState]s, emits whether or not it's in the SKU_STATE_PURCHASED_AND_ACKNOWLEDGED state */
class PurchasedFlowCollector(private val collector: FlowCollector<Boolean>,
                             private val outer: PurchasedFlow) : FlowCollector<BillingDataSource.SkuState> {
    /**
     * Only the purchased-and-acknowledged state gives true; every other state, including
     * unacknowledged purchases, gives false, with no deduplication.
     */
    override suspend fun emit(value: BillingDataSource.SkuState) =
        collector.emit(value == BillingDataSource.SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED)
}
