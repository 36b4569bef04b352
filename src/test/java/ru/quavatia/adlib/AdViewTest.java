/*
 * Checks AdView against its page under Robolectric. Commands reach the page as javascript: URLs
 * that carry JSON. The page answers by navigating to scheme:Event:data URLs, which the view's
 * WebViewClient turns into callback events. banner() lays out a view and waits for the listener's
 * init. The other helpers read what was loaded, or fake a navigation. The library's threads are
 * real, so waits idle the main looper and sleep, bounded by idleUntil.
 */
package ru.quavatia.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest {

    /**
     * The first URL the banner's page loads. It stays the last loaded URL as long as no command
     * has been sent.
     */
    static final String START_PAGE = "https://apps.adlib.example/mobile/android.html";

    /**
     * The activity is created but not started. The view is added and inited first, and only then
     * is the activity started, resumed and made visible, so init() runs before layout.
     */
    private final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
    private final Activity activity = controller.get();
    private final List<String> events = new ArrayList<String>();
    /**
     * Counts calls to the listener's init(). banner() waits for it to rise above zero.
     */
    private int inits = 0;

    @Test
    public void bannerLoadsTheStartPageOnceLaidOutAndAddsItsPageOnAdInit() throws Exception {
        AdView adView = banner(null);

        assertEquals(START_PAGE, shadowOf(page(adView)).getLastLoadedUrl());
        assertEquals(1, inits);
        // A second init() calls the listener again, raising the count to 2, but still leaves a
        // single child WebView.
        adView.init();
        idle();
        assertEquals(2, inits);
        assertEquals(1, adView.getChildCount());
    }

    @Test
    public void aBannerLaidOutBeforeItsThreadWaitsLoadsThePageAsWell() throws Exception {
        AdView adView = new AdView(activity);
        activity.setContentView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
        // Reflection reaches AdView's private lock. Holding it lets init() and the whole layout
        // finish before the started thread can go on.
        Field lock = AdView.class.getDeclaredField("lock");
        lock.setAccessible(true);
        synchronized (lock.get(adView)) { // the thread that init() starts waits here till layout is done
            adView.init();
            controller.start().resume().visible();
            idle();
        }
        // Once the lock is released, the page must still appear, so a layout that came first is
        // not lost.
        idleUntil(() -> adView.getChildCount() == 1);
    }

    @Test
    public void initAdSendsTheParamsWithWhatTheDeviceReports() throws Exception {
        // Each value is set on the shadows so that every field of additionalParams can be compared
        // one to one below.
        ShadowTelephonyManager tel = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        tel.setNetworkOperatorName("Мой оператор");
        tel.setNetworkOperator("25001");
        tel.setNetworkCountryIso("ru");
        tel.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        tel.setSimOperator("25002");
        tel.setIsNetworkRoaming(true);
        tel.setDeviceId("356938035643809");
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLongitude(37.5);
        location.setLatitude(55.75);
        location.setAccuracy(120);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);

        AdView adView = banner(params("place", "top"));

        JSONObject data = sent(adView, "initAd");
        assertEquals("top", data.getString("place"));
        JSONObject device = data.getJSONObject("additionalParams");
        // Only the operator name goes out URL-encoded in UTF-8. opid, mcc and simopdata are sent
        // exactly as set.
        assertEquals(URLEncoder.encode("Мой оператор", "UTF-8"), device.getString("opname"));
        assertEquals("25001", device.getString("opid"));
        assertEquals("ru", device.getString("mcc"));
        assertEquals(TelephonyManager.NETWORK_TYPE_LTE, device.getInt("nettype"));
        assertEquals("25002", device.getString("simopdata"));
        assertTrue(device.getBoolean("isroaming"));
        assertEquals("356938035643809", device.getString("deviceid"));
        assertEquals(37.5, device.getDouble("lon"), 0);
        assertEquals(55.75, device.getDouble("lat"), 0);
        assertEquals(120, device.getDouble("acc"), 0);
        assertEquals("ru.quavatia.adlib", device.getString("packName"));
        // The size is the one layout gave the view: its measured width and the 50-pixel height
        // that banner() sets.
        assertEquals(adView.getWidth(), device.getInt("layoutWidth"));
        assertEquals(50, device.getInt("layoutHeight"));
        assertEquals(Locale.getDefault().getLanguage(), device.getString("loc"));
        assertEquals(9, device.getInt("lib_version"));
    }

    @Test
    public void pageEventsReachTheCallbackWhateverTheCaseOfTheirScheme() throws Exception {
        AdView adView = banner(null);

        // The scheme is matched regardless of case, so "BegunM" and "begunm" both count. AdvLoaded
        // turns true on AdLoaded, not on AdStarted.
        open(adView, "BegunM:AdStarted");
        assertFalse(adView.AdvLoaded);
        open(adView, "begunm:AdLoaded:320x50");

        // Each event is recorded as event:data. Anything after the second colon is the data, and
        // it is empty when absent. So "begunm:AdLoaded:320x50" gives AdLoaded with 320x50, and
        // "BegunM:AdStarted" gives AdStarted with "".
        assertEquals(Arrays.asList("AdStarted:", "AdLoaded:320x50"), events);
        assertTrue(adView.AdvLoaded);
    }

    @Test
    public void aTappedAdOpensInTheBrowserAndAMoveDoesNotReachThePage() throws Exception {
        AdView adView = banner(params("place", "top"));
        WebView page = page(adView);

        // A MOVE is stopped before it reaches the page, so the page's shadow records no touch
        // event.
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 10, 0));
        assertNull(shadowOf(page).getLastTouchEvent());
        // AdvLoaded is already true because banner() sent initAd with params, and the page
        // answered AdLoaded.
        assertTrue(adView.AdvLoaded);
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));

        // The browser intent is started asynchronously, so this polls for it. peek leaves it
        // queued for getNextStartedActivity.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http", browser.getData().getScheme());
        assertTrue(events.contains("AdClickThru:"));
    }

    @Test
    public void apiSendsNoEmptyCommandAndDeviceDataWithInitAdAlone() throws Exception {
        AdView adView = banner(null);

        // An empty command is dropped whether or not params are given, so the last loaded URL
        // stays the start page.
        adView.api("", params("place", "top"));
        adView.api("");
        assertEquals(START_PAGE, shadowOf(page(adView)).getLastLoadedUrl());

        adView.api("showAd", params("place", "top"));
        JSONObject data = sent(adView, "showAd");
        assertEquals("top", data.getString("place"));
        // additionalParams is an empty object for commands other than initAd. Device data goes
        // with initAd alone.
        assertEquals(0, data.getJSONObject("additionalParams").length());
        adView.api("hideAd");
        // A call without params passes no JSON argument, only bare parentheses.
        assertEquals("javascript:BegunM.hideAd()", shadowOf(page(adView)).getLastLoadedUrl());
    }

    @Test
    public void navigationsThatAreNoAdLinkOpenNothing() throws Exception {
        AdView adView = banner(null);

        // true means the library handled this http navigation itself, so the WebView loads
        // nothing. Without a tap, no browser opens either.
        assertTrue(open(adView, "http://apps.adlib.example/ad"));
        // A scheme other than the page's object name is not an event. Nothing reaches the callback
        // and AdvLoaded stays false.
        open(adView, "other:AdLoaded");
        assertFalse(adView.AdvLoaded);
        open(adView, "BegunM:AdLoaded");
        assertTrue(open(adView, START_PAGE));

        assertNull(shadowOf(activity).getNextStartedActivity());
        // Of the four navigations, only "BegunM:AdLoaded" produced an event.
        assertEquals(Arrays.asList("AdLoaded:"), events);
    }

    @Test
    public void aPermissionNotGrantedLeavesItsFieldEmpty() throws Exception {
        ShadowTelephonyManager tel = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        tel.setDeviceId("356938035643809");
        tel.setNetworkOperator("25001");
        // With phone-state permission denied, deviceid comes back empty, while opid is still sent.
        tel.setReadPhoneStatePermission(false);

        JSONObject device = sent(banner(params("place", "top")), "initAd").getJSONObject("additionalParams");
        assertEquals("", device.getString("deviceid"));
        assertEquals("25001", device.getString("opid"));
    }

    @Test
    public void withDebugOffNothingIsLogged() throws Exception {
        AdView adView = banner(params("place", "top"));
        // Debug is off by default, so the whole setup, initAd included, logs nothing under
        // ADLIB_AD.
        assertTrue(ShadowLog.getLogsForTag("ADLIB_AD").isEmpty());

        adView.onDebug = true;
        adView.api("hideAd");
        // Once debug is on, one command logs exactly one line.
        assertEquals(1, ShadowLog.getLogsForTag("ADLIB_AD").size());
    }

    /** An AdView in the activity's layout, inited before layout; its listener sends initAd with params, if any. */
    private AdView banner(final ArrayList<RequestParam> params) throws InterruptedException {
        final AdView adView = new AdView(activity);
        adView.setOnApiListener(new Callback() {
            public void init() {
                inits++;
                if (params != null) {
                    adView.api("initAd", params);
                }
            }

            public void callback(String event, String data) {
                events.add(event + ":" + data);
            }
        });
        // The view goes in and init() runs before the activity is started, so the view is inited
        // before layout. The loop then waits for the first init callback.
        activity.setContentView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
        adView.init();
        controller.start().resume().visible();
        idleUntil(() -> inits > 0);
        // One more idle lets the answer to initAd, when params were sent, reach the view before
        // the caller reads it.
        idle();
        return adView;
    }

    /**
     * A mutable list holding one name/value pair, the form that api and InterstitialAd take.
     */
    static ArrayList<RequestParam> params(String name, String value) {
        return new ArrayList<RequestParam>(Arrays.asList(new RequestParam().setName(name).setValue(value)));
    }

    /**
     * The page WebView is the AdView's child 0. Every helper here reads the page through that
     * index.
     */
    static WebView page(AdView adView) {
        return (WebView) adView.getChildAt(0);
    }

    /** Navigates the ad's page to url, as its script does. */
    static boolean open(AdView adView, String url) {
        WebView page = page(adView);
        // Calls the view's WebViewClient directly and returns its answer, true when the library
        // handled the URL itself.
        return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }

    /** The data of the last command sent to the page, which must be command. */
    static JSONObject sent(AdView adView, String command) throws Exception {
        // For showAd with {"place":"top"}, the URL is javascript:BegunM.showAd({"place":"top"}).
        // The JSON lies between the prefix and the last character, hence length() - 1.
        String prefix = "javascript:BegunM." + command + "(";
        String url = shadowOf(page(adView)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(prefix));
        return new JSONObject(url.substring(prefix.length(), url.length() - 1));
    }

    static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    /** Idles the main looper until condition holds, for ten seconds at most; the library's threads are real. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds of at least 10 ms bound the wait. The assert after the loop fails if the
        // condition never held.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
