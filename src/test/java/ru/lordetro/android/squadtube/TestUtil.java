package ru.lordetro.android.squadtube;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import ru.lordetro.android.squadtube.ads.Ads;
import ru.lordetro.android.squadtube.authorlist.AuthorListRepository;
import ru.lordetro.android.squadtube.data.Squad;
import ru.lordetro.android.squadtube.data.VideoMetadata;
import ru.lordetro.android.squadtube.persistence.VideoEntry;
import ru.lordetro.android.squadtube.billing.BillingDataSource;
import ru.lordetro.android.squadtube.persistence.SquadTubeDatabase;
import ru.lordetro.android.squadtube.squadlist.RateItFragment;
import ru.lordetro.android.squadtube.squadlist.SquadListRepository;
import ru.lordetro.android.squadtube.sync.SquadTubeSyncIntentService;
import ru.lordetro.android.squadtube.sync.SquadTubeSyncUtils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Helpers shared by the tests. */
public final class TestUtil {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    private TestUtil() {}

    /** Room refuses the main thread: blocking calls run here, as the sync worker runs them. */
    public static <T> T onWorker(Callable<T> call) throws Exception {
        return WORKER.submit(call).get(60, TimeUnit.SECONDS);
    }

    /** Each Robolectric test has a new application; the process-wide instances must not outlive its test. */
    public static void resetSingletons() throws Exception {
        // Not closed: a sync of the test before may still be writing to it.
        RuntimeEnvironment.getApplication().deleteDatabase("Amway921Database.db");
        clear(SquadTubeDatabase.class, "INSTANCE");
        clear(SquadListRepository.class, "sInstance");
        clear(AuthorListRepository.class, "sInstance");
        clear(Ads.class, "sInstance");
        clear(BillingDataSource.class, "sInstance");
        clear(RateItFragment.class, "sInstance");
        Field initialized = SquadTubeSyncUtils.class.getDeclaredField("sInitialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
    }

    private static void clear(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Does the host's part for the sync services the app started: runs each on a worker, as IntentService
     * does, and returns when they are done.
     */
    public static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (SquadTubeSyncIntentService.class.getName().equals(intent.getComponent().getClassName())) {
                SquadTubeSyncIntentService service = Robolectric.buildService(SquadTubeSyncIntentService.class, intent).create().get();
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                Intent started = intent;
                onWorker(() -> handle.invoke(service, started));
            }
        }
    }

    /**
     * Stores the squad of a link whose three videos have titled channels and waits until the repository
     * lists it, as the squad list does.
     */
    public static Squad storedSquad(String link) throws Exception {
        SquadListRepository repository = SquadListRepository.getInstance(RuntimeEnvironment.getApplication());
        onWorker(() -> {
            VideoEntry[] entries = new Squad(link).getVideoEntries();
            VideoMetadata[] metadata = new VideoMetadata[entries.length];
            for (int i = 0; i < entries.length; i++) {
                metadata[i] = new VideoMetadata();
                metadata[i].videoId = entries[i].getVideoId();
                metadata[i].channelTitle = "Channel " + i;
            }
            repository.insertNewVideoMetadatasNow(metadata);
            repository.insertNewSquadsNow(Collections.singletonList(new Squad(link)));
            return null;
        });
        List<Squad> listed = null;
        for (int i = 0; i < 100 && (listed == null || listed.isEmpty()); i++) {
            listed = repository.getSquadList(null).getValue();
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return listed.get(0);
    }

    /** Starts a screen from a plain list activity, as the app's lists do, and sets up the started one. */
    public static <T extends Activity> ActivityController<T> startedBy(Class<T> type, Consumer<Context> start) {
        FragmentActivity list = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        start.accept(list);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }
}
