/*
 * Loads a full-screen ad through an AdView in full-screen mode and relays its events. The
 * constructor picks an orientation from the display's aspect ratio, creates the AdView, and
 * registers a Callback that answers init with initAd and the request params. It then calls init.
 * startAd waits until AdLoaded or AdError and then asks the page to start. AdStarted launches
 * FullScreenActivity and hands this object over through bridgeLock, while AdError, AdClose and
 * AdClickThru finish that activity.
 */
package ru.quavatia.adlib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.Display;

import java.util.ArrayList;

/**
 * Полноэкранный показ рекламы
 */
public class InterstitialAd {

	protected AdView ad;
	protected Callback callback;
	private Activity activity;
	private ArrayList<RequestParam> params;
	private FullScreenActivity fullScreenActivity =null;
	private Object lock = new Object();
	protected int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	
    /**
     * @param activity активити, <b>в</b> котором будет запущен процесс показа рекламы
     * @param params массив параметров запроса полноэкранной рекламы
     */
	public InterstitialAd(Activity activity, ArrayList<RequestParam> params, boolean debug) {
		this.activity = activity;
		this.params = params;
        Display d = this.activity.getWindowManager().getDefaultDisplay(); 
        int screenWidth = d.getWidth();
        int screenHeight = d.getHeight();
   		float screenRatio = screenWidth / (float) screenHeight;
   		// проверка ширины и высоты экрана, при отношениия ширина больше высоты,
   		// заведомо устанавливаем ландшафтную ориентацию
   		orientation =(screenRatio > 1) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		ad = new AdView(activity);
		ad.onDebug = debug;
		ad.fullScreenMode = true;

		ad.setOnApiListener(new Callback(){
		    public final void init() {
		        // The AdView calls this after the page reports AdInit, so initAd reaches a page
		        // that is ready.
		        ad.api("initAd", InterstitialAd.this.params);
		    } //init

			public final void callback(String event, String data) { 

				if (callback != null) {
					callback.callback(event,data);
				}
				
				// Wakes the thread in startAd; after AdError it still sends startAd.
				if (event.equals("AdLoaded") || event.equals("AdError")) {
        			synchronized (lock) {
        				lock.notify();
        			}
				}
				if (event.equals("AdStarted")) {
			        // A separate thread is used because it blocks on bridgeLock until
			        // FullScreenActivity.onCreate publishes itself.
			        new Thread(new Runnable() {
			    		public final void run() {
			    		
					        Intent mainIntent =new Intent(InterstitialAd.this.activity, FullScreenActivity.class);
					        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					        
					        try{
						        synchronized (FullScreenActivity.bridgeLock) {
						        	InterstitialAd.this.activity.startActivity(mainIntent);
						        	FullScreenActivity.bridgeLock.wait();
						        	// A missing instance is reported to the app as
						        	// ActivityException instead of being handed over.
						        	if (FullScreenActivity.activeInstance != null) {
						                fullScreenActivity =FullScreenActivity.activeInstance;
										FullScreenActivity.activeInstance.interstitialAd = InterstitialAd.this;
										FullScreenActivity.bridgeLock.notify();
						        	} else if (callback != null) {
						        		callback.callback("ActivityException", "Error! A bridge has been reverted with null-pointer object");
						        	}
						        }
					        } 
					        catch (ActivityNotFoundException e) {
					        	if (callback != null) {
					        		callback.callback("ActivityException", "Main activity not found!");
					        	}
					        }
	            			catch (InterruptedException e) {
								e.printStackTrace();
							}
			    		}
			        }).start();

				} // if AdStarted
				if (event.equals("AdError") && (fullScreenActivity != null)) {
					// Если не удалось загрузить рекламу, убираем заставку.
					fullScreenActivity.finish();
				} // if
				if (event.equals("AdClose") && (fullScreenActivity != null)) {
					fullScreenActivity.finish();
				} // if
				if (event.equals("AdClickThru") && (fullScreenActivity != null)) {
					// закрываем полноэкранное Activity
					fullScreenActivity.finish();
				} // if

			} // callback
		});
		ad.init();
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}
	
	/**
	 * If the ad has already loaded the wait is skipped; otherwise the thread waits for AdLoaded or
	 * AdError to notify lock.
	 */
	public void startAd() {
        new Thread(new Runnable() {
    		public final void run() {
	    		synchronized (lock) {
	    			if (!ad.AdvLoaded) {
		                try {
						  lock.wait();
					    } catch (InterruptedException e) {} 	
	                } //if 	
	    			ad.api("startAd");	
	    		} //synchronized
    		}
        }).start();
	} // startAd

} //class
