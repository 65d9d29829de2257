/*
 * Drives the camera flash as a torch to check that it lights. start() builds the screen and picks
 * the first camera id that reports a flash. With no flash it reports not-applicable and stops;
 * otherwise blink() queues a fixed on/off pattern on a main-thread handler. set() alone switches
 * the torch and records whether it is on, which stop() relies on after clearing the pending steps.
 */
package com.dalbenex.pdatest;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/** Linterna: parpadea y queda encendida unos segundos. */
final class TorchTest extends PdaTest {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraManager cm;
    private String flashId;
    private boolean on;

    TorchTest(TestActivity act, Reporter rep) {
        super(act, rep);
    }

    @Override
    View start() {
        LinearLayout col = Ui.column(act);
        col.addView(Ui.title(act, "Linterna"));
        col.addView(Ui.text(act,
                "La linterna parpadea 3 veces y queda encendida 3 segundos.", 17));
        Button again = Ui.button(act, "Repetir");
        // Without a flash the button does nothing, so the not-applicable report stays the last.
        again.setOnClickListener(v -> { if (flashId != null) blink(); });
        col.addView(again);
        col.addView(Ui.footer(act));

        cm = (CameraManager) act.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : cm.getCameraIdList()) {
                Boolean has = cm.getCameraCharacteristics(id)
                        .get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (Boolean.TRUE.equals(has)) {
                    flashId = id;
                    break;
                }
            }
        } catch (CameraAccessException | RuntimeException e) {
            // An access error is handled like a missing flash: flashId stays null and the
            // not-applicable path runs.
            flashId = null;
        }

        if (flashId == null) {
            rep.notApplicable("Este equipo no reporta flash/linterna.", "sin linterna");
            return col;
        }
        blink();
        return col;
    }

    private void set(boolean value) {
        try {
            cm.setTorchMode(flashId, value);
            // Updated only after a successful call, so stop() never switches off a torch that did
            // not come on.
            on = value;
        } catch (CameraAccessException | RuntimeException e) {
            rep.error("No se pudo controlar la linterna (¿la cámara está en uso?): "
                    + e.getMessage());
        }
    }

    private void blink() {
        // Queued steps are dropped first so that a repeated press cannot interleave two patterns.
        // Timeline: on at 0, 900 and 1800 ms, each off 500 ms later, then on at 2700 and off at
        // 5700. The final report is sent at once, not when the pattern ends.
        handler.removeCallbacksAndMessages(null);
        long t = 0;
        for (int i = 0; i < 3; i++) {
            handler.postDelayed(() -> set(true), t);
            handler.postDelayed(() -> set(false), t + 500);
            t += 900;
        }
        handler.postDelayed(() -> set(true), t);
        handler.postDelayed(() -> set(false), t + 3000);
        rep.fin("Linterna: 3 parpadeos y 3 s encendida. Confirma que se vio la luz.",
                "", "linterna activada", null);
    }

    @Override
    void stop() {
        handler.removeCallbacksAndMessages(null);
        if (flashId != null && on) {
            set(false);
        }
    }
}
