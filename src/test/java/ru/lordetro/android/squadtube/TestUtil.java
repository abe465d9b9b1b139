package ru.lordetro.android.squadtube;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import ru.lordetro.android.squadtube.ads.Ads;
import ru.lordetro.android.squadtube.authorlist.AuthorListRepository;
import ru.lordetro.android.squadtube.billing.BillingDataSource;
import ru.lordetro.android.squadtube.persistence.SquadTubeDatabase;
import ru.lordetro.android.squadtube.squadlist.RateItFragment;
import ru.lordetro.android.squadtube.squadlist.SquadListRepository;
import ru.lordetro.android.squadtube.sync.SquadTubeSyncUtils;

/** Helpers shared by the tests. */
public final class TestUtil {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    private TestUtil() {}

    /** Room refuses the main thread: blocking calls run here, as the sync worker runs them. */
    public static <T> T onWorker(Callable<T> call) throws Exception {
        return WORKER.submit(call).get(30, TimeUnit.SECONDS);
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
}
