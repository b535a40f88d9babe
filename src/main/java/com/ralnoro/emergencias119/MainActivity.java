/*
 * Hosts a Capacitor bridge activity and adds two things: an emergency notification channel and a
 * guard against WebView failures during startup. If the base onCreate throws, the exception's
 * message and stack trace are checked for WebView mentions. When they match, a blocking dialog
 * tells the user how to repair WebView, and both of its buttons close the activity. Any other
 * failure is rethrown. On every onStart, from API 26 onward, the channel is rebuilt with a custom
 * alarm sound and vibration.
 */
package com.ralnoro.emergencias119;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /**
     * Deletes the channel and recreates it with the same id so that the sound and vibration set
     * here take effect, because Android ignores those settings when a channel with that id already
     * exists.
     */
    private void createNotificationChannel() {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            // Runs on every onStart, so any notifications the app has posted are cleared each time
            // the activity becomes visible.
            notificationManager.cancelAll();
            notificationManager.deleteNotificationChannel("canal_emergencia");
        }

        NotificationChannel channel = new NotificationChannel(
                "canal_emergencia",
                "Notificación de emergencia",
                NotificationManager.IMPORTANCE_HIGH
        );
        // Points the channel sound at the raw resource alarma2 in this package, by name rather
        // than by numeric id.
        Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/raw/alarma2");
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        channel.setSound(soundUri, audioAttributes);
        // The first value is the delay and the rest alternate between on and off, so this waits 0
        // ms, vibrates 500 ms, pauses 200 ms, then vibrates 500 ms.
        long[] pattern = {0, 500, 200, 500};
        channel.setVibrationPattern(pattern);
        channel.enableVibration(true);

        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Wraps the base onCreate, where the bridge sets up its WebView, so a missing or broken
        // WebView provider shows a dialog instead of crashing the app.
        try {
            super.onCreate(savedInstanceState);
        } catch (Exception e) {
            Log.e("MainActivity", "Error al crear actividad: " + e.getMessage());
            Log.e("MainActivity", "Stack trace: ", e);
            // Verificar si es el error de WebView
            String errorMessage = e.getMessage();
            String stackTrace = Log.getStackTraceString(e);

            // Matches if the message contains "webview" in any case, or if the stack trace
            // mentions WebView or the WebView package; for example, a message "Failed to load
            // WebView provider" matches through the lowercased check.
            if (errorMessage != null && (errorMessage.toLowerCase().contains("webview") ||
                    errorMessage.contains("com.google.android.webview") ||
                    errorMessage.contains("WebView")) ||
                    (stackTrace != null && (stackTrace.contains("WebView") ||
                            stackTrace.contains("com.google.android.webview")))) {
                Log.e("MainActivity", "Error de WebView detectado, mostrando diálogo");
                showWebViewErrorDialog();
            } else {
                Log.e("MainActivity", "Error no relacionado con WebView, re-lanzando");
                // Failures unrelated to WebView propagate unchanged, so they still crash as usual.
                throw e;
            }
        } catch (Error e) {
            // Capturar también errores críticos de sistema
            Log.e("MainActivity", "Error crítico al crear actividad: " + e.getMessage());
            Log.e("MainActivity", "Stack trace: ", e);
            String errorMessage = e.getMessage();
            String stackTrace = Log.getStackTraceString(e);

            if (errorMessage != null && (errorMessage.toLowerCase().contains("webview") ||
                    errorMessage.contains("com.google.android.webview") ||
                    errorMessage.contains("WebView")) ||
                    (stackTrace != null && (stackTrace.contains("WebView") ||
                            stackTrace.contains("com.google.android.webview")))) {
                Log.e("MainActivity", "Error crítico de WebView detectado, mostrando diálogo");
                showWebViewErrorDialog();
            } else {
                throw e;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // NotificationChannel exists only from API 26, so older devices skip channel setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
    }

    /**
     * Returns false when no WebView package is reported or when constructing a WebView throws,
     * whether the failure is an Exception or an Error.
     */
    private boolean isWebViewAvailable() {
        try {
            // Primero verificar si el paquete de WebView está disponible
            if (WebView.getCurrentWebViewPackage() == null) {
                Log.e("MainActivity", "WebView package is null");
                return false;
            }

            // Intentar crear una instancia de WebView para verificar que funciona
            new WebView(this);
            Log.d("MainActivity", "WebView disponible correctamente");
            return true;
        } catch (Exception e) {
            Log.e("MainActivity", "WebView no disponible: " + e.getMessage());
            return false;
        } catch (Error e) {
            Log.e("MainActivity", "Error crítico de WebView: " + e.getMessage());
            return false;
        }
    }

    private void showWebViewErrorDialog() {
        // Not cancelable, so the user can leave only through a button, and both buttons end the
        // activity.
        new AlertDialog.Builder(this)
                .setTitle("Error de WebView")
                .setMessage("Android System WebView no está disponible o está dañado.\n\n" +
                        "Para solucionar este problema:\n\n" +
                        "1. Abre Google Play Store\n" +
                        "2. Busca 'Android System WebView'\n" +
                        "3. Actualiza o reinstala la aplicación\n" +
                        "4. Reinicia tu dispositivo\n" +
                        "5. Vuelve a abrir esta aplicación\n\n" +
                        "Si el problema persiste, contacta al soporte técnico.")
                .setPositiveButton("Abrir Play Store", (dialog, which) -> {
                    try {
                        // Intentar abrir Play Store en la página de WebView
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=com.google.android.webview"));
                        startActivity(intent);
                    } catch (Exception e) {
                        Log.e("MainActivity", "No se pudo abrir Play Store: " + e.getMessage());
                        // Reached when opening the market: link fails, for example when no Play
                        // Store app can handle it; the https store page is tried instead.
                        try {
                            // Fallback a navegador web
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.webview"));
                            startActivity(intent);
                        } catch (Exception e2) {
                            Log.e("MainActivity", "Tampoco se pudo abrir en navegador: " + e2.getMessage());
                        }
                    }
                    // Closes the activity whether or not either store link could be opened.
                    finish();
                })
                .setNegativeButton("Salir", (dialog, which) -> {
                    finish();
                })
                .setCancelable(false)
                .show();
    }
}
