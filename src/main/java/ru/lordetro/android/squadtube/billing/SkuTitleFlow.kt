package ru.lordetro.android.squadtube.billing

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps a [Flow] to a [Flow] of sku titles, values that map to null are skipped */
class SkuTitleFlow(private val upstream: Flow<*>) : Flow<String> {
    /**
     * Each collect call collects upstream again through a fresh SkuTitleFlowCollector wrapping
     * this collector.
     */
    override suspend fun collect(collector: FlowCollector<String>) =
        upstream.collect(SkuTitleFlowCollector(collector, this))
}
