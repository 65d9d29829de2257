/*
 * Checks the vibration motor with one 1.5 s vibration for the technician to feel. start() builds
 * the screen and then looks up the vibrator. Without one it reports not-applicable; otherwise
 * buzz() vibrates and reports, and the button can repeat the vibration. stop() cancels any
 * vibration still running.
 */
package com.dalbenex.pdatest;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/** Vibración corta: el técnico confirma sintiéndola en la mano. */
final class VibrateTest extends PdaTest {

    private static final long MS = 1500L;
    private Vibrator vib;

    VibrateTest(TestActivity act, Reporter rep) {
        super(act, rep);
    }

    @Override
    View start() {
        LinearLayout col = Ui.column(act);
        col.addView(Ui.title(act, "Vibración"));
        col.addView(Ui.text(act,
                "El teléfono vibra 1,5 segundos. Sostenlo en la mano: ¿se sintió?", 17));
        Button again = Ui.button(act, "Vibrar de nuevo");
        // Without a motor the button does nothing, so the not-applicable report stays the last.
        again.setOnClickListener(v -> { if (vib != null && vib.hasVibrator()) buzz(); });
        col.addView(again);
        col.addView(Ui.footer(act));

        vib = (Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE);
        if (vib == null || !vib.hasVibrator()) {
            rep.notApplicable("Este equipo no informa motor de vibración.",
                    "sin motor de vibración");
            return col;
        }
        buzz();
        return col;
    }

    private void buzz() {
        try {
            // VibrationEffect and the overload taking AudioAttributes exist from API 26; older
            // versions use the plain duration call.
            if (Build.VERSION.SDK_INT >= 26) {
                // Vibración con atributos de alarma.
                AudioAttributes a = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                vib.vibrate(VibrationEffect.createOneShot(MS,
                        VibrationEffect.DEFAULT_AMPLITUDE), a);
            } else {
                vib.vibrate(MS);
            }
            // The result is reported as soon as the request is handed over, and whether it was
            // felt is left to the technician.
            rep.fin("Vibración enviada desde PDA Test (1,5 s). ¿Se sintió?",
                    "", "vibración enviada por la app", null);
        } catch (RuntimeException e) {
            // A runtime failure becomes an error report instead of escaping from the click or
            // start().
            rep.error("No se pudo vibrar: " + e.getClass().getSimpleName() + " " + e.getMessage());
        }
    }

    @Override
    void stop() {
        if (vib != null) {
            try {
                // Exceptions are swallowed so that stopping the test cannot fail.
                vib.cancel();
            } catch (RuntimeException ignored) {
            }
        }
    }
}
