package com.dalbenex.pdatest;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.HashSet;
import java.util.Set;

/** Activity única para todas las pruebas; se reutiliza con onNewIntent según `test`. */
public class TestActivity extends Activity {

    private PdaTest current;
    private final Set<String> permissionsAsked = new HashSet<>();   // pedir cada permiso solo una vez

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screen stays on and the test shows over the lock screen. From API 27 the window flags
        // are replaced by these methods.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() returning the newest intent.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        // Any running test is stopped first, including when the new intent is "stop" or an unknown
        // test.
        stopCurrent();
        String test = intent == null ? null : intent.getStringExtra("test");
        String session = intent == null ? null : intent.getStringExtra("session");

        if (test == null || "stop".equals(test)) {
            // Sin prueba o con "stop": cerrar la tarea.
            finishAndRemoveTask();
            return;
        }

        // Created before the switch so an unknown test name can still be reported.
        Reporter rep = new Reporter(this, session, test);
        switch (test) {
            case "colors":
                current = new ColorsTest(this, rep);
                break;
            case "camera_rear":
            case "camera_front":
                // Lente extra por intent (lens=2, 3…) para equipos con varias; por defecto la 1.
                current = new CameraTest(this, rep, "camera_front".equals(test), lensIndex(intent));
                break;
            case "torch":
                current = new TorchTest(this, rep);
                break;
            case "vibrate":
                current = new VibrateTest(this, rep);
                break;
            case "sensors":
                current = new SensorsTest(this, rep);
                break;
            case "earpiece":
                current = new EarpieceTest(this, rep);
                break;
            case "microphone":
                current = new MicTest(this, rep);
                break;
            case "burn_in":
                current = new BurnInTest(this, rep);
                break;
            case "fingerprint":
                current = new FingerprintTest(this, rep);
                break;
            default:
                rep.error("Prueba desconocida: " + test);
                showMessage("Prueba desconocida", "Actualiza PDA Android Diagnostic.");
                return;
        }
        // If start() throws, current stays set, so the next intent or onDestroy still calls its
        // stop().
        try {
            setContentView(current.start());
        } catch (RuntimeException e) {
            // Si la prueba falla al iniciar, se reporta el error y se muestra en pantalla.
            rep.error("La prueba no pudo iniciar: " + e.getClass().getSimpleName()
                    + " " + e.getMessage());
            showMessage("No se pudo iniciar", String.valueOf(e.getMessage()));
        }
    }

    /** Muestra un título y un texto en pantalla. */
    void showMessage(String title, String text) {
        LinearLayout col = Ui.column(this);
        col.addView(Ui.title(this, title));
        col.addView(Ui.text(this, text, 17));
        col.addView(Ui.footer(this));
        setContentView(col);
    }

    /** Pantalla final de una prueba manual, con la instrucción de que marque el resultado. */
    void showDone(String text) {
        showMessage("Prueba terminada", text + "\n\nMarca el resultado en el PC.");
    }

    /** Ejecuta en el hilo de ui salvo que la activity ya esté terminando. */
    void runOnUi(Runnable r) {
        if (!isFinishing()) {
            runOnUiThread(r);
        }
    }

    /**
     * Índice de lente desde el intent (`lens`, 1-based: lens=2 → 1).
     * Para equipos con varias cámaras frontales/traseras; por defecto la primera.
     */
    private static int lensIndex(Intent intent) {
        try {
            String s = intent.getStringExtra("lens");
            // lens is 1-based, e.g. " 3 " gives index 2. Values below 1 map to 0, and a
            // non-numeric value falls back to 0.
            return s != null ? Math.max(0, Integer.parseInt(s.trim()) - 1) : 0;
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Pide un permiso sobre la activity, una sola vez. Devuelve true si ya está
     * concedido; si no, lo pide y, si se concede, onRequestPermissionsResult
     * vuelve a ejecutar start() de la prueba actual.
     */
    boolean askPermissionOnce(String permission, int requestCode) {
        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The set belongs to the activity, not the test. Each permission is asked once; after the
        // user answers, the same permission is not asked again.
        if (permissionsAsked.add(permission)) {
            requestPermissions(new String[]{permission}, requestCode);
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, since askPermissionOnce requests a single permission.
        // requestCode is not used.
        if (current != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setContentView(current.start());
        }
    }

    private void stopCurrent() {
        if (current != null) {
            try {
                // Failures in stop() are ignored so the next test can still start and onDestroy
                // completes.
                current.stop();
            } catch (RuntimeException ignored) {
            }
            current = null;
        }
    }

    @Override
    protected void onDestroy() {
        stopCurrent();
        super.onDestroy();
    }
}
