package ru.lordetro.android.squadtube.billing

/**
 * First reconnect delay: 1,000 ms.
 */
private const val RECONNECT_TIMER_START_MILLISECONDS = 1L * 1000L // 1 second
/**
 * Reconnect delay never exceeds 900,000 ms.
 */
private const val RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15L * 60L * 1000L // 15 minutes

/**
 * Number of milliseconds after which sku details are queried again.
 */
private const val SKU_DETAILS_REQUERY_TIME = 4L * 60L * 60L * 1000L // 4 hours
