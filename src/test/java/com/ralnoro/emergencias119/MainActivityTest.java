/*
 * Robolectric tests that start MainActivity through the full setup() lifecycle and check what it
 * leaves behind: a Capacitor bridge serving the bundled page, the emergency notification channel,
 * and the error dialog shown when no WebView package is reported. Only the first test installs a
 * fake WebView package and the service worker shadow, so the bridge can start without a dialog.
 * The last two tests drive the dialog's buttons through click, which also runs queued main-thread
 * work. The read and get helpers feed raw bytes and minimal requests into the assertions.
 */
package com.ralnoro.emergencias119;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebResourceRequest;
import com.getcapacitor.Bridge;
import java.io.InputStream;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The device's part of a working WebView, which this host lacks. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        /**
         * Returns a new stub on each call whose settings getter yields null and whose client
         * setter discards its argument, so the activity gets an object here when it asks for the
         * service worker controller.
         */
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    @Test
    @Config(shadows = ShadowServiceWorkerController.class)
    public void startBuildsBridgeThatServesBundledApp() throws Exception {
        // Reports an installed WebView package; without this the activity takes the
        // missing-WebView path, as the third test shows.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Bridge bridge = activity.getBridge();
        // The bridge loads its local origin rather than a file URL.
        assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        // The served page is the bundled one with Capacitor's bridge script injected after <head>.
        String page = new String(read(activity.getAssets().open("public/index.html")), UTF_8);
        String served = new String(read(bridge.getLocalServer().shouldInterceptRequest(get("https://localhost/"))
                .getData()), UTF_8);
        // Index just past the opening tag, e.g. for "<html><head>x</head>" it is 6 + 6 = 12, so
        // served must start with "<html><head>" and end with "x</head>", with any injected script
        // between them.
        int head = page.indexOf("<head>") + "<head>".length();
        assertTrue(served.startsWith(page.substring(0, head)) && served.endsWith(page.substring(head)));
        // No dialog here confirms the WebView check passed.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void startCreatesEmergencyChannelAgainAndClearsNotifications() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel("canal_emergencia");
        assertEmergencyChannel(channel);
        // Reading the bytes behind the channel's sound URI and comparing them with the raw
        // resource proves the URI really resolves to alarma2.
        assertArrayEquals(read(activity.getResources().openRawResource(R.raw.alarma2)),
                read(activity.getContentResolver().openInputStream(channel.getSound())));

        Notification notification = new Notification.Builder(activity, "canal_emergencia")
                .setSmallIcon(android.R.drawable.ic_dialog_alert).build();
        // Two live notifications on the channel, so the later zero count shows they were cleared
        // and not merely absent.
        manager.notify(1, notification);
        manager.notify(2, notification);
        // Drives the activity back through its restart path, which must clear notifications and
        // leave a correct channel in place.
        controller.stop().restart();

        assertEquals(0, manager.getActiveNotifications().length);
        assertEmergencyChannel(manager.getNotificationChannel("canal_emergencia"));
    }

    @Test
    public void missingWebViewShowsDialogWhosePlayStoreButtonOpensMarket() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error de WebView", shadowOf(dialog).getTitle().toString());
        // The dialog cannot be dismissed by back or an outside tap, so the user must choose a
        // button.
        assertFalse(shadowOf(dialog).isCancelable());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // Without activity checking, the market intent is recorded as started, so the Play Store
        // app link is the first choice.
        assertEquals(Uri.parse("market://details?id=com.google.android.webview"),
                shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playStoreFallsBackToWebPageAndSalirOnlyFinishes() {
        String page = "https://play.google.com/store/apps/details?id=com.google.android.webview";
        // With activity checking on, an intent nothing resolves fails, and only the web page
        // intent is registered, so the market attempt fails and the recorded start is the
        // fallback.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), new ResolveInfo());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(page), started.getData());
        assertTrue(activity.isFinishing());

        MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        // The negative button starts nothing at all; it only finishes the activity.
        assertNull(shadowOf(other).getNextStartedActivity());
        assertTrue(other.isFinishing());
    }

    private static void assertEmergencyChannel(NotificationChannel channel) {
        assertEquals("Notificación de emergencia", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals(Uri.parse("android.resource://com.ralnoro.emergencias119/raw/alarma2"), channel.getSound());
        assertEquals(AudioAttributes.USAGE_NOTIFICATION, channel.getAudioAttributes().getUsage());
        // Pattern alternates off and on: start at once, buzz 500 ms, pause 200 ms, buzz 500 ms.
        assertArrayEquals(new long[] {0, 500, 200, 500}, channel.getVibrationPattern());
        assertTrue(channel.shouldVibrate());
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles the main looper so work posted by the click handler, such as starting an activity
        // or finishing, runs before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] read(InputStream in) throws Exception {
        // Try-with-resources closes the stream even if reading throws.
        try (in) {
            return in.readAllBytes();
        }
    }

    private static WebResourceRequest get(String url) {
        // A main-frame GET with no headers, which is enough for the local server to choose the
        // response by URL alone.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
