package ru.lordetro.android.squadtube.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;

import ru.lordetro.android.squadtube.MainActivity;
import ru.lordetro.android.squadtube.firebase.fcm.MessageProcessor;
import ru.lordetro.android.squadtube.youtube.SimpleYouTubeHelper;

public class Utils {

    /**
     * A tap on a notification made with it just opens the app.
     */
    public static Intent createJustOpenIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Opens the link in whatever app shows it.
     */
    public static Intent createGoToIntent(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Opens the app with the key set and marked as a message's tap, so that MainActivity hands it to
     * MessageProcessor.
     */
    public static Intent createRefreshIntent(Context context, String key) {
        Intent intent = createJustOpenIntent(context);
        intent.putExtra(key, "true");
        intent.putExtra(MessageProcessor.KEY_GOOGLE_MESSAGE_ID, key);
        return intent;
    }

    public static void goToURL(String url, Activity activity) {
        SimpleYouTubeHelper.goToURL(url, activity);
    }

    /**
     * A copy cut to the circle inscribed in the bitmap, transparent outside it.
     */
    public static Bitmap getRoundedBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
        return output;
    }
}
