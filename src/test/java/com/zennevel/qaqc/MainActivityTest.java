/*
 * The app's jobs under Robolectric, each driven through the real MainActivity as the app joins it:
 * the licence/trial gate and activation screen, the web view and its clients, the SurveyNative
 * bridge's export and Bluetooth LE paths. No key pair or valid token is made; only the real 7-day
 * trial opens the page.
 */
package com.zennevel.qaqc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import app.webview.ExportBridge;
import app.webview.GnssBleController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Each test gets a freshly set-up MainActivity from launch, so the preference values the app
 * writes survive from one relaunch to the next within a test. Tests reach package-visible fields
 * such as prefs, webActive, webView, pendingFile and bluetoothBridge directly, so renaming those
 * fields breaks this class.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String KEY = "3455C16D-3A1B2D81-E3E64AC5-1A7ECBAD";
    private static final String INDEX = "https://appassets.androidplatform.net/assets/index.html";
    private static final String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTIC = "0000fff1-0000-1000-8000-00805f9b34fb";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. setPrefs uses it to move the
     * stored first-launch time back by whole days.
     */
    private static final long DAY = 86_400_000L;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        // The ID has to be in place before the activity is built, because the key the screen shows
        // is checked against KEY.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5e3a1c7d9b2f4a60");
        relaunch();
    }

    private void relaunch() {
        // setup() takes the activity through create, start and resume, so the licence gate has
        // already decided between the activation screen and the page when this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    // --- helpers: the screen's texts, a button by its label, the page's bridge ---

    private List<TextView> views() {
        List<TextView> found = new ArrayList<>();
        // The walk starts at the content root, so only the activity's own views are searched and
        // the window decor is skipped.
        collect(activity.findViewById(android.R.id.content), found);
        return found;
    }

    /**
     * This is a depth-first walk in child order. A ViewGroup that is also a TextView would be
     * added and then descended into.
     */
    private static void collect(View view, List<TextView> found) {
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /**
     * All texts are joined with newlines so that a test can search for a phrase anywhere on the
     * screen with contains.
     */
    private String screen() {
        StringBuilder text = new StringBuilder();
        for (TextView view : views()) text.append(view.getText()).append('\n');
        return text.toString();
    }

    /**
     * This returns the first view in walk order whose text contains the label, or null. Buttons
     * are found as well, since Button extends TextView.
     */
    private TextView find(String label) {
        for (TextView view : views()) if (view.getText().toString().contains(label)) return view;
        return null;
    }

    private void click(String label) {
        // performClick returns true only when a click listener ran, so this fails on a label that
        // does nothing. A label that is missing fails with a NullPointerException instead. The
        // label serves as the assertion message.
        assertTrue(label, find(label).performClick());
        idle();
    }

    private static void idle() {
        // This runs every task already due on the main looper, so work the activity posted after a
        // click or bridge call is finished before the test checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void openPage() {
        click("Continue");
        // Continue appears only while the trial or licence is valid, so this helper works only
        // before expiry is simulated.
        assertTrue(activity.webActive);
    }

    private ExportBridge bridge() {
        // This fetches the object the activity registered with the WebView under the JavaScript
        // name SurveyNative, which is the same object the page would call.
        return (ExportBridge) shadowOf(activity.webView).getJavascriptInterface("SurveyNative");
    }

    private String lastScript() {
        // The activity posts its evaluateJavascript calls, so the looper is drained first.
        // Otherwise the last script would still be the previous one.
        idle();
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    private static String event(String name, String message) {
        // This is the script the activity is expected to evaluate for each BLE event. The leading
        // window.SurveyBLE check makes it do nothing on a page that lacks that object.
        return "window.SurveyBLE && window.SurveyBLE." + name + "(\"" + message + "\")";
    }

    private void setPrefs(long first, long last) {
        // commit() writes synchronously, so a relaunch right after this reads the new times.
        activity.prefs.edit().putLong("first", first).putLong("last", last).commit();
    }

    // --- licence gate and activation screen ---

    @Test
    public void firstLaunchStartsTrialAndContinueOpensThePage() {
        // The first launch alone records the first-use time.
        assertTrue(activity.prefs.contains("first"));
        assertTrue(screen().contains("7-day trial"));
        // The key is shown as its own text, which is why find can match it.
        assertNotNull(find(KEY));
        assertFalse(activity.webActive);

        openPage();
        assertTrue(activity.prefs.getBoolean("introSeen", false));
        // The page is loaded from the app-assets origin, not from a file URL.
        assertEquals(INDEX, shadowOf(activity.webView).getLastLoadedUrl());

        // Once the intro was seen, a later launch in the trial goes straight to the page.
        relaunch();
        // No Continue click was needed here: introSeen, written by the earlier click, lets a valid
        // trial skip the activation screen.
        assertTrue(activity.webActive);
    }

    @Test
    public void activationRefusesMalformedAndUnsignedCodes() {
        // This builds a payload in the token's shape for this device's key, base64url-encoded and
        // joined by a dot to a 384-byte signature part that was never signed. It has to be refused
        // as well as the plainly malformed "abc".
        String content = "ZENNEVEL-QAQC-1|" + KEY.replace("-", "") + "|1|0|" + UUID.randomUUID();
        String unsigned = java.util.Base64.getUrlEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8))
                + "." + java.util.Base64.getUrlEncoder().encodeToString(new byte[384]);
        for (String code : new String[]{"abc", unsigned}) {
            // Every EditText on the screen gets the code, so the test does not depend on which
            // field is the input.
            for (TextView view : views()) if (view instanceof EditText) view.setText(code);
            click("Activate");
            assertTrue(screen().contains("Invalid, expired, or wrong-device license"));
            // A refused code must never be stored as the token, and the trial's Continue must stay
            // available.
            assertFalse(activity.prefs.contains("token"));
            assertNotNull(find("Continue"));
        }
    }

    @Test
    public void copyIdPutsTheGroupedKeyOnTheClipboard() {
        click("Copy ID");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text keeps the dashed grouping, not the compact form used in tokens.
        assertEquals(KEY, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Copied"));
    }

    @Test
    public void whatsAppAndEmailRequestsCarryTheKey() {
        click("WhatsApp");
        Intent whatsApp = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, whatsApp.getAction());
        assertEquals("wa.me", whatsApp.getData().getHost());
        // The key travels in the text query parameter of a wa.me link.
        assertTrue(whatsApp.getData().getQueryParameter("text").contains(KEY));

        click("Email");
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        // The mailto data is percent-encoded, so it is decoded before the device line is searched
        // for.
        assertTrue(Uri.decode(email.getDataString()).contains("Device ID: " + KEY));
    }

    @Test
    public void expiredTrialAndClockRollbackShowNoContinue() {
        long first = activity.prefs.getLong("first", 0L);
        // Exactly seven days after the first launch the trial is over.
        setPrefs(first - 7 * DAY, first);
        relaunch();
        assertTrue(screen().contains("Trial or license expired"));
        assertNull(find("Continue"));
        assertFalse(activity.webActive);

        // The last-seen time is set 3,600,000 ms, one hour, after the real first launch. The
        // current clock then reads earlier than a time already recorded, which the app reports as
        // rollback.
        setPrefs(first, first + 3_600_000L);
        relaunch();
        assertTrue(screen().contains("Clock rollback detected"));
        assertNull(find("Continue"));
    }

    @Test
    public void licenceButtonBridgeCheckerAndResumeReturnToActivation() {
        openPage();
        // The first child of the web container is the page's licence button. Clicking it switches
        // back to the activation screen.
        activity.webContainer.getChildAt(0).performClick();
        assertFalse(activity.webActive);
        // With the trial still valid the page is only paused, and Continue brings back the same one.
        WebView page = activity.webView;
        openPage();
        // The same WebView instance comes back, proving the page was only hidden and not rebuilt.
        assertSame(page, activity.webView);

        // The bridge call is handled through the main looper, so the switch shows only after idle.
        bridge().license();
        idle();
        assertFalse(activity.webActive);
        openPage();

        long first = activity.prefs.getLong("first", 0L);
        // Eight days back puts the trial past its end while the page is open.
        setPrefs(first - 8 * DAY, first);
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertFalse(activity.webActive);
        assertNull(activity.webView);
        assertTrue(screen().contains("Trial or license expired"));

        // The value of last that the app has since written is reused, so restoring first does not
        // trip the rollback check.
        setPrefs(first, activity.prefs.getLong("last", first));
        // With the trial valid again, back from the activation screen rebuilds the page even
        // though webView was null.
        activity.onBackPressed();
        assertTrue(activity.webActive);
        setPrefs(first - 8 * DAY, activity.prefs.getLong("last", first));
        // The licence is checked again on resume, so expiry while paused lands on the activation
        // screen with no Continue.
        controller.pause().resume();
        assertFalse(activity.webActive);
        assertNull(find("Continue"));
    }

    @Test
    public void backPressClosesFromThePageAndReturnsToItFromActivation() {
        openPage();
        activity.webContainer.getChildAt(0).performClick();
        // From the activation screen reached by the licence button, back returns to the page.
        activity.onBackPressed();
        assertTrue(activity.webActive);

        // Back on the page does not close at once. It asks through a dialog, and only the positive
        // button finishes the activity.
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    // --- the web view's clients ---

    private static WebResourceRequest request(String url, boolean gesture) {
        // A minimal main-frame GET with no headers. Only the URL and the gesture flag vary between
        // calls.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static String body(WebResourceResponse response) throws Exception {
        // The whole response stream is read into a UTF-8 string so its content can be searched.
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void webViewClientServesTheTwoAssetsAndOpensContactLinksOutside() throws Exception {
        openPage();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        WebResourceResponse page = client.shouldInterceptRequest(activity.webView, request(INDEX, false));
        assertEquals("text/html", page.getMimeType());
        assertTrue(body(page).contains("native-bridge.js"));
        WebResourceResponse script = client.shouldInterceptRequest(activity.webView,
                request("https://appassets.androidplatform.net/assets/native-bridge.js", false));
        assertEquals("application/javascript", script.getMimeType());
        assertTrue(body(script).contains("SurveyBLE"));
        for (String url : new String[]{"https://appassets.androidplatform.net/assets/other.html",
                "http://appassets.androidplatform.net/assets/index.html", "https://example.com/assets/index.html"}) {
            // These differ from the served page only in path, scheme or host. Each must get a 403
            // response rather than null, because null would let the WebView fetch the URL itself.
            assertEquals(url, 403, client.shouldInterceptRequest(activity.webView, request(url, false)).getStatusCode());
        }

        // false lets the WebView load the asset page itself. true means the client handled or
        // blocked the URL.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request(INDEX, true)));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://wa.me/15550100100?text=x", true)));
        assertEquals("wa.me", shadowOf(activity).getNextStartedActivity().getData().getHost());
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("mailto:a@mail.example", true)));
        assertEquals("mailto", shadowOf(activity).getNextStartedActivity().getData().getScheme());
        // Without a user gesture, or to any other site, nothing is opened.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("mailto:a@mail.example", false)));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://example.com/", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * This records whether the callback fired separately from its value, so "answered with null"
     * can be told apart from "never answered".
     */
    private static final class Received implements ValueCallback<Uri[]> {
        boolean called;
        Uri[] value;

        @Override
        public void onReceiveValue(Uri[] value) {
            called = true;
            this.value = value;
        }
    }

    /**
     * Open mode for any type, with createIntent giving a plain ACTION_GET_CONTENT for the activity
     * to start.
     */
    private final WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[]{"*/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    };

    /** The host has no WebView engine to parse a chooser result; this reads the picked Uri. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ChooserResult {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // A result counts only when it is RESULT_OK with a data Uri. Anything else yields
            // null, the same as a cancel.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null
                    ? new Uri[]{data.getData()} : null;
        }
    }

    @Test
    @Config(shadows = ChooserResult.class)
    public void fileChooserStartsThePickerAndHandsBackTheResult() {
        openPage();
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        Received first = new Received(), second = new Received(), third = new Received();
        assertTrue(chrome.onShowFileChooser(activity.webView, first, params));
        // 101 is the request code the activity must use for the file picker. onActivityResult
        // calls below reuse it.
        assertEquals(101, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // A second request answers the pending one with null; a cancelled pick hands back null.
        chrome.onShowFileChooser(activity.webView, second, params);
        assertTrue(first.called);
        assertNull(first.value);
        activity.onActivityResult(101, Activity.RESULT_CANCELED, null);
        assertTrue(second.called);
        assertNull(second.value);

        chrome.onShowFileChooser(activity.webView, third, params);
        Uri picked = Uri.parse("content://docs/picked");
        activity.onActivityResult(101, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, third.value[0]);
        // The callback is cleared after each delivery, so a later pick cannot answer an old
        // request.
        assertNull(activity.filePathCallback);
    }

    @Test
    public void geolocationAsksForPermissionAndGrantsOnlyTheAssetOrigin() {
        openPage();
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        // Each answer is recorded as "origin allow", so the grant and the origin can be checked
        // together.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow);
        chrome.onGeolocationPermissionsShowPrompt("https://example.com/", callback);
        // A foreign origin is refused at once, without asking for any Android permission.
        assertEquals(List.of("https://example.com/ false"), answers);

        String origin = "https://appassets.androidplatform.net/";
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        chrome.onGeolocationPermissionsShowPrompt(origin, callback);
        // 103 is the location permission request. The grant or denial arrives through
        // onRequestPermissionsResult with the same code.
        assertEquals(103, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(103, location, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(origin + " false", answers.get(1));
        // The pending callback is answered once and then dropped.
        assertNull(activity.geoCallback);

        // Once a location permission is held, the asset origin is granted at once.
        shadowOf(activity).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt(origin, callback);
        assertEquals(origin + " true", answers.get(2));
    }

    // --- export through SurveyNative ---

    private static String encode(String text) {
        // NO_WRAP keeps line breaks out of the chunk, matching the single-line base64 strings the
        // page sends.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void exportStagesTheFileAndCopiesItToTheChosenDocument() throws Exception {
        openPage();
        ExportBridge bridge = bridge();
        assertTrue(bridge.beginExport("a/b.csv", "text/csv;charset=utf-8"));
        assertTrue(bridge.exportChunk(encode("id,e,n\n")));
        assertTrue(bridge.exportChunk(encode("1,2,3\n")));
        // finishExport starts the save-as picker through the main looper, hence the idle before
        // the intent is read.
        bridge.finishExport();
        idle();
        ShadowActivity.IntentForResult save =
                shadowOf(activity).getNextStartedActivityForResult();
        // 102 is the save-document request. Its result triggers the copy of the staged file.
        assertEquals(102, save.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        assertEquals("text/csv", save.intent.getType());
        assertEquals("a_b.csv", save.intent.getStringExtra(Intent.EXTRA_TITLE));

        Uri chosen = Uri.parse("content://docs/export");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The shadow resolver hands out this stream when the activity opens the chosen Uri, so the
        // written bytes can be read back.
        shadowOf(activity.getContentResolver()).registerOutputStream(chosen, written);
        // The staged file is kept before the result, because pendingFile is cleared once the copy
        // ends.
        File staged = activity.pendingFile;
        activity.onActivityResult(102, Activity.RESULT_OK, new Intent().setData(chosen));
        // The copy finishes off the main thread. This polls every 10 ms for at most 500 rounds (5
        // s) until pendingFile is null, then idles so the result toast posted to the main looper
        // is shown.
        for (int i = 0; i < 500 && activity.pendingFile != null; i++) Thread.sleep(10);
        idle();
        assertEquals("id,e,n\n1,2,3\n", written.toString("UTF-8"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Export saved"));
        // After a successful copy, the staged file is deleted.
        assertFalse(staged.exists());

        // A document whose close fails reports only the failure.
        assertTrue(bridge.beginExport("c.txt", "text/plain"));
        assertTrue(bridge.exportChunk(encode("x")));
        bridge.finishExport();
        idle();
        Uri failing = Uri.parse("content://docs/failing");
        // Writing succeeds but close throws, the point where a document provider would commit.
        shadowOf(activity.getContentResolver()).registerOutputStream(failing, new ByteArrayOutputStream() {
            @Override public void close() throws IOException {
                throw new IOException("commit failed");
            }
        });
        // The toast count is reset so the assertion below sees only what this failed save shows.
        ShadowToast.reset();
        activity.onActivityResult(102, Activity.RESULT_OK, new Intent().setData(failing));
        for (int i = 0; i < 500 && activity.pendingFile != null; i++) Thread.sleep(10);
        idle();
        // Exactly one toast appears, so no "Export saved" is shown before the close error.
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Export failed"));
    }

    @Test
    public void exportRulesRefuseOneFileAtATimeBadChunksAndCancels() {
        openPage();
        ExportBridge bridge = bridge();
        // An empty name and a null type are still accepted. The name falls back to survey-export.
        assertTrue(bridge.beginExport("", null));
        assertEquals("survey-export", activity.pendingName);
        // Only one export may be pending. A second begin is refused and leaves the first
        // untouched.
        assertFalse(bridge.beginExport("second.txt", "text/plain"));
        File staged = activity.pendingFile;
        // An over-long chunk is refused but keeps the file; the page then cancels the export.
        assertFalse(bridge.exportChunk(new String(new char[100_001]).replace('\0', 'A')));
        assertTrue(staged.exists());
        bridge.cancelExport();
        assertNull(activity.pendingFile);
        assertFalse(staged.exists());

        // Bad base64 (a lone character) discards at once.
        assertTrue(bridge.beginExport("x.txt", "text/plain"));
        staged = activity.pendingFile;
        // Unlike the over-long chunk, a chunk that fails to decode clears pendingFile and deletes
        // the staged file.
        assertFalse(bridge.exportChunk("A"));
        assertNull(activity.pendingFile);
        assertFalse(staged.exists());

        // A cancelled save-as discards the staged file.
        assertTrue(bridge.beginExport("x.txt", "text/plain"));
        staged = activity.pendingFile;
        bridge.finishExport();
        idle();
        // A cancelled save-as reaches the activity as RESULT_CANCELED with no data, and the staged
        // file is still removed.
        activity.onActivityResult(102, Activity.RESULT_CANCELED, null);
        assertNull(activity.pendingFile);
        assertFalse(staged.exists());

        // No export starts while the activation screen shows.
        activity.webContainer.getChildAt(0).performClick();
        // The bridge object stays reachable from the test, yet begin is refused once the page is
        // no longer active.
        assertFalse(bridge.beginExport("x.txt", "text/plain"));
    }

    // --- Bluetooth LE GNSS receiver ---

    private void grantBluetooth() {
        // Permissions are granted on the application shadow, so the activity's later checks for
        // both Bluetooth permissions pass.
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    @Test
    public void bleStartAsksForPermissionsAndReportsDenialAndBadInput() {
        openPage();
        bridge().bleStart(SERVICE, CHARACTERISTIC);
        idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(104, asked.requestCode);
        // Both the scan and connect permissions are requested together, in this order.
        assertEquals(List.of(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
                List.of(asked.requestedPermissions));
        // -1 is PackageManager.PERMISSION_DENIED for each permission.
        activity.onRequestPermissionsResult(104, asked.requestedPermissions, new int[]{-1, -1});
        assertEquals(event("error", "Bluetooth permission denied"), lastScript());

        // The bad UUID is reported even though the permissions are still denied at this point.
        bridge().bleStart("not-a-uuid", CHARACTERISTIC);
        assertEquals(event("error", "Invalid BLE UUID"), lastScript());

        grantBluetooth();
        // With permissions granted and valid UUIDs, a disabled adapter is the only reason for
        // refusal here.
        shadowOf(adapter()).setEnabled(false);
        bridge().bleStart(SERVICE, CHARACTERISTIC);
        assertEquals(event("error", "Enable Bluetooth first"), lastScript());
    }

    /** Scans, picks the one device found and connects; returns the device with its GATT client. */
    private BluetoothDevice scanAndPick(GnssBleController ble) {
        grantBluetooth();
        shadowOf(adapter()).setEnabled(true);
        bridge().bleStart(SERVICE, CHARACTERISTIC);
        idle();
        // With permission and an enabled adapter, bleStart goes straight to scanning without
        // asking again.
        assertTrue(ble.scanning);
        BluetoothDevice device = adapter().getRemoteDevice("00:11:22:33:AA:BB");
        ble.scanCallback.onScanResult(1, new ScanResult(device, null, -50, 0L));
        // The same address is reported twice with different signal strengths, and the picker still
        // lists it once.
        ble.scanCallback.onScanResult(1, new ScanResult(device, null, -40, 0L));
        // After six simulated seconds the scan window has ended, and the picker dialog is up.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertFalse(ble.scanning);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, picker.getListView().getAdapter().getCount());
        // Picking the entry starts a GATT connection, which sets ble.gatt.
        shadowOf(picker).clickOnItem(0);
        assertNotNull(ble.gatt);
        return device;
    }

    /**
     * This builds the service the controller looks for. It has a notify characteristic carrying
     * the 0x2902 client characteristic configuration descriptor, through which notifications are
     * enabled. The service is registered on the shadow GATT so that discovery finds it.
     */
    private BluetoothGattCharacteristic offerService(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        return characteristic;
    }

    @Test
    public void bleScansPicksConnectsPassesDataAndReportsTheDrop() {
        openPage();
        GnssBleController ble = activity.bluetoothBridge;
        BluetoothDevice device = scanAndPick(ble);
        BluetoothGatt gatt = ble.gatt;
        BluetoothGattCharacteristic characteristic = offerService(gatt);

        // State 2 is BluetoothProfile.STATE_CONNECTED. The controller then discovers services,
        // which picks out the characteristic.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, 2);
        idle();
        assertSame(characteristic, ble.characteristic);
        // Status 0 is GATT_SUCCESS. The connected event is sent only after this descriptor write,
        // not when the link comes up.
        ble.gattCallback.onDescriptorWrite(gatt, characteristic.getDescriptor(ble.descriptorUuid), 0);
        assertEquals(event("connected", "BLE GNSS"), lastScript());
        assertTrue(ble.connected);

        ble.gattCallback.onCharacteristicChanged(gatt, characteristic, new byte[]{0x24, 0x47});
        // The payload is base64-encoded: 0x24 0x47 gives the bits 001001 000100 0111(00), which is
        // "JEc" plus one pad character.
        assertEquals(event("data", "JEc="), lastScript());

        // State 0 is STATE_DISCONNECTED. The drop is reported as lost, and the GATT client is
        // released.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, 0);
        assertEquals(event("lost", "Disconnected"), lastScript());
        assertNull(ble.gatt);
    }

    @Test
    public void bleStopTimeoutEmptyScanAndPickerCancel() {
        openPage();
        GnssBleController ble = activity.bluetoothBridge;
        scanAndPick(ble);
        // Without service discovery the connection times out after 25 s.
        ShadowLooper.idleMainLooper(25, TimeUnit.SECONDS);
        // On timeout the controller reports the error and closes the client.
        assertEquals(event("error", "BLE connection timeout"), lastScript());
        assertNull(ble.gatt);

        scanAndPick(ble);
        BluetoothGatt gatt = ble.gatt;
        // bleStop is handled through the main looper and releases the GATT client.
        bridge().bleStop();
        idle();
        assertNull(ble.gatt);
        // Late data from the closed client reaches nobody, and the old timeout no longer fires.
        String before = lastScript();
        // The old client object is passed on purpose. The controller must ignore callbacks from a
        // client it no longer holds.
        ble.gattCallback.onCharacteristicChanged(gatt, offerService(gatt), new byte[]{1});
        ShadowLooper.idleMainLooper(25, TimeUnit.SECONDS);
        assertEquals(before, lastScript());

        // No scan result arrives within the six-second window, so an empty scan ends in an error
        // instead of a picker.
        bridge().bleStart(SERVICE, CHARACTERISTIC);
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(event("error", "No BLE device found"), lastScript());

        bridge().bleStart(SERVICE, CHARACTERISTIC);
        idle();
        // A fresh address is used so the picker lists one device. The negative button then reports
        // Cancelled to the page.
        ble.scanCallback.onScanResult(1, new ScanResult(adapter().getRemoteDevice("00:11:22:33:AA:BC"), null, -50, 0L));
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(event("error", "Cancelled"), lastScript());
    }
}
