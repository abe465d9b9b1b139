/*
 * Private constructor takes an Application and a CoroutineScope, storing only the scope.
 */
package ru.lordetro.android.squadtube

import android.app.Application

import kotlinx.coroutines.CoroutineScope

class AppUpdateDataSource private constructor(
    application: Application,
    private val defaultScope: CoroutineScope
) {
}
