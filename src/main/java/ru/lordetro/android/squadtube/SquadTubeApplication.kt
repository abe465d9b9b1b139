package ru.lordetro.android.squadtube

import android.app.Application

import kotlinx.coroutines.GlobalScope

import ru.lordetro.android.squadtube.ads.Ads
import ru.lordetro.android.squadtube.billing.BillingDataSource
import ru.lordetro.android.squadtube.persistence.ApplicationPreferences

class SquadTubeApplication : Application() {
    /**
     * App container for Dependency injection.
     */
    lateinit var appContainer: AppContainer

    // Called when the application is starting, before any other application objects have been created.
    override fun onCreate() {
        super.onCreate()
        // Must be assigned before anything reads it; reading a lateinit property earlier throws.
        appContainer = AppContainer()

        appContainer.ad.load() //загружаем рекламу

        // увеличиваем счётчик запусков приложения
        ApplicationPreferences.incrementLaunchCount(applicationContext)
    }

    /**
     * AppContainer is used to instantiate objects which are needed by the app to implement [SquadTubeRepository].
     *
     */
    inner class AppContainer {
        /**
         * GlobalScope is never cancelled, so billing and repository coroutines live as long as the
         * process.
         */
        private val applicationScope = GlobalScope

        // Billing
        private val billingDataSource = BillingDataSource.getInstance(
            this@SquadTubeApplication,
            applicationScope, null, SquadTubeRepository.SUBSCRIPTION_SKUS, null
        )

        /**
         * Property initializers run in order, and the repository starts collecting purchases in
         * its init, so billingDataSource must be declared above.
         */
        val squadTubeRepository = SquadTubeRepository(
            billingDataSource,
            applicationScope
        )

        val ad: Ads = Ads.getInstance(this@SquadTubeApplication)

        //Описание констант
        val STRING_NOT_STARTED_YET = resources.getString(R.string.not_started_yet)
    }
}
