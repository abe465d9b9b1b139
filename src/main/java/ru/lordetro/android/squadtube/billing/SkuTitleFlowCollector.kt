package ru.lordetro.android.squadtube.billing

import com.android.billingclient.api.SkuDetails

import kotlinx.coroutines.flow.FlowCollector

/** Collector for a [Flow] of [SkuDetails], emits the title of each non-null one */
class SkuTitleFlowCollector(private val collector: FlowCollector<String>,
                            private val outer: SkuTitleFlow) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        (value as? SkuDetails)?.title?.let { collector.emit(it) }
    }
}
