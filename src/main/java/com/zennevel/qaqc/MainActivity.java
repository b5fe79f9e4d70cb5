/*
 * Hosts a web application in a WebView and shows it only while a device-bound signed licence or a
 * 7-day trial is valid. onCreate derives a device ID, loads an RSA public key and records the
 * first launch time, then checkLicense decides at launch, resume, pause and back presses whether
 * the WebView or the native activation screen is shown. The activation screen tears the WebView
 * down when nothing is valid, and showWebView rebuilds it on demand. Activity and permission
 * results are routed back to the WebView's file chooser, geolocation prompt, pending export file
 * and Bluetooth controller.
 */
package com.zennevel.qaqc;

import app.webview.ActionTask;
import app.webview.ActivationState;
import app.webview.AppWebChromeClient;
import app.webview.AppWebViewClient;
import app.webview.BleDispatch;
import app.webview.DialogClickListener;
import app.webview.ExportBridge;
import app.webview.GnssBleController;
import app.webview.License;
import app.webview.LicenseChecker;
import app.webview.LicenseVerifier;
import app.webview.RunnableClickListener;
import app.webview.ScanResultTask;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.DateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;

@SuppressWarnings("deprecation")
@SuppressLint("SetJavaScriptEnabled")
/**
 * Hybrid shell for the Survey Pro QA/QC application. The application itself
 * runs inside the WebView, which is only shown while the device-bound licence
 * or trial is valid.
 */
public class MainActivity extends Activity {
    /**
     * Request codes tell onActivityResult and onRequestPermissionsResult which pending flow a
     * result belongs to, so each value must stay distinct.
     */
    public static final int REQUEST_FILE_CHOOSER = 101;
    public static final int REQUEST_SAVE_EXPORT = 102;
    public static final int REQUEST_BLUETOOTH_PERMISSION = 104;
    public static final int REQUEST_LOCATION = 103;

    /**
     * Holds the licence state: "first" and "last" wall-clock times in milliseconds, the stored
     * activation "token" and the "introSeen" flag.
     */
    public SharedPreferences prefs;
    public PublicKey publicKey;
    public String deviceId;
    public long startTimeMillis, startElapsed;
    /**
     * Volatile so that code on other threads reads the latest value; true only while the WebView
     * screen is the one shown.
     */
    public volatile boolean webActive;
    /**
     * True only when both the device ID and the public key were derived without an exception;
     * while false, checkLicense rejects every launch.
     */
    public boolean keyReady;

    /**
     * Trial length of 7 days: 7 × 24 × 3,600,000 ms = 604,800,000 ms.
     */
    private static final long maxValidDurationMs = 604_800_000L;

    public WebView webView;
    public LinearLayout webContainer;
    /**
     * Held until the chooser returns and then invoked exactly once, either with the parsed result
     * or with null on destroy.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * The geolocation prompt stays pending with its origin until the location permission result
     * arrives.
     */
    public GeolocationPermissions.Callback geoCallback;
    public String geoOrigin;
    public File pendingFile;
    public String pendingName;
    public String pendingType;
    public FileOutputStream pendingStream;
    public long pendingLength;
    /**
     * Created together with the WebView and nulled when the WebView is destroyed, so callers must
     * check for null.
     */
    public GnssBleController bluetoothBridge;
    /**
     * Bound to the main looper, so posted tasks run on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final LicenseChecker delayedTask = new LicenseChecker(this);

    public static final int defaultFlags;

    static {
        defaultFlags = 0;
    }

    /**
     * Builds an HTTP 403 response with an empty plain-text body and no headers.
     */
    public static WebResourceResponse forbiddenResponse(MainActivity activity) {
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", Collections.emptyMap(),
                new ByteArrayInputStream(new byte[0]));
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that every view created afterwards picks it
        // up.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("license_v1", MODE_PRIVATE);

        try {
            // The device ID is derived from ANDROID_ID, so tokens issued for one device fail
            // verification on another.
            final String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            deviceId = LicenseVerifier.deriveDeviceId(androidId);
            final String key =
                    "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAmIWov9JnL1rUVk/QHe+iB82d/BVJa59l6hj5Jx+V3YYt6rk1" +
                            "+5Io2DAnbj9rxiPw4AvmBcJ/knBQxDLz+a2uhWmdQALSFuRfAgwXBLpK6sMKJylJV3/tRpz6tzF3P6wzVhWZ9Hzu" +
                            "7uC7QMY+ckuQEmV55NVcTw/MyPKq+kBSC7VItGIlGWD4gRLwgyubff8StYReB55QmF65bBTgi/JIpXYTAv+7CeF" +
                            "xW5S+FbKBwrBGW8Bli/gmNcoOdtKexAd9TIX/Hz7Bm9wzfVJcXtYEMdiTS6SKEjohGTaIkTEULTFL+MWZIcWyxo" +
                            "O+e20Y49SfJVjIN2bZ8onzkFzljLcZdLU3DnkBTxVdomITxODcA0nHZNr61LgrxbsnUgFwt3PhXLuGYR+m6PJEM" +
                            "QlP2sEuwhTgWMoQU/09sRquF4pDWlpFTOX1nj0QtPchVwmY/1W8bNW9woB32U/VjJiXtR7Huk0gJd1J9FSCFnu0" +
                            "z2A3sx6SbNVNJpNN33I4rJ0pfH6/AgMBAAE=";
            // The key string is Base64 of an X.509-encoded RSA public key; any decoding or parsing
            // failure lands in the catch below.
            publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                    Base64.getDecoder().decode(key)));
            keyReady = true;
        } catch (Exception e) {
            deviceId = "Unavailable";
            keyReady = false;
        }

        // Wall-clock and monotonic times at launch form the baseline for trustedTimeMillis.
        final long now = System.currentTimeMillis();
        startTimeMillis = now;
        startElapsed = SystemClock.elapsedRealtime();
        // Records the first launch only once; commit writes synchronously, so the trial start
        // survives an immediate process kill.
        if (keyReady && !prefs.contains("first")) {
            prefs.edit().putLong("first", now).putLong("last", now).commit();
        }

        // The web content is shown directly only when a licence or trial is valid and the intro
        // was already seen; otherwise the activation screen appears.
        if (checkLicense().valid && prefs.getBoolean("introSeen", false)) showWebView();
        else showActivationScreen(null);
        // Runs the delayed task after 15 s; onDestroy removes it so it cannot fire on a destroyed
        // activity.
        mainHandler.postDelayed(delayedTask, 15_000L);
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Nothing is re-checked while the activation screen is showing, since it already displays
        // the current state.
        if (prefs == null || !webActive) return;
        // The licence or trial may have run out while the activity was paused.
        if (!checkLicense().valid) {
            showActivationScreen(null);
            return;
        }
        if (webView != null) {
            webView.resumeTimers();
            webView.onResume();
        }
    }

    @Override
    public final void onPause() {
        // Called only for its side effect of moving the stored "last" time forward, which later
        // rollback checks compare against.
        if (prefs != null) checkLicense();
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        mainHandler.removeCallbacks(delayedTask);
        if (bluetoothBridge != null) bluetoothBridge.disconnect(false);
        // Passing null completes a pending chooser request as cancelled, so the WebView can open a
        // chooser again.
        if (filePathCallback != null) filePathCallback.onReceiveValue(null);
        // Closes and deletes any half-written export file.
        discardPendingFile();
        if (webView != null) {
            webView.removeJavascriptInterface("SurveyNative");
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FILE_CHOOSER) {
            if (filePathCallback != null) {
                // parseResult yields null when the user cancelled; the callback is cleared so it
                // is never invoked twice.
                filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                filePathCallback = null;
            }
        } else if (requestCode == REQUEST_SAVE_EXPORT) {
            // Needs a result, a destination Uri and a prepared file; in any other case the
            // prepared file is discarded.
            if (resultCode == RESULT_OK && data != null && data.getData() != null && pendingFile != null) {
                new Thread(new BleDispatch(this, pendingFile, data.getData(), 1)).start();
            } else discardPendingFile();
        }
    }

    @Override
    public final void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION && geoCallback != null) {
            // Either fine or coarse location is enough; the final false keeps the WebView from
            // remembering the decision for the origin.
            final boolean allowed =
                    checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            geoCallback.invoke(geoOrigin, allowed, false);
            geoCallback = null;
        }
        if (requestCode == REQUEST_BLUETOOTH_PERMISSION && bluetoothBridge != null) {
            // A scan starts only if permissions are now held and a service UUID was already
            // chosen; otherwise the web page is told it was denied.
            if (bluetoothBridge.hasPermissions() && bluetoothBridge.serviceUuid != null) {
                bluetoothBridge.startScan();
            } else {
                bluetoothBridge.notifyWeb("error", "Bluetooth permission denied");
            }
        }
    }

    @Override
    public final void onBackPressed() {
        // From the activation screen, back returns to the web content when a licence is valid;
        // inside the web content it asks for confirmation first.
        if (!webActive && checkLicense().valid) {
            showWebView();
            return;
        }
        if (webActive) {
            new AlertDialog.Builder(this)
                    .setMessage("إغلاق التطبيق؟ / Close app?")
                    .setPositiveButton("OK", new DialogClickListener(this, 1))
                    .setNegativeButton("Cancel", null)
                    .show();
        } else super.onBackPressed();
    }

    public final void showWebView() {
        // Re-checks the licence, so every entry point, including the Continue button, passes
        // through this gate.
        if (!checkLicense().valid) {
            showActivationScreen(null);
            return;
        }
        webActive = true;

        // The WebView and its container are built once and reused until showActivationScreen
        // destroys them.
        if (webView == null) {
            webContainer = new LinearLayout(this);
            webContainer.setOrientation(LinearLayout.VERTICAL);
            webContainer.setBackgroundColor(0xFF10283C);

            final Button licenceButton = createButton("الترخيص • License", new ActionTask(this, 1));
            licenceButton.setTextSize(12);
            licenceButton.setMinHeight(dpToPx(34));
            webContainer.addView(licenceButton, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(38)));

            webView = new WebView(this);
            // Height 0 with weight 1 makes the WebView fill the space left under the licence
            // button.
            webContainer.addView(webView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

            final WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setGeolocationEnabled(true);
            // Local file URLs are blocked and mixed content is refused, while content URIs stay
            // readable.
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(true);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            settings.setSupportMultipleWindows(false);
            settings.setJavaScriptCanOpenWindowsAutomatically(false);
            settings.setMediaPlaybackRequiresUserGesture(true);
            WebView.setWebContentsDebuggingEnabled(false);

            // The Bluetooth controller and the JavaScript bridge are bound to this WebView
            // instance and are replaced whenever it is rebuilt.
            bluetoothBridge = new GnssBleController(this, webView);
            webView.addJavascriptInterface(new ExportBridge(this), "SurveyNative");
            webView.setWebViewClient(new AppWebViewClient(this));
            webView.setWebChromeClient(new AppWebChromeClient(this));
            webView.loadUrl("https://appassets.androidplatform.net/assets/index.html");
        }

        // A view can have only one parent, so the container is detached before setContentView
        // reattaches it.
        if (webContainer.getParent() != null) {
            ((ViewGroup) webContainer.getParent()).removeView(webContainer);
        }
        setContentView(webContainer);
        webView.resumeTimers();
        webView.onResume();
    }

    @SuppressLint("SetTextI18n")
    public final void showActivationScreen(final String error) {
        webActive = false;
        final ActivationState state = checkLicense();
        // The controller is told whether the state is still valid before the WebView is paused or
        // destroyed.
        if (bluetoothBridge != null) bluetoothBridge.disconnect(state.valid);
        if (webView != null) {
            webView.onPause();
            webView.pauseTimers();
            // With a valid state the WebView is only paused, so Continue resumes the same page;
            // otherwise it and its bridges are destroyed and later rebuilt from scratch.
            if (!state.valid) {
                webView.removeJavascriptInterface("SurveyNative");
                if (webView.getParent() != null) {
                    ((ViewGroup) webView.getParent()).removeView(webView);
                }
                webView.destroy();
                webView = null;
                webContainer = null;
                bluetoothBridge = null;
            }
        }

        final ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dpToPx(20), dpToPx(16), dpToPx(20), dpToPx(24));
        // Right-to-left layout suits the Arabic labels; the ID and token fields below switch back
        // to left-to-right text.
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setBackgroundColor(0xFFF0F4F6);
        scroll.addView(root);
        setContentView(scroll);

        final ImageView logo = new ImageView(this);
        logo.setImageResource(R.mipmap.survey_logo);
        logo.setContentDescription("Survey Pro QA/QC");
        final LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(
                dpToPx(88), dpToPx(88));
        logoParams.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(logo, logoParams);
        root.addView(createLabel("Survey Pro QA/QC • V1.1", 25, 0xFF10283C));
        root.addView(createLabel("ترخيص البرنامج | Software activation", 20, 0xFF007F83));
        root.addView(createLabel(state.message, 16, state.valid ? 0xFF13734D : 0xFFB52D38));
        if (error != null) root.addView(createLabel(error, 15, 0xFFB52D38));
        root.addView(createLabel("معرف الجهاز / Device ID", 14, 0xFF10283C));
        // Inserts a hyphen after every 8 characters except at the end, so a 16-character ID
        // "AAAAAAAABBBBBBBB" shows as "AAAAAAAA-BBBBBBBB".
        final TextView identifier = createLabel(keyReady
                ? LicenseVerifier.normalizeDeviceId(deviceId).replaceAll("(.{8})(?!$)", "$1-")
                : deviceId, 18, 0xFF10283C);
        identifier.setTextDirection(View.TEXT_DIRECTION_LTR);
        identifier.setTextIsSelectable(true);
        root.addView(identifier);
        root.addView(createButton("نسخ معرف الجهاز / Copy ID", new ActionTask(this, 2)));
        root.addView(createButton("إرسال المعرف إلى المطور عبر WhatsApp",
            new ActionTask(this, 3)));
        root.addView(createButton("البريد الإلكتروني / Email developer", new ActionTask(this, 4)));
        root.addView(createLabel("رمز التفعيل / Signed activation code", 14, 0xFF10283C));
        final EditText code = new EditText(this);
        code.setHint("SP activation token");
        code.setTextDirection(View.TEXT_DIRECTION_LTR);
        code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        code.setMinLines(3);
        code.setMaxLines(6);
        root.addView(code);
        // The activation task receives the token field and reads its text when clicked.
        root.addView(createButton("تفعيل الترخيص / Activate", new ScanResultTask(this, code, 1)));
        // Continue appears only when the current state is valid.
        if (state.valid) root.addView(createButton("متابعة إلى البرنامج / Continue", new ActionTask(this, 5)));
        root.addView(createLabel("إعداد م. سامي حداد • Eng. Sami Haddad\n+00000000000\ndeveloper@mail.example\n"
                + "لا يؤدي انتهاء الترخيص إلى حذف المشاريع. / Expiry does not delete projects.", 13, 0xFF10283C));
    }

    /**
     * A signed token valid for this device wins. Otherwise a 7-day trial is
     * counted from the first recorded launch, and a clock set back behind the
     * recorded times is rejected.
     */
    public final ActivationState checkLicense() {
        // Without a device ID and key, no token can be verified, so even the trial is refused.
        if (!keyReady) {
            return new ActivationState(false,
                    "تعذر التحقق من معرف الجهاز أو مفتاح الترخيص.\nDevice ID or verification key unavailable.");
        }

        // The 2-minute tolerance absorbs small clock corrections before a rollback is reported.
        final long now = System.currentTimeMillis(), trusted = trustedTimeMillis(), tolerance = 120_000L;
        // A missing "last" defaults to the trusted time, and a missing "first" to 0, which later
        // counts as expired.
        final long recorded = prefs.getLong("last", trusted), first = prefs.getLong("first", 0L);
        final String stored = prefs.getString("token", "");
        License license = null;
        try {
            // Verification throws for a token bound to another device or with a bad signature; the
            // catch turns that into no licence.
            if (!stored.isEmpty()) {
                license = LicenseVerifier.verifyLicense(publicKey, stored, deviceId);
            }
        } catch (Exception ignored) {
            // A token for another device, malformed data or an altered
            // signature is treated as no licence.
        }

        // A token with expires 0 is a lifetime licence and is accepted before the rollback check,
        // so clock changes never block it.
        if (license != null && license.expires == 0L && license.isValidAt(Math.max(trusted, recorded))) {
            return new ActivationState(true, "الترخيص مفعل مدى الحياة • Lifetime license");
        }

        // Example: with "last" stored at 10:00 and the wall clock now at 9:55, now is more than 2
        // minutes behind and access is refused.
        if (now < recorded - tolerance || now < first - tolerance || now < trusted - tolerance) {
            return new ActivationState(false,
                    "تم اكتشاف تغيير تاريخ الجهاز. صحح التاريخ والوقت.\n"
                            + "Clock rollback detected. Set the correct date and time.");
        }

        final long effectiveNow = Math.max(trusted, recorded);
        // The stored "last" only ever moves forward.
        if (effectiveNow > recorded) prefs.edit().putLong("last", effectiveNow).apply();

        if (license != null && license.isValidAt(effectiveNow)) {
            final String expiry = DateFormat.getDateTimeInstance().format(new Date(license.expires));
            return new ActivationState(true, "الترخيص صالح حتى • Licensed until\n" + expiry);
        }

        // Example: first launch at day 0 12:00 and an effective time of day 7 12:00 gives exactly
        // 604,800,000 ms elapsed, so the trial is over.
        if (first <= 0L || effectiveNow < first || effectiveNow - first >= maxValidDurationMs) {
            return new ActivationState(false,
                    "انتهت صلاحية الاستخدام. يرجى إرسال معرف الجهاز للمطور للحصول على ترخيص.\n"
                            + "Trial or license expired. Contact the developer for activation.");
        }

        final long trialEnds = first + maxValidDurationMs;
        final String trialExpiry = DateFormat.getDateTimeInstance().format(new Date(trialEnds));
        // Rounds the remaining time up to whole hours: 3,600,001 ms left gives (3,600,001 +
        // 3,599,999) / 3,600,000 = 2 h, while exactly 3,600,000 ms gives 1 h.
        final long remainingHours = (trialEnds - effectiveNow + 3_599_999L) / 3_600_000L;
        return new ActivationState(true, "الفترة التجريبية 7 أيام • 7-day trial\nالمتبقي / Remaining: "
                + remainingHours + " h\nتنتهي / Ends: " + trialExpiry);
    }

    public final void openExternalUrl(String url) {
        try {
            // Any failure to start an activity, such as no app handling the Uri, shows a toast
            // instead of crashing.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ignored) {
            Toast.makeText(this, "لا يوجد تطبيق مناسب • No compatible app", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The size is in scaled pixels; padding is converted from dp.
     */
    public final TextView createLabel(String text, int sp, int color) {
        final TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setPadding(dpToPx(4), dpToPx(7), dpToPx(4), dpToPx(7));
        return view;
    }

    public final Button createButton(String text, Runnable action) {
        final Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        // The listener wraps the Runnable, so the screen tasks run on click on the UI thread.
        button.setOnClickListener(new RunnableClickListener(action));
        return button;
    }

    /** Closes and deletes the pending export file, if any. */
    public final synchronized void discardPendingFile() {
        try {
            final OutputStream stream = pendingStream;
            // A close error is swallowed so the file is still deleted and both fields are still
            // cleared.
            if (stream != null) stream.close();
        } catch (Exception ignored) {
        }
        pendingStream = null;
        final File file = pendingFile;
        if (file != null) file.delete();
        pendingFile = null;
    }

    public final int dpToPx(int dp) {
        // Adds 0.5 before truncating to round to the nearest pixel: 34 dp at density 2.75 gives
        // 93.5 + 0.5 = 94 px.
        return (int) (dp * getResources().getDisplayMetrics().density + .5f);
    }

    /** Wall clock, but never earlier than launch time plus the monotonic time elapsed since. */
    public final long trustedTimeMillis() {
        final long current = System.currentTimeMillis();
        // Clamped at 0 so that an elapsed value below the launch value can never pull the result
        // earlier.
        final long monotonic = Math.max(0L, SystemClock.elapsedRealtime() - startElapsed);
        // Example: ten minutes after launch with the wall clock set back one hour, the launch time
        // plus ten minutes wins.
        return Math.max(current, startTimeMillis + monotonic);
    }
}
