/*
 * Tests InterstitialAd from loading through the full-screen activity. start() registers a callback
 * that records event names and, on AdLoaded, the URL the page last loaded. It then calls startAd
 * before loading ends and builds the FullScreenActivity the library asks for from the started
 * intent. The tests check that the activity shows the ad view in landscape and finishes on a
 * click, an error or Back. They also check that pausing it tells the page the ad closed.
 */
package ru.quavatia.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.quavatia.adlib.AdViewTest.idleUntil;
import static ru.quavatia.adlib.AdViewTest.open;
import static ru.quavatia.adlib.AdViewTest.page;
import static ru.quavatia.adlib.AdViewTest.params;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final InterstitialAd interstitial = new InterstitialAd(activity, params("place", "full"), false);
    private final List<String> events = new ArrayList<String>();
    /**
     * Set in the AdLoaded callback, before startAd's own command replaces it as the last loaded
     * URL, so it keeps the initAd URL.
     */
    private String sentAtLoad = null;

    @Test
    @Config(qualifiers = "land")
    public void startAdShowsTheLoadedAdFullScreenUntilAClickOrAnError() throws Exception {
        FullScreenActivity screen = start().get();

        // The initAd JSON carries the caller's place first, then fullScreenMode "true".
        assertTrue(sentAtLoad, sentAtLoad.startsWith("javascript:BegunM.initAd({\"place\":\"full\",\"fullScreenMode\":\"true\","));
        assertEquals("javascript:BegunM.startAd()", shadowOf(page(interstitial.ad)).getLastLoadedUrl());
        // The ad view sits directly in the activity's content frame.
        assertSame(screen.findViewById(android.R.id.content), interstitial.ad.getParent());
        // Under the landscape qualifier, the activity requests landscape orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        open(interstitial.ad, "BegunM:AdClickThru");
        assertTrue(screen.isFinishing());

        // After the first activity finished, AdStarted asks for a fresh FullScreenActivity, and
        // AdError finishes that one too.
        open(interstitial.ad, "BegunM:AdStarted");
        screen = fullScreen().get();
        open(interstitial.ad, "BegunM:AdError:no ad");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backClosesTheAdAndPausingTellsThePage() throws Exception {
        ActivityController<FullScreenActivity> screen = start();

        screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back ends with an AdClose event and finishes the activity. onAdClosed reaches the page
        // only once the activity pauses.
        assertEquals("AdClose", events.get(events.size() - 1));
        assertTrue(screen.get().isFinishing());
        screen.pause();
        assertEquals("javascript:BegunM.onAdClosed()", shadowOf(page(interstitial.ad)).getLastLoadedUrl());
    }

    /** Calls startAd() before the ad has loaded, and shows the FullScreenActivity that it asks for. */
    private ActivityController<FullScreenActivity> start() throws Exception {
        interstitial.setCallback(new Callback() {
            public void init() {
            }

            public void callback(String event, String data) {
                events.add(event);
                if (event.equals("AdLoaded")) {
                    sentAtLoad = shadowOf(page(interstitial.ad)).getLastLoadedUrl();
                }
            }
        });
        interstitial.startAd();
        return fullScreen();
    }

    private ActivityController<FullScreenActivity> fullScreen() throws Exception {
        // The intent is started asynchronously, so this polls for it. peek leaves it queued for
        // getNextStartedActivity below.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(FullScreenActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
    }
}
