/*
 * Routes two WebView prompts to the activity. Geolocation is granted only to the bundled asset
 * origin and only when a location permission is held; otherwise the callback is parked on the
 * activity while permission request 103 runs. File choosers launch the system picker under request
 * code 101, with the callback kept on the activity for the result.
 */
package app.webview;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.zennevel.qaqc.MainActivity;

public final class AppWebChromeClient extends WebChromeClient {

    public final MainActivity activity;

    public AppWebChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin,
            GeolocationPermissions.Callback callback) {
        // The asset origin is accepted with or without a trailing slash; any other origin is
        // denied at once and not retained.
        if (!"https://appassets.androidplatform.net".equals(origin)
            && !"https://appassets.androidplatform.net/".equals(origin)) {
            callback.invoke(origin, false, false);
            return;
        }
        MainActivity a = activity;
        if (a.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || a.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            callback.invoke(origin, true, false);
        } else {
            // Answered once the permission result arrives
            a.geoCallback = callback;
            a.geoOrigin = origin;
            a.requestPermissions(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, MainActivity.REQUEST_LOCATION);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView,
            ValueCallback<Uri[]> callback, FileChooserParams params) {
        MainActivity a = activity;
        // Only one chooser callback is held, so a pending one is answered with null before it is
        // replaced.
        if (a.filePathCallback != null) a.filePathCallback.onReceiveValue(null);
        a.filePathCallback = callback;
        try {
            a.startActivityForResult(params.createIntent(), MainActivity.REQUEST_FILE_CHOOSER);
            return true;
        } catch (Exception e) {
            a.filePathCallback = null;
            callback.onReceiveValue(null);
            return true;
        }
    }
}
