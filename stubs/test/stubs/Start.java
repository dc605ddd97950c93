package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start of the app, doing the host's part under Robolectric: starts the stand-ins, has the manifest's Application
 * created, launches the launcher activity (and each app activity it starts), runs the main looper until the screen stays
 * the same (it waits for the user), prints that screen and saves it as target/start.png.
 * mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class Start {

    @Test
    public void start() throws Exception {
        StubServers.startAll();
        Application app = RuntimeEnvironment.getApplication();
        StubServers.installAppSignature(app);
        Activity activity = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        String screen = "";
        for (int same = 0, round = 0; same < 30 && round < 600; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                // Unlike Android, the previous activity is not paused or stopped here. Intents
                // without an explicit component are skipped, not resolved.
                activity = launch(next);
            }
            String now = describe(activity);
            same = now.equals(screen) ? same + 1 : 0;
            screen = now;
        }
        System.out.println("Application: " + app.getClass().getName() + "\n" + screen);

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    private static String describe(Activity activity) {
        StringBuilder s = new StringBuilder("Activity: " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
        texts(activity.getWindow().getDecorView(), s);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            s.append("\nDialog:");
            texts(dialog.getWindow().getDecorView(), s);
        }
        return ShadowToast.getTextOfLatestToast() != null ? s + "\nToast: " + ShadowToast.getTextOfLatestToast() : s.toString();
    }

    private static void texts(View view, StringBuilder s) {
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                s.append(text.length() > 0 ? "\n  " + text.getText() : text.getHint() != null ? "\n  [" + text.getHint() + "]" : "");
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), s);
            }
        }
    }
}
