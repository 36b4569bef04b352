/*
 * Drives ExampleActivity end to end under Robolectric. It builds the activity and pumps the main
 * looper until the banner reports a loaded ad. It then taps the banner's page and collects the
 * activities the library starts, telling the browser's VIEW intent apart from the full-screen ad's
 * intent. Last, it builds FullScreenActivity from that intent, presses Back and pauses it. The
 * library runs real threads, so every wait pairs a looper idle with a short sleep.
 */
package app;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import ru.quavatia.adlib.FullScreenActivity;

/**
 * The host's part of the example, which Robolectric needs: it runs ExampleActivity, taps its
 * banner, shows the full-screen ad it asked for and presses Back there.
 */
@RunWith(RobolectricTestRunner.class)
public class AdExample {

    @Test
    public void run() throws InterruptedException {
        // Sends android.util.Log output to stdout, so the banner's debug logging shows in the run.
        ShadowLog.stream = System.out;
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // Up to 500 rounds of at least 10 ms each. The tap below goes out once AdvLoaded is true,
        // or when the rounds run out.
        for (int i = 0; i < 500 && !activity.banner.AdvLoaded; i++) {
            idle();
        }

        activity.banner.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));

        ShadowActivity app = shadowOf(activity);
        Intent fullScreen = null;
        boolean browsed = false;
        // The loop stops once both intents have been seen. A VIEW intent is the ad's link opened
        // in the browser, and any other started intent is kept as the full-screen ad.
        for (int i = 0; i < 500 && (fullScreen == null || !browsed); i++) {
            idle();
            Intent intent = app.getNextStartedActivity();
            if (intent != null) {
                if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                    System.out.println("browser: " + intent.getData());
                    browsed = true;
                } else {
                    System.out.println("started: " + intent);
                    fullScreen = intent;
                }
            }
        }

        assertNotNull("the full-screen ad was not started", fullScreen);
        // Robolectric does not launch started activities itself, so FullScreenActivity is built by
        // hand from the captured intent.
        ActivityController<FullScreenActivity> screen = Robolectric.buildActivity(FullScreenActivity.class, fullScreen).setup();
        screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.pause();
        idle();
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }
}
