/*
 * Boots the app's launcher screen against the StubServer replacement services and dumps what a
 * user would see. The server listens on a free port and the JVM's HTTP proxy settings are aimed at
 * it. MainActivity is then started and the main looper is run forward one second so posted work
 * can land. Next the window is drawn into a bitmap and every showing dialog is drawn centred on
 * top, with their texts printed as well. The server is stopped whatever happens.
 */
package com.tormenix.forshared;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tormenix.forshared.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stub.StubServer;

/**
 * The start: the replacement server, then the launcher screen under Robolectric as a phone
 * would show it (online, every http request through the server). Prints the texts on screen,
 * dialogs included, and saves a picture of it in target/start-screen.png.
 * Run with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which port() reads back for the proxy settings.
        StubServer stub = new StubServer(0, new File("stubs/samples"));
        // Set before the activity is built, so the requests it starts go through the stub server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.port()));
        try {
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Runs the main-thread tasks due within the next second, so results posted back from
            // background work reach the screen before it is captured.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            View screen = activity.getWindow().getDecorView();
            // The decor view has been measured and laid out by setup(), so its size is known.
            // NATIVE graphics mode makes the draw produce real pixels.
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(picture);
            screen.draw(canvas);
            System.out.println("== " + activity.getClass().getSimpleName());
            print(screen);
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // getShownDialogs also lists dialogs already dismissed; only those still showing
                // are printed and drawn.
                if (!dialog.isShowing()) continue;
                View window = dialog.getWindow().getDecorView();
                System.out.println("== dialog");
                print(window);
                // save and restore keep each dialog's translation from adding up across the loop.
                canvas.save();
                // Centres the dialog: for a 1080-wide screen and a 900-wide dialog the x offset is
                // (1080 - 900) / 2 = 90.
                canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
            }
            File file = new File("target/start-screen.png");
            try (OutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== picture: " + file.getAbsolutePath());
        } finally {
            stub.stop();
        }
    }

    /**
     * Walks the view tree depth first and prints each non-empty TextView in layout order, buttons
     * included since Button extends TextView. A view that is not VISIBLE is skipped along with all
     * its children.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
