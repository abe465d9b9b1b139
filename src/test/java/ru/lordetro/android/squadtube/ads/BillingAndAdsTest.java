/*
 * Robolectric tests of application start, billing with no store, the timing of ads and the
 * subscription screen. Every test gets a new SquadTubeApplication, and tearDown resets the
 * singletons, including Ads and BillingDataSource, so no ad timer or SKU state leaks into the next
 * test. value() reads LiveData by observing it and running the main looper. subscribe() writes a
 * purchased state straight into the billing data source, as a store would.
 */
package ru.lordetro.android.squadtube.ads;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import adnetwork.AdActivity;
import kotlinx.coroutines.flow.MutableStateFlow;
import ru.lordetro.android.squadtube.R;
import ru.lordetro.android.squadtube.SquadTubeApplication;
import ru.lordetro.android.squadtube.TestUtil;
import ru.lordetro.android.squadtube.billing.BillingDataSource;
import ru.lordetro.android.squadtube.persistence.ApplicationPreferences;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** Application start, billing without a store, when an ad may show, and the subscription screen. */
@RunWith(RobolectricTestRunner.class)
public class BillingAndAdsTest {
    /**
     * The SKU that the model is queried for and that subscribe() marks as paid.
     */
    private static final String SKU = "sku_subscr_month_50";

    @After
    public void tearDown() throws Exception {
        TestUtil.resetSingletons();
    }

    private static SquadTubeApplication app() {
        return (SquadTubeApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * LiveData may not compute a value until it is observed. The observer added here stays
     * registered for the rest of the test, and idling lets pending posts land before the value is
     * read.
     */
    private static <T> T value(LiveData<T> data) {
        data.observeForever(v -> { });
        idleMainLooper();
        return data.getValue();
    }

    @Test
    public void applicationStartsWithAnAdLoadedAndCountsTheLaunch() {
        // Starting the application alone loads an ad, counts one launch and fills the app
        // container's string.
        assertTrue(Ads.isAdsReady());
        assertEquals(1, ApplicationPreferences.getLaunchCount(app()));
        assertNotNull(app().appContainer.getSTRING_NOT_STARTED_YET());
    }

    @Test
    public void withoutTheStoreNothingIsPurchasedOrPurchasable() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        STBillingViewModel model = STBillingViewModel.createModel(activity, activity);
        assertFalse(value(model.isPurchased(SKU)));
        assertFalse(value(model.canBuySku(SKU)));
        assertFalse(value(model.isPurchasingAvailable(SKU)));
        // With no store, every purchase query is false.
        assertFalse(STBillingClient.Companion.isSubscribed(app()));
    }

    @Test
    public void adShowsOnlyAfterTheIntervalAndNotWhileSubscribed() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        STBillingViewModel model = STBillingViewModel.createModel(activity, activity);
        // Right after start the interval has not passed, so no ad may show.
        assertFalse(Ads.isAdsAllowedByTime());
        assertFalse(model.showAds());

        // Advancing the main looper clock by a full interval makes the ad ready. showAds() then
        // starts AdActivity, which is recorded on the application.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(Ads.ADS_INTERVAL_MILLIS));
        assertTrue(value(model.isAdsReady()));
        assertTrue(model.showAds());
        Intent shown = shadowOf(app()).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), shown.getComponent().getClassName());
        // the next one waits for the interval again
        assertFalse(Ads.isAdsAllowedByTime());

        // After another interval an ad would be allowed by time, but once the subscription is paid
        // the model reports no ad ready.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(Ads.ADS_INTERVAL_MILLIS));
        subscribe();
        assertFalse(value(model.isAdsReady()));
    }

    @Test
    public void showAfterMeShowsTheAdWhenTheNextScreenResumes() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(Ads.ADS_INTERVAL_MILLIS));
        ActivityController<FragmentActivity> watch = Robolectric.buildActivity(FragmentActivity.class).setup();
        // showAfterMe does not start the ad while this screen is still resumed. The ad starts only
        // after this screen pauses and the next one is set up and resumed.
        Ads.getInstance(watch.get()).showAfterMe();
        assertNull(shadowOf(app()).getNextStartedActivity());
        watch.pause();
        Robolectric.buildActivity(FragmentActivity.class).setup();
        assertEquals(AdActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void subscriptionScreenShowsTheUnpaidState() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, SubscriptionFragment.createInstance(activity)).commitNow();
        idleMainLooper();
        TextView status = activity.findViewById(R.id.subscription_status_TextView);
        assertEquals(activity.getString(R.string.subscription_not_active), status.getText().toString());
        // Without a store the buy button is disabled.
        Button buy = activity.findViewById(R.id.subscription_buy_Button);
        assertFalse(buy.isEnabled());
    }

    /** Test-only: marks the subscription paid in the billing data source, as a store would. */
    @SuppressWarnings("unchecked")
    private static void subscribe() throws Exception {
        Object source = BillingDataSource.getInstance(app(), kotlinx.coroutines.GlobalScope.INSTANCE, null, null, null);
        // skuStateMap is private, so reflection reaches the state flow for each SKU. Setting the
        // flow for SKU to purchased-and-acknowledged is what the model observes at the check that
        // follows the call.
        Field states = BillingDataSource.class.getDeclaredField("skuStateMap");
        states.setAccessible(true);
        ((Map<String, MutableStateFlow<Object>>) states.get(source)).get(SKU)
                .setValue(BillingDataSource.SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED);
        // Runs the main looper so that LiveData built on the flow sees the new state before the
        // caller asserts.
        idleMainLooper();
    }
}
