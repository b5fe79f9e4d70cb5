/*
 * Confines the web view to two bundled assets under the appassets.androidplatform.net HTTPS
 * origin. Every other request gets the activity's forbidden response. Navigation away from
 * index.html is cancelled, except that user-initiated main-frame taps on the fixed wa.me link or
 * on mailto links are passed to openExternalUrl.
 */
package app.webview;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zennevel.qaqc.MainActivity;

import java.io.IOException;

public final class AppWebViewClient extends WebViewClient {

    public final MainActivity activity;

    public AppWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        if (!"https".equals(url.getScheme())
            || !"appassets.androidplatform.net".equals(url.getHost())) {
            return MainActivity.forbiddenResponse(activity);
        }
        // Only the bundled page and its bridge script are served
        String path = url.getPath();
        if (!"/assets/index.html".equals(path)
            && !"/assets/native-bridge.js".equals(path)) {
            return MainActivity.forbiddenResponse(activity);
        }
        try {
            // The MIME type comes from the extension alone, which the path check limits to .js or
            // .html; /assets/index.html opens the asset index.html.
            String mimeType = path.endsWith(".js")
                ? "application/javascript" : "text/html";
            return new WebResourceResponse(mimeType, "UTF-8",
                activity.getAssets().open(path.substring("/assets/".length())));
        } catch (IOException failure) {
            return MainActivity.forbiddenResponse(activity);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        // Only this exact URL loads in the view; returning true cancels everything else, even
        // links opened externally.
        if ("https://appassets.androidplatform.net/assets/index.html".equals(url.toString())) return false;
        if (request.isForMainFrame() && request.hasGesture()
            && (url.toString().startsWith("https://wa.me/15550100100")
                || "mailto".equals(url.getScheme()))) {
            activity.openExternalUrl(url.toString());
        }
        return true;
    }
}
