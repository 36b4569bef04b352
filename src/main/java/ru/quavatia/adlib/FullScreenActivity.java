/*
 * Shows an InterstitialAd's AdView full screen. Because it is launched by an Intent, it gets its
 * InterstitialAd through a handshake over the static bridgeLock and activeInstance with the thread
 * that started it. It then takes the ad's orientation, moves the AdView into its content, and
 * reports closing to the page and to the app's callback.
 */
package ru.quavatia.adlib;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

/**
 * Activity для полноэкранного показа рекламы.
 */
public class FullScreenActivity extends Activity {

	protected static FullScreenActivity activeInstance = null;
	protected InterstitialAd interstitialAd = null;
	protected static Object bridgeLock = new Object(); 
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity publishes itself and wakes the starter, then waits until the starter sets
        // interstitialAd and notifies. It then copies that value and clears activeInstance for the
        // next launch.
        if (interstitialAd == null) {
	        synchronized (bridgeLock) {
	            activeInstance =this;
	        	bridgeLock.notify();
	            
	            // делаем попытку сцепки экземпляров
	        	if (activeInstance.interstitialAd == null) {
	        		try {
						bridgeLock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	        	}
	        	interstitialAd = activeInstance.interstitialAd;
	        	activeInstance = null;
	        }
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
           WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setRequestedOrientation(interstitialAd.orientation);

        	// A view can have only one parent, so the AdView is detached first.
        	ViewGroup viewParent = (ViewGroup)interstitialAd.ad.getParent();
        	if (viewParent != null) {
        		viewParent.removeView(interstitialAd.ad);
        	}
        	addContentView(interstitialAd.ad, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
    	getWindow().setWindowAnimations(0);
    }

    // по нажатию назад, делаем аналогично полученяю callback=AdClose
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// The Back key sends the app's callback AdClose before finishing, matching the page's own
    	// close event.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		if (interstitialAd.callback != null) {
    			interstitialAd.callback.callback("AdClose","");
    		}
    		finish();
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every pause, including the finish after Back, tells the page onAdClosed.
        interstitialAd.ad.api("onAdClosed");
    }

    @Override
    protected void onResume() {
        super.onResume();
   }
}
