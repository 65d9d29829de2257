package com.dalbenex.pdatest;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Color / puntos / líneas muertas: pantalla completa que cubre hasta los bordes,
 * de un color a la vez, a brillo máximo. Tocar la pantalla cambia de color.
 */
final class ColorsTest extends PdaTest {

    private static final int[] COLORS = {
            Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK, Color.rgb(128, 128, 128)
    };
    private static final String[] NAMES = { "rojo", "verde", "azul", "blanco", "negro", "gris" };

    /**
     * Starts at -1 so that the first next() call, made from start(), shows color 0.
     */
    private int index = -1;
    /**
     * A value of -1 is the window's "no override" brightness, so restoring it hands brightness
     * back to the system.
     */
    private float oldBrightness = -1f;
    private boolean edge;
    private int oldCutout;
    private FrameLayout frame;
    private TextView hint;

    ColorsTest(TestActivity act, Reporter rep) { super(act, rep); }

    @Override
    View start() {
        // Brillo máximo mientras corre la prueba.
        WindowManager.LayoutParams lp = act.getWindow().getAttributes();
        oldBrightness = lp.screenBrightness;
        lp.screenBrightness = 1f;
        act.getWindow().setAttributes(lp);
        // Pantalla completa hasta los bordes.
        try {
            oldCutout = Ui.enterEdgeToEdge(act);
            // The edge flag records whether stop() must undo edge-to-edge. If entering it failed,
            // the cutout mode is left unchanged.
            edge = true;
        } catch (RuntimeException e) {
            edge = false;
        }

        frame = new FrameLayout(act);
        // Las barras del sistema se ocultan cuando la vista ya está en la ventana.
        frame.post(this::hideBars);
        hint = new TextView(act);
        hint.setText("Toca la pantalla para cambiar de color.\nRevisa puntos, manchas, líneas o sombras.");
        hint.setTextSize(18f);
        hint.setGravity(Gravity.CENTER);
        frame.addView(hint, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        frame.setOnClickListener(v -> next());
        next();
        return frame;
    }

    private void next() {
        index++;
        if (index >= COLORS.length) {
            rep.fin("Se mostraron los 6 colores (rojo, verde, azul, blanco, negro y gris).", "", "6 colores mostrados", null);
            // Restores brightness and edge-to-edge right away. Clearing edge here keeps a later
            // stop() call from exiting edge-to-edge twice.
            stop();
            act.showDone("Se mostraron todos los colores.");
            return;
        }
        frame.setBackgroundColor(COLORS[index]);
        // Green (index 1) and white (index 3) are light, so the hint turns black. Black, red, blue
        // and gray keep white text.
        hint.setTextColor(index == 3 || index == 1 ? Color.BLACK : Color.WHITE);
        // The instructions are shown only over the first color.
        if (index > 0) hint.setText("");
        rep.live("Color " + (index + 1) + " de " + COLORS.length + ": " + NAMES[index]
                + ". Toca la pantalla del teléfono para el siguiente.", "", "", null);
    }

    /** Oculta status + nav en modo inmersivo. Tolerante a fallos de API. */
    private void hideBars() {
        try {
            // Any RuntimeException from either API path is caught in hideBars().
            hideBarsUnsafe();
        } catch (RuntimeException ignored) {
            // Si la API falla, la prueba sigue con las barras visibles.
        }
    }

    private void hideBarsUnsafe() {
        View v = act.getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController c = act.getWindow().getInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            // Antes de API 30: banderas de visibilidad del sistema.
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @Override
    void stop() {
        WindowManager.LayoutParams lp = act.getWindow().getAttributes();
        lp.screenBrightness = oldBrightness;
        act.getWindow().setAttributes(lp);
        if (edge) {
            edge = false;
            try {
                Ui.exitEdgeToEdge(act, oldCutout);
            } catch (RuntimeException ignored) {
            }
        }
    }
}
