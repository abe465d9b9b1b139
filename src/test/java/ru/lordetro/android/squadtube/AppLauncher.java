package ru.lordetro.android.squadtube;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (not part of the test run): does the host's part for the app in Robolectric,
 * with the stand-in servers up. It starts the activity named by -Dlaunch (MainActivity by default, as the
 * launcher would), runs the services the app starts, lets the main looper run until a list shows rows (at
 * most 30 s), prints what the screen shows and saves a picture of it as target/screen-NAME.png. TV screens
 * (tv.*) get a television-sized landscape screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        StandIn.start();
        String name = System.getProperty("launch", "MainActivity");
        Class<? extends Activity> type = Class.forName(name.startsWith("ru.") ? name : "ru.lordetro.android.squadtube." + name)
                .asSubclass(Activity.class);
        if (name.startsWith("tv.")) RuntimeEnvironment.setQualifiers("w960dp-h540dp-land-television");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).setAction(Intent.ACTION_MAIN);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && !listShowsRows(activity.getWindow().getDecorView())) {
            TestUtil.runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        for (int i = 0; i < 30; i++) { // let thumbnails arrive and delayed work run
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        View screen = activity.getWindow().getDecorView();
        System.out.println("=== " + type.getSimpleName() + " ===");
        print(screen, "");
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        Path file = Paths.get(System.getProperty("basedir", "."), "target", "screen-" + type.getSimpleName() + ".png");
        Files.createDirectories(file.getParent());
        try (FileOutputStream out = new FileOutputStream(file.toFile())) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file);
    }

    private static boolean listShowsRows(View view) {
        if (view instanceof RecyclerView) {
            return view.isShown() && ((RecyclerView) view).getAdapter() != null && ((RecyclerView) view).getAdapter().getItemCount() > 0;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (listShowsRows(((ViewGroup) view).getChildAt(i))) return true;
            }
        }
        return false;
    }

    /** The views that show, one a line, with their ids and texts. */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = "";
        try {
            if (view.getId() != View.NO_ID) id = " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            id = "";
        }
        String text = view instanceof TextView && ((TextView) view).getText().length() > 0
                ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
