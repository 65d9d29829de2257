/*
 * Shows six full-screen solid backgrounds one at a time at maximum window brightness, trying to
 * draw edge to edge with the system bars hidden, so the user can look for lingering shadows.
 * start() saves the current brightness and the value returned by Ui.enterEdgeToEdge, builds a
 * tappable frame and calls next() to show the first background. Each tap calls next() again. After
 * the last background, next() reports the end, calls stop() to restore brightness and the
 * edge-to-edge state, and shows the done screen.
 */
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
 * Burn-in de la pantalla: se recorren fondos a pantalla completa (hasta los bordes,
 * sin barras de sistema) y a brillo máximo, buscando sombras que no se van.
 * Tocar la pantalla cambia al siguiente fondo; al terminar se reporta la secuencia.
 */
final class BurnInTest extends PdaTest {

    /**
     * COLORS and NAMES are parallel arrays read with the same index, so they must keep the same
     * length and order; the final message in next() hard-codes all six names.
     */
    private static final int[] COLORS = {
            Color.rgb(128, 128, 128),  // gris 50%
            Color.rgb(192, 192, 192),  // gris 75%
            Color.RED,
            Color.GREEN,
            Color.BLUE,
            Color.WHITE
    };
    private static final String[] NAMES = {
            "gris 50 %", "gris 75 %", "rojo", "verde", "azul", "blanco"
    };

    /**
     * Starts at -1 so the first next() call, made from start(), moves to entry 0 (grey 50 %).
     */
    private int index = -1;
    /**
     * Restored in stop(); a negative screenBrightness means the window follows the user's
     * brightness setting.
     */
    private float oldBrightness = -1f;
    /**
     * True only after enterEdgeToEdge succeeded, so stop() undoes only what was actually applied.
     */
    private boolean edge;
    private int oldCutout;
    private FrameLayout frame;
    private TextView hint;

    BurnInTest(TestActivity act, Reporter rep) { super(act, rep); }

    @Override
    View start() {
        WindowManager.LayoutParams lp = act.getWindow().getAttributes();
        oldBrightness = lp.screenBrightness;
        // 1f is the top of the 0..1 window brightness range and overrides the system setting for
        // this window only.
        lp.screenBrightness = 1f;
        act.getWindow().setAttributes(lp);
        try {
            // If this throws, edge stays false and the test carries on in the normal layout.
            oldCutout = Ui.enterEdgeToEdge(act);
            edge = true;
        } catch (RuntimeException e) {
            edge = false;
        }

        frame = new FrameLayout(act);
        // Posting defers hideBars until the frame has been attached to the window, after start()
        // has returned it.
        frame.post(this::hideBars);

        hint = new TextView(act);
        hint.setText("Busca sombras que no se van:\nteclado, barra de estado o botones.\n\nToca para cambiar de fondo.");
        hint.setTextSize(18f);
        hint.setGravity(Gravity.CENTER);
        frame.addView(hint, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // The hint fills the frame but is not clickable, so a tap anywhere on the screen reaches
        // this listener.
        frame.setOnClickListener(v -> next());

        next();
        return frame;
    }

    private void next() {
        index++;
        // Example: the seventh call raises index to 6, which equals COLORS.length, so the end is
        // reported and stop() runs here instead of showing another background.
        if (index >= COLORS.length) {
            rep.fin("Se mostraron los 6 fondos (gris 50 %, gris 75 %, rojo, verde, azul y blanco).",
                    "", "6 fondos mostrados", null);
            stop();
            act.showDone("Se mostraron todos los fondos.");
            return;
        }
        frame.setBackgroundColor(COLORS[index]);
        // Light backgrounds (grey 75 % at 1, green at 3, white at 5) get black text; the others
        // get white.
        hint.setTextColor(index == 1 || index == 3 || index == 5 ? Color.BLACK : Color.WHITE);
        // The instructions appear only over the first background and are cleared afterwards so
        // they do not hide the panel.
        if (index > 0) hint.setText("");
        rep.live("Fondo " + (index + 1) + " de " + COLORS.length + ": " + NAMES[index]
                + ". Toca la pantalla del teléfono para el siguiente.", "", "", null);
    }

    /** Oculta las barras del sistema en modo inmersivo; tolerante a fallos de API. */
    private void hideBars() {
        try {
            View v = act.getWindow().getDecorView();
            // API 30 and later use WindowInsetsController; older versions fall back to the system
            // UI visibility flags.
            if (Build.VERSION.SDK_INT >= 30) {
                WindowInsetsController c = act.getWindow().getInsetsController();
                if (c != null) {
                    c.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                    c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            } else {
                v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        } catch (RuntimeException e) {
            // Si la API falla, la prueba sigue con las barras visibles.
        }
    }

    @Override
    void stop() {
        WindowManager.LayoutParams lp = act.getWindow().getAttributes();
        lp.screenBrightness = oldBrightness;
        act.getWindow().setAttributes(lp);
        // Clearing edge first means a second stop() call leaves the layout alone.
        if (edge) {
            edge = false;
            try {
                Ui.exitEdgeToEdge(act, oldCutout);
            } catch (RuntimeException ignored) {
            }
        }
    }
}
