/*
 * Stand-in for the ad network's page, https://apps.adlib.example/mobile/android.html, and its script,
 * which can't be had here and which Robolectric's WebView could not run: a shadow of WebView that
 * keeps ShadowWebView's recording of loadUrl and answers each load as the page would, by navigating
 * to an object:Event:data URL, that is by calling the view's WebViewClient on the main looper.
 * The start page answers AdInit; initAd(json) AdLoaded with the ad's size, or AdError when the
 * layout leaves the ad no room; startAd() AdStarted. A tap on a loaded ad answers AdClickThru,
 * then opens the ad's own link. Any other command is only recorded.
 */
package adnetwork;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class AdPage extends ShadowWebView {

  private static final String START_PAGE = "https://apps.adlib.example/mobile/android.html";
  private static final String OBJECT = "BegunM";
  private static final String INIT_AD = "javascript:" + OBJECT + ".initAd(";

  private String adLink = null; // the loaded ad's own link

  @Implementation
  @Override
  protected void loadUrl(String url) {
    super.loadUrl(url);
    if (url.equals(START_PAGE)) {
      navigate(OBJECT + ":AdInit");
    } else if (url.startsWith(INIT_AD)) {
      initAd(url.substring(INIT_AD.length(), url.length() - 1));
    } else if (url.equals("javascript:" + OBJECT + ".startAd()")) {
      navigate(OBJECT + ":AdStarted");
    }
  }

  private void initAd(String request) {
    try {
      JSONObject params = new JSONObject(request).getJSONObject("additionalParams");
      int width = params.getInt("layoutWidth");
      int height = params.getInt("layoutHeight");
      if (width == 0 || height == 0) {
        navigate(OBJECT + ":AdError:no room for the ad");
        return;
      }
      String size = width + "x" + height;
      adLink = "http://apps.adlib.example/ad?size=" + size + "&pack=" + params.getString("packName");
      navigate(OBJECT + ":AdLoaded:" + size);
    } catch (JSONException e) {
      navigate(OBJECT + ":AdError:bad request");
    }
  }

  @Implementation
  @Override
  protected void onTouchEvent(MotionEvent event) {
    super.onTouchEvent(event);
    if (event.getAction() == MotionEvent.ACTION_UP && adLink != null) {
      navigate(OBJECT + ":AdClickThru");
      navigate(adLink);
    }
  }

  private void navigate(final String url) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {
        // The return value is ignored here, so a URL the client does not override is never loaded,
        // unlike a real WebView.
        getWebViewClient().shouldOverrideUrlLoading((WebView) realView, url);
      }
    });
  }
}
