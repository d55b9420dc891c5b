/*
 * It resolves the first launcher activity of this package, then keeps building whatever activity
 * the last one started. It stops when one starts nothing, or starts an intent with no component.
 * The final activity's visible texts are printed, and its decor view is drawn into a bitmap. If a
 * dialog is showing, its texts are printed too, and it is drawn centred under a half-dark layer.
 */
package com.evderio.rhythm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start command, not a check of a feature: Robolectric, the host here, launches the
 * launcher activity as the launcher intent does, follows what it starts until the screen settles,
 * prints the texts of that screen and of any dialog on it, and saves a screenshot under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) throws when the package has no launcher activity; when several resolve, the first
        // one is taken.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        Activity activity = null;
        while (intent != null) {
            // The intent that started the activity is passed on, so each activity sees the extras
            // its predecessor put in.
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            // Two seconds of main-looper time let delayed posts, such as a splash timer, run
            // before the started intent is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null && intent.getComponent() == null) intent = null;  // a system screen, not ours
        }
        View screen = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        printTexts(screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The screen size comes from the w360dp-h800dp qualifier; createBitmap throws if either
        // size is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            System.out.println("== dialog ==");
            printTexts(dialogView);
            // The dialog gets 90% of the screen width and at most the screen height. For a 1000 px
            // wide screen it measures 900 px, and the translate below shifts it by 1000/20 = 50
            // px, leaving 50 px on each side.
            dialogView.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth() * 9 / 10, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.AT_MOST));
            dialogView.layout(0, 0, dialogView.getMeasuredWidth(), dialogView.getMeasuredHeight());
            // Alpha 128 of 255 darkens the already drawn screen by about half, as a modal scrim
            // does.
            canvas.drawARGB(128, 0, 0, 0);
            canvas.translate(screen.getWidth() / 20f, (screen.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        // The path is relative to the working directory, and the target directory must already
        // exist or the stream fails to open.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start-screen.png");
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
