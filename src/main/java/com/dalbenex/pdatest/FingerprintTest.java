/*
 * Checks the fingerprint reader by asking Android to authenticate and turning each callback into a
 * report. start builds the screen and reports not applicable when the fingerprint feature is
 * absent; otherwise it calls authenticate, which the retry button also calls. authenticate uses
 * FingerprintManager when that service exists, otherwise checks BiometricManager on API 29+ and
 * falls back to BiometricPrompt on API 28+. Both paths send success, failed reads and errors to
 * the same handlers. Only one attempt is current at a time: the cancel field holds its signal, and
 * callbacks compare their own signal with it to drop late errors from replaced attempts.
 */
package com.dalbenex.pdatest;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Prueba del lector de huella. La app no recibe la huella: solo pide a Android una
 * autenticación por huella y Android devuelve reconocida/no reconocida. "No reconocida pero
 * el lector responde" ya cuenta como lector sano; "sin respuesta / no disponible" es falla.
 */
final class FingerprintTest extends PdaTest {
    /**
     * Signal of the current attempt; null when none has started or after cancelAuth.
     */
    private CancellationSignal cancel;
    private TextView status;
    /**
     * Failed reads counted across all retries on this screen; it is never reset, and error uses it
     * to decide whether the reader had already answered.
     */
    private int attempts;
    /** true cuando la autenticación corre por BiometricPrompt (el sistema elige el sensor) y
     *  no se puede confirmar que fue específicamente con el lector de huella. */
    private boolean viaPrompt;

    FingerprintTest(TestActivity act, Reporter rep) { super(act, rep); }

    @Override
    View start() {
        LinearLayout col = Ui.column(act);

        col.addView(Ui.title(act, "Huella"));
        col.addView(Ui.text(act,
                "Pide al cliente que ponga un dedo con huella registrada en el lector. "
                        + "La app no guarda ni ve la huella: Android solo dice si la reconoce.", 17));

        // Created here before authenticate runs, since every result path writes to it.
        status = Ui.big(act, "");
        status.setTextSize(22);
        col.addView(status);

        Button again = Ui.button(act, "Probar de nuevo");
        again.setOnClickListener(v -> authenticate());
        col.addView(again);

        Button settings = Ui.button(act, "Abrir ajustes de huella");
        settings.setOnClickListener(v -> openSettings());
        col.addView(settings);

        col.addView(Ui.footer(act));

        // Without this feature the test ends as not applicable and authenticate is not called
        // here; the retry button can still call it.
        if (!act.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
            status.setText("Este equipo no tiene lector de huella.");
            rep.notApplicable("Este equipo no tiene lector de huella.", "sin lector de huella");
            return col;
        }

        authenticate();
        return col;
    }

    private void authenticate() {
        // Cancels any running attempt first, so its late error fails the signal check and is
        // ignored; viaPrompt is reset because the path is chosen again.
        cancelAuth();
        viaPrompt = false;

        FingerprintManager fm = (FingerprintManager) act.getSystemService(Context.FINGERPRINT_SERVICE);
        // A non-null service takes the legacy path, and its answer decides the outcome without
        // consulting BiometricManager.
        if (fm != null) {
            // API 23+
            if (!fm.isHardwareDetected()) {
                status.setText("El lector no está disponible.");
                rep.fin("Android no detecta el lector de huella (posible falla del lector o de su flex).",
                        "falla", "lector no detectado", null);
                return;
            }
            if (!fm.hasEnrolledFingerprints()) {
                noneEnrolled();
                return;
            }
            legacy(fm);
            return;
        }

        // Sin FingerprintManager: consultar BiometricManager.
        if (Build.VERSION.SDK_INT >= 29) {
            BiometricManager bm = act.getSystemService(BiometricManager.class);
            // sin BiometricManager se trata como lector no disponible
            int can = bm == null ? BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE : bm.canAuthenticate();
            // Only these answers stop here; any other code, including success, falls through to
            // the prompt below.
            if (can == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
                noneEnrolled();
                return;
            }
            if (can == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
                    || can == BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE) {
                status.setText("El lector no está disponible.");
                rep.fin("Android informa que el lector de huella no está disponible "
                                + "(posible falla del lector o de su flex).",
                        "falla", "lector no disponible", null);
                return;
            }
        }
        // On API 28 no BiometricManager check runs, so the prompt is shown directly.
        if (Build.VERSION.SDK_INT >= 28) {
            viaPrompt = true;
            prompt();
            return;
        }
        // Reached below API 28 when no fingerprint service is available.
        status.setText("El lector no está disponible.");
        rep.fin("Android no detecta el lector de huella.", "falla", "lector no detectado", null);
    }

    @SuppressWarnings("deprecation")
    private void prompt() {
        cancel = new CancellationSignal();
        // Copy of this attempt's signal: once a retry or cancelAuth replaces the field, an error
        // from this prompt no longer matches and is ignored.
        CancellationSignal mine = cancel;
        // The negative button goes to cancelled, which only marks the state as waiting for a
        // retry.
        BiometricPrompt.Builder b = new BiometricPrompt.Builder(act)
                .setTitle("Prueba de huella")
                .setSubtitle("Pon el dedo en el lector")
                .setNegativeButton("Cancelar", act.getMainExecutor(), (d, w) -> cancelled());
        // API 30+: solo autenticadores biométricos fuertes.
        if (Build.VERSION.SDK_INT >= 30) {
            b.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        }
        status.setText("Pon el dedo en el lector…");
        rep.live("Esperando el dedo en el lector de huella…", "", "", null);
        // Callbacks run on the main executor, so they can update status directly.
        b.build().authenticate(cancel, act.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
            @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                recognized();
            }
            @Override public void onAuthenticationFailed() {
                notRecognized();
            }
            @Override public void onAuthenticationError(int code, CharSequence msg) {
                if (mine == cancel) error(code, msg);
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void legacy(FingerprintManager fm) {
        cancel = new CancellationSignal();
        CancellationSignal mine = cancel;
        status.setText("Pon el dedo en el lector…");
        rep.live("Esperando el dedo en el lector de huella…", "", "", null);
        // Plain authentication with no crypto object; success and failed reads go to the same
        // handlers as the prompt path.
        fm.authenticate(null, cancel, 0, new FingerprintManager.AuthenticationCallback() {
            @Override public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult r) {
                recognized();
            }
            @Override public void onAuthenticationFailed() {
                notRecognized();
            }
            @Override public void onAuthenticationError(int code, CharSequence msg) {
                // An error from an attempt that a retry already replaced is ignored.
                if (mine == cancel) error(code, msg);
            }
        }, null);
    }

    private void recognized() {
        // Through the prompt the suggestion stays empty rather than ok, because the sensor that
        // was accepted is unknown.
        if (viaPrompt) {
            // BiometricPrompt no confirma que fuera el lector (el sistema acepta también cara).
            status.setText("Reconocido por el sistema");
            rep.fin("El sistema aceptó la autenticación. Confirma que fue con el dedo en el lector "
                            + "(este equipo también podría aceptar la cara).",
                    "", "reconocido por el sistema (confirmar lector)", null);
            return;
        }
        status.setText("Huella reconocida ✓");
        rep.fin("Huella reconocida por el lector: funciona.", "ok", "huella reconocida", null);
    }

    private void notRecognized() {
        // Each failed read raises the shared count, which error later uses for its suggestion.
        attempts++;
        if (viaPrompt) {
            status.setText("No reconocido. Intento " + attempts);
            rep.live("No reconocido (intento " + attempts + "). Prueba con un dedo registrado.",
                    "", "", null);
            return;
        }
        status.setText("No reconocida (el lector sí respondió). Intento " + attempts);
        // On the legacy path a failed read still shows the reader responds, so it already suggests
        // ok while the test keeps waiting.
        rep.live("El lector respondió pero no reconoció la huella (intento " + attempts
                + "). El hardware responde; prueba con un dedo registrado.", "ok",
                "el lector responde (huella no reconocida)", null);
    }

    private void error(int code, CharSequence msg) {
        // Falls back to the numeric code when the system gives no message.
        String text = (msg == null) ? ("error " + code) : msg.toString();
        status.setText(text);

        // Lockout only adds a waiting note to the text; it does not change the suggestion.
        boolean lockout = (code == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT)
                || (code == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT);
        // Either code marks the hardware as down and forces the falla suggestion.
        boolean hwDown = (code == FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE)
                || (code == BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT);

        if (code == FingerprintManager.FINGERPRINT_ERROR_NO_FINGERPRINTS) {
            noneEnrolled();
            return;
        }
        // Cancelada (por el sistema, el usuario o el botón negativo): solo se registra el estado
        // a la espera de reintentar. Ambas APIs usan los mismos códigos.
        if (code == FingerprintManager.FINGERPRINT_ERROR_CANCELED
                || code == FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED
                || code == BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON) {
            rep.live("Prueba cancelada en el teléfono. Usa «Probar de nuevo».", "", "", null);
            return;
        }
        // Suggestion order: hardware down gives falla; otherwise ok only if the legacy reader
        // already failed a read, else empty. Example: two failed legacy reads followed by a
        // lockout give ok plus the lockout note, while the same sequence through the prompt gives
        // an empty suggestion.
        rep.fin("Lector de huella: " + text
                        + (lockout ? " (bloqueado por intentos; espera 30 s)" : ""),
                hwDown ? "falla" : (attempts > 0 && !viaPrompt ? "ok" : ""),
                hwDown ? "lector no disponible" : text, null);
    }

    /**
     * Reached from the prompt's negative button; the test stays open for a retry.
     */
    private void cancelled() {
        status.setText("Cancelado.");
        rep.live("Prueba cancelada en el teléfono. Usa «Probar de nuevo».", "", "", null);
    }

    /**
     * A final result with no suggestion, since without an enrolled finger the reader cannot be
     * judged.
     */
    private void noneEnrolled() {
        status.setText("No hay huellas registradas.");
        rep.fin("El equipo no tiene huellas registradas. Para probar el lector, registra una huella "
                        + "temporal con «Abrir ajustes de huella» (y bórrala después) o pide al cliente "
                        + "que registre la suya.", "", "sin huellas registradas", null);
    }

    /** Abre el registro/ajustes de huella; con fallback a los ajustes de seguridad. */
    private void openSettings() {
        // API 28+ opens fingerprint enrollment; older versions go straight to security settings.
        Intent i = new Intent(Build.VERSION.SDK_INT >= 28
                ? Settings.ACTION_FINGERPRINT_ENROLL
                : Settings.ACTION_SECURITY_SETTINGS);
        try {
            act.startActivity(i);
        } catch (RuntimeException e) {
            // If starting the first screen throws, security settings are opened instead.
            act.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
        }
    }

    private void cancelAuth() {
        // Skips signals that are already cancelled; clearing the field makes any pending error
        // from that attempt fail its signal check.
        if (cancel != null && !cancel.isCanceled()) cancel.cancel();
        cancel = null;
    }

    @Override
    void stop() { cancelAuth(); }
}
