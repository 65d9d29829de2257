/*
 * Builds the app's screens in code from shared colours, a dp conversion and factory methods. The
 * factories make a padded vertical column, a title, body text, a large value, a full-width button
 * and a footer, each a fresh view for the caller to add. enterEdgeToEdge and exitEdgeToEdge work
 * as a pair: the first returns the window's previous cutout mode, which the second needs to
 * restore it.
 */
package com.dalbenex.pdatest;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Construcción de vistas a código. */
final class Ui {

    static final int BG = Color.parseColor("#F2F5F9");
    static final int TEXT = Color.parseColor("#17263C");
    static final int MUTED = Color.parseColor("#64748B");
    static final int BLUE = Color.parseColor("#075DB8");

    private Ui() {
    }

    /**
     * Contenido detrás de la cámara frontal (punch-hole/notch). Devuelve el modo
     * previo para restaurarlo con {@link #exitEdgeToEdge}. No-op antes de Android 9.
     */
    static int enterEdgeToEdge(Activity a) {
        if (Build.VERSION.SDK_INT < 28) {
            return 0;
        }
        WindowManager.LayoutParams lp = a.getWindow().getAttributes();
        int old = lp.layoutInDisplayCutoutMode;
        // From API 30, content may extend under cutouts on every edge; on API 28 and 29, the
        // short-edges mode is used.
        lp.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= 30
                ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        a.getWindow().setAttributes(lp);
        if (Build.VERSION.SDK_INT >= 30) {
            // On API 30 and later, the window also stops insetting content for the system bars;
            // exitEdgeToEdge turns that back on.
            a.getWindow().setDecorFitsSystemWindows(false);
        }
        return old;
    }

    /** Restaura {@link #enterEdgeToEdge}. No-op antes de Android 9. */
    static void exitEdgeToEdge(Activity a, int old) {
        // Below API 28 enterEdgeToEdge changed nothing, so the saved mode is ignored here.
        if (Build.VERSION.SDK_INT < 28) {
            return;
        }
        WindowManager.LayoutParams lp = a.getWindow().getAttributes();
        lp.layoutInDisplayCutoutMode = old;
        a.getWindow().setAttributes(lp);
        if (Build.VERSION.SDK_INT >= 30) {
            a.getWindow().setDecorFitsSystemWindows(true);
        }
    }

    static int dp(Context c, int v) {
        // Rounds to the nearest pixel; at density 2.75, 24 dp becomes 66 px.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    static LinearLayout column(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setBackgroundColor(BG);
        int p = dp(c, 24);
        // Top padding is twice the others: 48 dp on top and 24 dp on the sides and bottom.
        l.setPadding(p, p * 2, p, p);
        return l;
    }

    static TextView title(Context c, String text) {
        TextView t = new TextView(c);
        t.setText(text);
        // setTextSize with a single argument takes scaled pixels, so every size in this class
        // follows the user's font scale.
        t.setTextSize(26);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setTextColor(TEXT);
        t.setPadding(0, 0, 0, dp(c, 10));
        return t;
    }

    static TextView text(Context c, String text, int sizeSp) {
        TextView t = new TextView(c);
        t.setText(text);
        t.setTextSize(sizeSp);
        t.setTextColor(MUTED);
        t.setPadding(0, dp(c, 4), 0, dp(c, 4));
        return t;
    }

    static TextView big(Context c, String text) {
        TextView t = new TextView(c);
        t.setText(text);
        t.setTextSize(34);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setTextColor(BLUE);
        t.setGravity(Gravity.START);
        t.setPadding(0, dp(c, 18), 0, dp(c, 8));
        return t;
    }

    static Button button(Context c, String text) {
        Button b = new Button(c);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextColor(Color.WHITE);
        b.setTextSize(17);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(BLUE);
        bg.setCornerRadius(dp(c, 10));
        b.setBackground(bg);
        // Full width and a fixed 56 dp height, with 16 dp of margin above to separate the button
        // from the text.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(c, 56));
        lp.topMargin = dp(c, 16);
        b.setLayoutParams(lp);
        return b;
    }

    static TextView footer(Context c) {
        TextView t = text(c,
                "Taller Ejemplo · PDA Test. Se desinstala sola al terminar las pruebas.", 12);
        // Replaces the 4 dp padding set by text() with 28 dp on top and none below.
        t.setPadding(0, dp(c, 28), 0, 0);
        return t;
    }
}
