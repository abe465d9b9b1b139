/*
 * Builds the subscription screen from its layout and binds each view to a live source: the store
 * fields of one fixed SKU come from the shared repository's flows, and the owned and buyable
 * states come from STBillingViewModel. Every binding is observed with the view's lifecycle, so
 * updates stop once the view is destroyed. The repository's billing lifecycle observer is attached
 * to the fragment's own lifecycle, so it receives this fragment's start and stop events.
 */
package ru.lordetro.android.squadtube.ads

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.asLiveData

import ru.lordetro.android.squadtube.R
import ru.lordetro.android.squadtube.SquadTubeApplication
import ru.lordetro.android.squadtube.SquadTubeRepository

/**
 * The subscription screen: the monthly subscription's title, price and description from the store, whether
 * it is owned, and a button that starts the billing flow while it can be bought.
 */
class SubscriptionFragment : Fragment() {

    companion object {
        @JvmStatic
        fun createInstance(activity: Activity) = SubscriptionFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_subscription, container, false)
        val sku = SquadTubeRepository.SKU_SUBSCR_MONTH_50
        // The repository comes from the application's container, so this screen shares it with the
        // rest of the app.
        val repository = (requireActivity().application as SquadTubeApplication).appContainer.squadTubeRepository
        val model = STBillingViewModel.createModel(requireActivity(), this)
        lifecycle.addObserver(repository.getBillingLifecycleObserver())

        // The `!!` makes a layout without one of these ids fail here, with a NullPointerException,
        // rather than later in an observer.
        val title = view.findViewById<TextView>(R.id.subscription_title_TextView)!!
        val price = view.findViewById<TextView>(R.id.subscription_price_TextView)!!
        val description = view.findViewById<TextView>(R.id.subscription_description_TextView)!!
        val status = view.findViewById<TextView>(R.id.subscription_status_TextView)!!
        val buy = view.findViewById<Button>(R.id.subscription_buy_Button)!!
        // asLiveData collects the flow only while the view lifecycle is at least started, and each
        // emission replaces the label's text.
        repository.getSkuTitle(sku).asLiveData().observe(viewLifecycleOwner) { title.text = it }
        repository.getSkuPrice(sku).asLiveData().observe(viewLifecycleOwner) { price.text = it }
        repository.getSkuDescription(sku).asLiveData().observe(viewLifecycleOwner) { description.text = it }
        model.isPurchased(sku).observe(viewLifecycleOwner) { purchased ->
            status.setText(if (purchased) R.string.subscription_active else R.string.subscription_not_active)
        }
        // The button follows canBuySku; until that LiveData first emits, it keeps whatever enabled
        // state the layout gives it.
        model.canBuySku(sku).observe(viewLifecycleOwner) { buy.isEnabled = it }
        // requireActivity is read at click time, and buySku is handed the current activity.
        buy.setOnClickListener { model.buySku(requireActivity(), sku) }
        return view
    }
}
