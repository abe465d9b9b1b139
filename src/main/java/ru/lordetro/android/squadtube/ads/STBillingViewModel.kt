/*
 * Exposes the repository's purchase state to the UI as LiveData and forwards ad display and
 * purchase launches. createModel takes the repository and an Ads instance from the application's
 * container and stores the Ads in the companion. It then gets the model through the nested
 * factory, so a store owner reuses one instance. Most state methods merge the repository's
 * can-purchase and purchased flows into one Boolean.
 */
package ru.lordetro.android.squadtube.ads

import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.asLiveData
import kotlinx.coroutines.flow.combine
import ru.lordetro.android.squadtube.SquadTubeApplication
import ru.lordetro.android.squadtube.SquadTubeRepository

class STBillingViewModel constructor (
    private val tdr: SquadTubeRepository
) : ViewModel() {

    companion object {
        val TAG = "vdnh." + STBillingViewModel::class.java.simpleName

        /**
         * Set on every createModel call; showAds throws UninitializedPropertyAccessException if no
         * model was created first.
         */
        lateinit var ad: Ads
        @JvmStatic
        fun createModel(activity: Activity, owner: ViewModelStoreOwner): STBillingViewModel {
            val application = activity.application as SquadTubeApplication
            val tdr = application.appContainer.squadTubeRepository
            val tdrvmf = STBillingViewModelFactory(tdr)

            ad = (activity.application as SquadTubeApplication).appContainer.ad

            val model = ViewModelProvider(owner, tdrvmf).get(STBillingViewModel::class.java)
            return model
        }
    }

    /**
     * The result is recomputed only when either purchase flow emits, so the Ads checks are read at
     * those moments and not polled.
     */
    fun isAdsReady(): LiveData<Boolean> =
        tdr.canPurchase("sku_subscr_month_50")
        .combine(tdr.isPurchased("sku_subscr_month_50")) { canPurchase, isPurchased ->
                !isPurchased && Ads.isAdsAllowedByTime() && Ads.isAdsReady()
        }.asLiveData()

    fun showAds() = ad.showAdsIfAllowed()

    fun canBuySku(sku: String): LiveData<Boolean> = tdr.canPurchase(sku)
        .combine(tdr.isPurchased(sku)){ canPurchase, isPurchased ->
            canPurchase && !isPurchased
        }.asLiveData()

    fun isPurchased(sku: String): LiveData<Boolean> = tdr.isPurchased(sku).asLiveData()

    /**
     * True when the item is offered or already owned; for example, not offered but owned still
     * gives true.
     */
    fun isPurchasingAvailable(sku: String): LiveData<Boolean> = tdr.canPurchase(sku)
        .combine(tdr.isPurchased(sku)){ canPurchase, isPurchased ->
            canPurchase || isPurchased
        }.asLiveData()

    fun buySku(
        activity: Activity, sku: String
    ) = tdr.buySku(activity, sku)

    class STBillingViewModelFactory(
        private val trivialDriveRepository: SquadTubeRepository
    ) : ViewModelProvider.Factory {

        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Any other requested class ends in the exception below.
            if (modelClass.isAssignableFrom(STBillingViewModel::class.java)) {
                @Suppress("UNCHECKED_CAST")
                return STBillingViewModel(trivialDriveRepository) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
