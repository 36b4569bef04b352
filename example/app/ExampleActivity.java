/*
 * Sets up both ad kinds a host app uses. The banner sends initAd for the "banner-top" place from
 * its listener's init(). The interstitial, for the "fullscreen" place, is started at once in
 * onCreate. Both callbacks only print the events they receive.
 */
package app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import java.util.ArrayList;

import ru.quavatia.adlib.AdView;
import ru.quavatia.adlib.Callback;
import ru.quavatia.adlib.InterstitialAd;
import ru.quavatia.adlib.RequestParam;

/**
 * An app's activity with the library's banner on top and its full-screen ad.
 */
public class ExampleActivity extends Activity {

    AdView banner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        banner = new AdView(this);
        banner.onDebug = true;
        // initAd goes out from the listener's init(), which the library calls back after
        // banner.init() below has started loading the page.
        banner.setOnApiListener(new Callback() {
            public void init() {
                ArrayList<RequestParam> params = new ArrayList<RequestParam>();
                params.add(new RequestParam().setName("place").setValue("banner-top"));
                banner.api("initAd", params);
            }

            public void callback(String event, String data) {
                System.out.println("banner: " + event + " " + data);
            }
        });
        LinearLayout layout = new LinearLayout(this);
        // The fixed 50-pixel height, together with the laid-out width, is what initAd reports as
        // layoutHeight and layoutWidth.
        layout.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 50));
        setContentView(layout);
        banner.init();

        ArrayList<RequestParam> params = new ArrayList<RequestParam>();
        params.add(new RequestParam().setName("place").setValue("fullscreen"));
        InterstitialAd interstitial = new InterstitialAd(this, params, true);
        interstitial.setCallback(new Callback() {
            public void init() {
            }

            public void callback(String event, String data) {
                System.out.println("interstitial: " + event + " " + data);
            }
        });
        // startAd is called before the ad has loaded. The library later starts FullScreenActivity,
        // which AdExample picks up from the started intents.
        interstitial.startAd();
    }
}
