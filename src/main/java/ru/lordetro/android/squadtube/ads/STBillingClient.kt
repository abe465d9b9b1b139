/*
 * Keeps app-wide Google Play Billing state in a companion object, so the class instance itself
 * carries nothing. init builds a client and connects. A successful setup publishes the connected
 * status, then asks for the monthly subscription's details and for existing subscription
 * purchases. Both the purchase-update listener and that purchase query pass purchases to
 * checkPurchases, which marks the subscription active and acknowledges it when needed. Because
 * every query is asynchronous, isSubscribed reports whatever status has been reached when it is
 * called.
 */
package ru.lordetro.android.squadtube.ads

import android.content.Context
import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

class STBillingClient {
    companion object {
        private var sInstance: STBillingClient? = null

        //in-app-product
        private val SKU_SUBSCR_MONTH_50 = "sku_subscr_month_50"

        //subscription status
        internal val TAG = "vdnh.STBillingClient"
        /**
         * Subscription status codes; within this class sSubscriptionStatus is only ever set to
         * UNKNOWN at start and to ACTIVE by payComplete.
         */
        val SUBS_STATUS_UNKNOWN = 0
        val SUBS_STATUS_ACTIVE = 1
        val SUBS_STATUS_CANCELLED = 2
        val SUBS_STATUS_IN_GRACE_PERIOD = 3
        val SUBS_STATUS_ON_HOLD = 4
        val SUBS_STATUS_PAUSED = 5
        val SUBS_STATUS_EXPIRED = 6

        //connection status
        val CONNECTION_STATUS_UNKNOWN = 0
        /**
         * CONNECTED is written to both sConnectionStatus and the LiveData, while DISCONNECTED is
         * written only to sConnectionStatus.
         */
        val CONNECTION_STATUS_CONNECTED = 1
        val CONNECTION_STATUS_DISCONNECTED = 2


        /**
         * Null until init runs; the safe calls on it make queries made before init do nothing.
         */
        private var mBillingClient: BillingClient? = null
        /**
         * Each init posts UNKNOWN, and a successful setup then posts CONNECTED; postValue delivers
         * on the main thread, so observers may see only the latest of values posted close
         * together.
         */
        val sConnectionStatusLiveData = MutableLiveData<Int>()



        var sSubscriptionStatus: Int = SUBS_STATUS_UNKNOWN
        var sConnectionStatus: Int = CONNECTION_STATUS_UNKNOWN


        /**
         * Purchase updates with a non-OK code or a null list are ignored.
         */
        private val mPurchasesUpdatedListener =
                PurchasesUpdatedListener { billingResult, purchases ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                        checkPurchases(purchases)
                    }
                }

        /**
         * The acknowledgement result is discarded.
         */
        private val mAcknowledgePurchaseResponseListener = object : AcknowledgePurchaseResponseListener {
            override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) = {}()
        }

        /**
         * Keyed by sku string and filled only from OK responses; a repeated query overwrites the
         * entry for the same sku.
         */
        internal val mSkuDetailsMap = HashMap<String, SkuDetails>()

        /**
         * Each call builds a new client and replaces the stored reference.
         */
        fun init(context: Context) {
            sConnectionStatusLiveData.postValue(CONNECTION_STATUS_UNKNOWN)
            mBillingClient = BillingClient.newBuilder(context)
                    .setListener(mPurchasesUpdatedListener)
                    .enablePendingPurchases().build()

            mBillingClient?.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    Log.d(TAG, "onBillingSetupFinished")
                    // The queries start only after an OK setup, because they need a connected
                    // client.
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK)  {
                        Log.d(TAG, "onBillingSetupFinished:OK")
                        sConnectionStatus = CONNECTION_STATUS_CONNECTED
                        sConnectionStatusLiveData.postValue(CONNECTION_STATUS_CONNECTED)
                        querySkuDetails()
                        queryPurchases()
                    } else {
                        Log.d(TAG, "onBillingSetupFinished:ERROR:${billingResult.responseCode}:${billingResult.debugMessage}")
                    }
                }

                override fun onBillingServiceDisconnected() {
                    sConnectionStatus = CONNECTION_STATUS_DISCONNECTED
                    Log.d(TAG, "onBillingServiceDisconnected")
                }
            })
        }

        /**
         * Requests details for the single monthly subscription sku, typed as SUBS.
         */
        fun querySkuDetails() {
            val skuList = ArrayList<String>()
            skuList.add(SKU_SUBSCR_MONTH_50)
            val params = SkuDetailsParams.newBuilder()
            params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
            mBillingClient?.querySkuDetailsAsync(params.build(),
                    object : SkuDetailsResponseListener {
                        override fun onSkuDetailsResponse(
                                billingResult: BillingResult,
                                skuDetailsList: MutableList<SkuDetails>?) {
                            // Process the result.
                            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK){
                                for (skuDetails in skuDetailsList!!) {
                                    mSkuDetailsMap[skuDetails.getSku()] = skuDetails
                                    Log.d(TAG, skuDetails.toString())
                                }
                            }
                        }
                    })
        }

        /**
         * The response code is not checked, and the list goes straight to checkPurchases.
         */
        internal  fun queryPurchases() {
            mBillingClient?.queryPurchasesAsync(BillingClient.SkuType.SUBS,
                    object : PurchasesResponseListener {
                        override fun onQueryPurchasesResponse(
                                billingResult: BillingResult,
                                purchasesList: List<Purchase>) {

                            checkPurchases(purchasesList)
                        }
                    }
            )
        }

        /**
         * Example: a purchase whose skus contain sku_subscr_month_50 in PURCHASED state, with an
         * order id not on the test list, sets the status to ACTIVE and, if not yet acknowledged,
         * is acknowledged with its token. A PENDING purchase changes nothing. Nothing here moves
         * the status away from ACTIVE.
         */
        internal  fun checkPurchases(purchases: List<Purchase>?) {
            if (purchases == null) return
            var purchase: Purchase
            var sku: String
            for (i in purchases.indices) {
                purchase = purchases[i]
                val orderId = purchase.orderId
                for (j in purchase.skus.indices) {
                    sku = purchase.skus.get(j)
                    if (TextUtils.equals(SKU_SUBSCR_MONTH_50, sku)
                            && purchase.purchaseState == Purchase.PurchaseState.PURCHASED
                    ) {
                        // continue moves to the purchase's next sku, so listed orders neither
                        // activate nor get acknowledged.
                        if (isTestOrder(orderId)) {
                            continue
                        }
                        payComplete()
                        if (!purchase.isAcknowledged()) {
                            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build()
                            mBillingClient!!.acknowledgePurchase(acknowledgePurchaseParams,
                                    mAcknowledgePurchaseResponseListener)
                        }
                    }
                }
            }

        }

        /**
         * Creates the instance on first call and returns the same one afterwards.
         */
        fun getInstance(): STBillingClient {
            if (sInstance == null) {
                sInstance = STBillingClient()
            }
            return sInstance!!
        }

        /**
         * init runs only when no instance exists yet and a context is given. Setting sInstance
         * first stops later calls from connecting again. With a null context the current status is
         * returned without connecting.
         */
        fun isSubscribed(context: Context?): Boolean {
            if (sInstance == null && context != null) {
                sInstance = getInstance()
                init(context)
            }
            return  sSubscriptionStatus == SUBS_STATUS_ACTIVE
        }

        fun getConnectionStatus(): LiveData<Int> {
            return sConnectionStatusLiveData
        }

        /**
         * Exact string match against a fixed list of order ids.
         */
        private fun isTestOrder(orderId: String): Boolean {
            val testOrderIds = arrayOf(
                    "GPA.3348-6020-1813-97290",
                    "GPA.3335-8985-6987-29976"
            )
            for (i in testOrderIds.indices) {
                if (TextUtils.equals(testOrderIds[i], orderId)) {
                    return true
                }
            }
            return false
        }

        /**
         * Sets the status to ACTIVE.
         */
        private  fun payComplete() {
            sSubscriptionStatus = SUBS_STATUS_ACTIVE;
        }
    }

}
