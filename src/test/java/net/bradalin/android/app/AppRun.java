/*
 * Walks the app's screens from the launcher until no new one starts for a while, then reports the
 * last screen reached. The server is stopped even if a step throws.
 */
package net.bradalin.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import net.bradalin.android.HostAccountManager;
import net.bradalin.android.StandInApp;
import net.bradalin.server.StandInServer;

/**
 * Starts the app as a user does, in Robolectric (the README's start command): the stand-in server
 * on this machine at the app's default address, then BradalinApp and its launcher, LoginActivity,
 * following the screens it opens. Prints the visible texts of the screen it reaches and saves a
 * picture of it to target/app-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
    @Test
    public void run() throws Exception {
        // Fixed port and folder, unlike StandIn's free port and temp folder.
        StandInServer server = new StandInServer(new File("target/standin-data")).start("localhost", 8087);
        try {
            BradalinApp app = (BradalinApp) RuntimeEnvironment.getApplication();
            StandInApp.startProviders();

            Activity screen = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            // The first screen gets fifteen seconds to lead on, and each new screen resets the
            // limit to five seconds from its start. Screens opened at 2 s and 3 s therefore end
            // the walk near 8 s.
            long end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Intent next = shadowOf(app).getNextStartedActivity();
                // Starts recorded on the application come first; the current screen's own queue is
                // read only when none is waiting there.
                if (next == null && shadowOf(screen).peekNextStartedActivity() != null) {
                    next = shadowOf(screen).getNextStartedActivity();
                }
                if (next != null) {
                    screen = start(next);
                    end = System.currentTimeMillis() + 5000;
                }
                Thread.sleep(50);
            }

            View root = screen.getWindow().getDecorView();
            List<String> texts = StandInApp.texts(root);
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            for (String text : texts) {
                System.out.println("  " + text);
            }

            // createBitmap refuses a zero size, which a root that was never measured would have.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/app-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: target/app-screen.png");
        } finally {
            server.stop();
        }
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // The component's class is loaded and built with the intent, then set up through create,
        // start and resume, so the screen is laid out and shown.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }
}
