/*
 * Re-checks the license while the web view is active and shows activation on failure, then reposts
 * itself on mainHandler every 15 seconds.
 */
package app.webview;

import com.zennevel.qaqc.MainActivity;

public final class LicenseChecker implements Runnable {

    public final MainActivity activity;

    public LicenseChecker(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.webActive && !activity.checkLicense().valid) {
            activity.showActivationScreen(null);
        }
        activity.mainHandler.postDelayed(this, 15000L);
    }
}
