/*
 * Hosts a transparent WebView that loads a fixed start page and exchanges messages with it in both
 * directions. Java calls reach the page as javascript: URLs that invoke methods on its BegunM
 * object with a JSON argument. The page reports events by navigating to URLs shaped like
 * BegunM:event:data, which shouldOverrideUrlLoading intercepts. Construction gathers device,
 * network and last-known location details, and api("initAd", ...) packs them into
 * additionalParams. init() must run before the page loads: in embedded mode it first waits for
 * onLayout to supply the frame, while in full-screen mode it reads the display size. The AdInit
 * event attaches the WebView to this layout and calls the Callback's init; every other event goes
 * to Callback.callback.
 */
package ru.quavatia.adlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AdView extends RelativeLayout {

	protected Context context;
    private WebView webView;
    private Callback apiCallback = null;
    /**
     * Monitor for the haveDimensions handoff between onLayout on the UI thread and the waiting
     * thread started by init().
     */
    private Object lock = new Object();

    private int networkType =0;
    // параметры фрейма, в который загружается баннер
    private int left = 0;
    private int top = 0;
    private int right = 0;
    private int bottom = 0;
    private int width = 0;
    private int height = 0;

    // определяем местоположение
    private double latitude = -1;
    private double longitude = -1;
    private double accuracy = -1;
    private String operatorName = "";
    private String operatorId = "";
    private String deviceId = "";
    private String countryIso = "";
    private String simOperator = "";
    private String packageName = "";
    private Date createdDate;
    private Location location;
    /**
     * Built when the page reports AdInit and posted to the UI thread.
     */
    private Runnable initRunnable;
    
    public boolean onDebug = false;
    public boolean fullScreenMode =false;
    /**
     * Set when the page reports AdLoaded; until then clicked non-BegunM URLs are dropped, and
     * InterstitialAd.startAd waits on it.
     */
    public boolean AdvLoaded =false;
    /**
     * Set by the AdInit runnable; afterwards init() skips loading the page and only fires the
     * callback's init again.
     */
    public boolean libraryHasInitialized =false;
    public boolean isRoaming = false;
    /**
     * Written under lock by the first onLayout; init()'s waiting thread loops on it.
     */
    public boolean haveDimensions = false;

    public AdView(Context context) {
        super(context);
        this.context = context;
        initWebView();
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initWebView();
    }

    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs,defStyle);
        this.context = context;
        initWebView();
    }

	/**
	 * Создание WebView и сбор сведений о сети, устройстве и местоположении.
	 */
    private void initWebView() {
		// Its millisecond time is later sent as "ts" in initAd.
		createdDate =new Date();

		setBackgroundColor(Color.TRANSPARENT);
        webView = new WebView(context);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true); // Разрешаем в WebView выполнение JS.
        webView.getSettings().setPluginsEnabled(true);
        webView.setWebChromeClient(new ChromeClient());
        webView.setWebViewClient(new WebClient());
        webView.clearCache(true);
        // блокируем перемещение (прокрутку) содержимого
        webView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public final boolean onTouch(View v, MotionEvent event) {
			    if(event.getAction() == MotionEvent.ACTION_MOVE) {
			      return true;
                }
			    return false;
			 }
        });
        
        packageName = context.getPackageName();

        // If the telephony service is missing, the location and all network fields keep their
        // defaults.
        TelephonyManager tel = null;
    	try {
			tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		} catch ( ClassCastException e ) {}
    	
    	if (tel != null) {

			try{
				LocationManager lm =(LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
				// Only the cached network-provider fix is read and no new one is requested; a null
				// result leaves the coordinates at -1.
				location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			} catch (SecurityException e) {
				Log.e("ADLIB_AD", "Security exception! Please verify, that you check ACCESS_COARSE_LOCATION permission");
            } catch (IllegalArgumentException e) { }

	        if (location != null){
	            try{
	                longitude = location.getLongitude();
	                latitude = location.getLatitude();
	                accuracy = location.getAccuracy();
                 } catch (Exception e) { }
	            }
				try{
					// A null device id becomes "", so the JSON gets a string; each lookup has its
					// own try so one failure does not skip the rest.
					deviceId = tel.getDeviceId() != null ? tel.getDeviceId() : "";
                } catch (Exception e) { }
                
                try{
                	operatorName = tel.getNetworkOperatorName();
                } catch (Exception e) { }

                try{
                	operatorId = tel.getNetworkOperator();
                } catch (Exception e) { }

                try{
                	countryIso = tel.getNetworkCountryIso();
                } catch (Exception e) { }

                try{
                	networkType = tel.getNetworkType();
                } catch (Exception e) { }

                try{
                	simOperator = tel.getSimOperator();
                } catch (Exception e) { }

                try{
                	isRoaming = tel.isNetworkRoaming();
                } catch (Exception e) { }
	    	}
    	}
	
	/**
	 * Инициализация рекламной библиотеки
	 */	
	public void init() {
        logDebug("--- Mobile Advertising / v.9 ---");
        logDebug("_AdInit_: lon: "+Double.toString(longitude)+"; lat: "+Double.toString(latitude)+"; op: "+operatorName+
                "&ts="+this.createdDate.toString()
        	);
        
        // A repeated init() after AdInit neither reloads the page nor waits for layout.
        if (libraryHasInitialized) {
        	if (apiCallback != null) {
        		apiCallback.init();
        	}
        	return;
        }

        if (!fullScreenMode) {
        if (!haveDimensions) {
			// Обработать размеры AdView
			new Thread(new Runnable() {
				public final void run() {
					logDebug("Check dimensions");
					synchronized (lock) {
						try {
							while (!haveDimensions) lock.wait();
						} catch (InterruptedException e) {
							logDebug("synchronized InterruptedException");
							e.printStackTrace();
						}

						logDebug("_advPosition_: l:" + left + " t:" + top + " r:" + right + " b:" + bottom);
						width = right - left;
						height = bottom - top;

						Activity activity = null;
						try {
							// The page loads only when the view's context is an Activity;
							// otherwise nothing is loaded.
							activity = (Activity) getContext();
						} catch (Exception e) {
							logDebug("Activity not found!");
						}
						if (activity != null) {
							activity.runOnUiThread(new Runnable() {
								public final void run() {
									loadStartPage();
								} // run
							}); // activity
						} // if
					} // synchronized
				}
			}).start();
		}
		else{
			loadStartPage();
		}
        } else {
        	logDebug("On FullScreen mode");
        	// Full-screen mode needs no layout wait: zoom is turned off, scale is fixed at 100 and
        	// the size comes from the display.
        	if (webView.getSettings().supportZoom()) {
				webView.getSettings().setBuiltInZoomControls(false);
				webView.getSettings().setSupportZoom(false);
			}
			webView.setInitialScale(100);
			// The context must be an Activity here, or the cast throws.
			Display d = ((Activity)context).getWindowManager().getDefaultDisplay(); 
	        width = d.getWidth();
	        height = d.getHeight();
			loadStartPage();
        }
	}	
	
	/**
	 * Builds one JSON object from the caller's params plus an "additionalParams" object, which is
	 * filled only for initAd and is empty otherwise. For example, a param a=b with command "x"
	 * calls BegunM.x({"a":"b","additionalParams":{}}).
	 */
	public void api(String js_command, ArrayList<RequestParam> params) {
		JSONObject data = new JSONObject();
		JSONObject additionalParams = new JSONObject();

		if (js_command.equals("initAd")) {
			
			String op = "";
			String pkg = "";
			
			try {
				// Only the operator name and package name are URL-encoded; the other strings are
				// sent as they are.
				op =URLEncoder.encode(operatorName, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            	op = operatorName;
            }

			try {
				pkg =URLEncoder.encode(packageName, "UTF-8");
            } catch (UnsupportedEncodingException e) { 
            	pkg = packageName;
            }
			
			String loc = Locale.getDefault().getLanguage();
			
			try{
				additionalParams.put("lon", longitude);
				additionalParams.put("lat", latitude);
				additionalParams.put("acc", accuracy);
				additionalParams.put("opname", op);
				additionalParams.put("opid", operatorId);
				additionalParams.put("packName", pkg);
				additionalParams.put("mcc", countryIso);
				additionalParams.put("nettype", networkType);
				additionalParams.put("deviceid", deviceId);
				additionalParams.put("simopdata", simOperator);
				additionalParams.put("isroaming", isRoaming);
				additionalParams.put("ts", createdDate.getTime());
				additionalParams.put("lib_version", 9);
				additionalParams.put("layoutWidth", width);
				additionalParams.put("layoutHeight", height);
				additionalParams.put("loc", loc);
            } catch (JSONException e) { }
		} //if
		if (fullScreenMode) {
			// Appended to the caller's own list, so it is sent like any other request parameter.
			params.add(new RequestParam().setName("fullScreenMode").setValue("true"));
		}
        for (int i = 0; i < params.size(); i++) {
        	RequestParam param = params.get(i);
			try{
		        // JSONObject.put replaces an earlier value, so when names repeat the last value
		        // wins.
		        data.put(param.getName(), param.getValue());
	        } catch (JSONException e) { }
        }
		try{
	        data.put("additionalParams", additionalParams);
        } catch (JSONException e) { }

		logDebug("_call_js_: BegunM."+js_command+" "+data);
        // An empty command is only logged and never sent to the page.
        if (js_command.length() > 0) {
			try {
	            webView.loadUrl("javascript:BegunM."+js_command+"(" + data + ")");
            } catch (Exception e) {
    			logDebug("api error: " + e.getMessage());
            }		
		}
    }

    /**
     * Calls a BegunM method with no arguments, e.g. "startAd" becomes BegunM.startAd().
     */
    public void api(String js_command) {
		logDebug("_call_js_: " + js_command);
        if (js_command.length() > 0) {
			try {
	            webView.loadUrl("javascript:BegunM."+js_command+"()");
            } catch (Exception e) {
    			logDebug("api error: " + e.getMessage());
            }		
		}
    }
	
	/**
	 * The listener receives init on AdInit and callback for the page's other events.
	 */
	public void setOnApiListener(Callback callback) {
        this.apiCallback = callback;
    }

	// Событие: JS-alert
	final class ChromeClient extends WebChromeClient {
		/**
		 * The alert is confirmed at once, so the page never waits on a dialog; its text is seen
		 * only in the debug log.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		    logDebug("_onJsAlert_: "+ message );
		    result.confirm();  // подтвердим обработку
		    return true;
		}
	}    	
    	
	// Событие: WebViewClient
	final class WebClient extends WebViewClient {

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		    super.onReceivedError(view, errorCode, description, failingUrl);
		    logDebug("_ERROR_: " + errorCode + ", descr: " + description + ", wrong url: " + failingUrl);
		}

		@Override
		public final void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		    super.onReceivedHttpAuthRequest(view, handler, host, realm);
		    logDebug("_onReceivedHttpAuthRequest_: " + realm);
		}
		  
		@Override
		public final void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
		    super.onTooManyRedirects(view, cancelMsg, continueMsg);
		    logDebug("_onTooManyRedirects_");
		}
		  
		@Override
		public final void onLoadResource(WebView view, String url) {
		    super.onLoadResource(view, url);
		    logDebug("_onLoadResource_: " + url);
		}

		/**
		 * Returns true on every path, so the WebView itself never navigates away. split with limit
		 * 3 keeps later colons in data: "begunm:AdError:a:b" gives event "AdError" and data "a:b".
		 * The prefix is compared without regard to case.
		 */
		public final boolean shouldOverrideUrlLoading(WebView view, String clickedUrl) {
			logDebug("_shouldOverrideUrlLoading_: " + clickedUrl);
			Activity activity = (Activity) getContext();
			
		    if (clickedUrl.equals("https://apps.adlib.example/mobile/android.html")) {
			    return true;
		    } else {
		    	String[] results = clickedUrl.split(":", 3);
	    		if (results.length > 1) { 
	    			if (results[0].toLowerCase().equals("BegunM".toLowerCase())) {
	    				
	    				String data = "";
	    				String event = results[1];
	    				if (results.length > 2) {
	    					data = results[2];
	    				}
	    	    		// AdLoaded sets the flag and is then also passed on through callback,
	    	    		// because only AdInit takes the other branch.
	    	    		if (event.equals("AdLoaded")) {
			                AdvLoaded = true;
						} //if

						if (event.equals("AdInit")) {
							// This runs on the UI thread because addView changes the view tree.
							// The flag adds the WebView only once, but the callback's init runs on
							// every AdInit.
							initRunnable = new Runnable() {
				    			public final void run() {
				    				if (!libraryHasInitialized) {
				    					libraryHasInitialized = true;
				    					try{
				        					AdView.this.addView(webView, 
				                					new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		                				}
		                				catch(IllegalStateException e) {
		                					Log.e("ADLIB_AD", "Library is already initialized!");
		                				}
                					} // if 
		            				if (apiCallback != null) {
				        				apiCallback.init();
		            				}
	    			            }
	    			        };
			                activity.runOnUiThread(initRunnable);
	    	    		} else {
            				if (apiCallback != null) {
		        				apiCallback.callback(event, data);
            				}
	    	    		}
		                return true;
	    			} else {
	    				logDebug("WARNING (unrecognized comand): "+ results[0]); 
	    			}
	    		}
				// URLs with other prefixes, or with none, open in an external ACTION_VIEW activity
				// only after the ad has loaded.
				if (AdvLoaded) { 
		    		try {
						activity.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(clickedUrl)));
	                } catch (Exception e) {
	        			logDebug("Intent error: " + e.getMessage());
	                }		
				}
		    }
			return true;
		}
	}

    /**
     * Bounds are recorded on every layout, but the waiting thread is signalled only on the first
     * one.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        left = l;
        top = t;
        right = r;
        bottom = b;

        if (!haveDimensions) {
            synchronized(lock) {
                haveDimensions = true;
                lock.notify();
            }
        }
     }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    }
    
    /**
     * This URL is also the one shouldOverrideUrlLoading swallows.
     */
    private void loadStartPage() {
    		webView.loadUrl("https://apps.adlib.example/mobile/android.html");
    }
    
	/**
	 * Messages are written only when onDebug is true.
	 */
	private void logDebug(String message) {
		if (onDebug) {
			Log.d("ADLIB_AD", message);
		}
	}

}
