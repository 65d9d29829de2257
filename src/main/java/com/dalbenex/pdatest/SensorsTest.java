/*
 * Tracks five motion and environment sensors and decides, for each one, whether its readings
 * really moved across a meaningful span rather than just arriving. start() looks up each sensor,
 * adds one text row per entry and registers this object as the listener. onSensorChanged widens
 * each entry's per-axis min and max and keeps its latest value. A main-thread tick repaints the
 * rows through refresh() and sends a live summary through report(false) every second. stop()
 * cancels the tick, unregisters the listener and sends the final summary.
 */
package com.dalbenex.pdatest;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** Acelerómetro, giroscopio, proximidad, luz y brújula con rangos mínimos (un toque no basta). */
final class SensorsTest extends PdaTest implements SensorEventListener {

    /**
     * One sensor under test: type, labels and threshold are fixed, while the sensor, the row and
     * the readings are filled in later by start() and onSensorChanged.
     */
    private static final class Item {
        final int type;
        final String name;
        final String hint;
        final float threshold;     // rango mínimo (unidad del sensor) para contar "responde"
        Sensor sensor;
        /**
         * Extremes start inverted so the first reading sets both min and max for an axis; an axis
         * that never gets a reading keeps max below min.
         */
        final float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        final float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        /**
         * Latest reading: the raw value for light and proximity, otherwise the vector length of
         * the first three values.
         */
        float last;
        boolean seen;
        TextView view;

        Item(int type, String name, String hint, float threshold) {
            this.type = type;
            this.name = name;
            this.hint = hint;
            this.threshold = threshold;
        }

        boolean present() {
            return sensor != null;
        }

        /**
         * Axes whose max is still below their min are skipped, so untouched axes add nothing to
         * the spread. Example: x readings from -0.3 to 9.5 give 9.8, which clears the
         * accelerometer threshold of 4.
         */
        float range() {
            float r = 0;
            for (int i = 0; i < 3; i++) {
                if (max[i] >= min[i]) {
                    r = Math.max(r, max[i] - min[i]);
                }
            }
            return r;
        }

        /**
         * Proximity has a threshold of 0, so any change in its single value counts as responding;
         * every other sensor needs its spread to reach its own threshold.
         */
        boolean responds() {
            return type == Sensor.TYPE_PROXIMITY ? range() > 0 : range() >= threshold;
        }
    }

    private final List<Item> items = new ArrayList<>();
    private SensorManager sm;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean registered;
    /**
     * Reposts itself each second until stop() removes it, so the rows and the live report stay
     * current while the test runs.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            refresh();
            report(false);
            handler.postDelayed(this, 1000);
        }
    };

    SensorsTest(TestActivity act, Reporter rep) {
        super(act, rep);
        items.add(new Item(Sensor.TYPE_ACCELEROMETER, "Acelerómetro", "gira el teléfono de vertical a horizontal", 4f));
        items.add(new Item(Sensor.TYPE_GYROSCOPE, "Giroscopio", "gíralo", 0.8f));
        items.add(new Item(Sensor.TYPE_PROXIMITY, "Proximidad", "tapa la parte de arriba con la mano", 0f));
        items.add(new Item(Sensor.TYPE_LIGHT, "Luz", "acércalo a una luz y luego tápalo", 15f));
        items.add(new Item(Sensor.TYPE_MAGNETIC_FIELD, "Brújula (magnético)", "gíralo despacio sobre la mesa", 10f));
    }

    @Override
    View start() {
        sm = (SensorManager) act.getSystemService(Context.SENSOR_SERVICE);
        LinearLayout col = Ui.column(act);
        col.addView(Ui.title(act, "Sensores"));
        col.addView(Ui.text(act,
                "Mueve y gira el teléfono, tapa la parte de arriba con la mano y acércalo a una luz. "
                        + "Cada sensor se marca cuando responde.", 16));
        for (Item it : items) {
            // With no sensor service, every entry is left without a sensor and shows as absent.
            it.sensor = sm == null ? null : sm.getDefaultSensor(it.type);
            it.view = Ui.text(act, "", 18);
            col.addView(it.view);
        }
        col.addView(Ui.footer(act));
        if (sm != null) {
            for (Item it : items) {
                if (it.present()) {
                    // Registered without a Handler, so readings arrive on the main thread, the
                    // same thread as tick, and the arrays are not touched concurrently.
                    sm.registerListener(this, it.sensor, SensorManager.SENSOR_DELAY_UI);
                }
            }
            // Set even when no sensor was found, so stop() still unregisters and sends the final
            // report.
            registered = true;
        }
        refresh();
        handler.postDelayed(tick, 1000);
        return col;
    }

    @Override
    public void onSensorChanged(SensorEvent e) {
        for (Item it : items) {
            // An event only feeds the entry whose type matches; absent entries are skipped.
            if (it.sensor == null || e.sensor.getType() != it.type) {
                continue;
            }
            int axes = (it.type == Sensor.TYPE_PROXIMITY || it.type == Sensor.TYPE_LIGHT)
                    ? 1 : Math.min(3, e.values.length);
            for (int i = 0; i < axes; i++) {
                it.min[i] = Math.min(it.min[i], e.values[i]);
                it.max[i] = Math.max(it.max[i], e.values[i]);
            }
            it.last = axes == 1 ? e.values[0]
                    : (float) Math.sqrt(e.values[0] * e.values[0] + e.values[1] * e.values[1]
                    + e.values[2] * e.values[2]);
            it.seen = true;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void refresh() {
        for (Item it : items) {
            String state;
            if (!it.present()) {
                state = "no está en este equipo";
            } else if (it.responds()) {
                state = "RESPONDE ✓";
            } else if (!it.seen) {
                state = "sin lecturas aún… " + it.hint;
            } else {
                state = it.hint;   // está vivo pero el rango es chico
            }
            // The number appears only after a first reading, with one decimal in US format so the
            // separator is a dot.
            String value = it.present() && it.seen
                    ? String.format(Locale.US, " (%.1f)", it.last) : "";
            it.view.setText(it.name + ": " + state + value);
        }
    }

    /**
     * The live and the final report use the same content: a JSON map from sensor name to status,
     * plus three comma-joined lists. Example: four sensors present and three responding give "3 de
     * 4 sensores responden." with an empty suggestion.
     */
    private void report(boolean fin) {
        StringBuilder ok = new StringBuilder();
        StringBuilder pending = new StringBuilder();   // presente pero sin respuesta
        StringBuilder absent = new StringBuilder();
        JSONObject d = new JSONObject();
        int present = 0;
        int responding = 0;
        for (Item it : items) {
            String st = !it.present() ? "ausente" : it.responds() ? "responde" : "sin respuesta";
            try {
                d.put(it.name, st);
            } catch (JSONException ignored) {
            }
            if (!it.present()) {
                append(absent, it.name.toLowerCase(Locale.ROOT));
            } else if (it.responds()) {
                present++;
                responding++;
                append(ok, it.name.toLowerCase(Locale.ROOT));
            } else {
                present++;
                append(pending, it.name.toLowerCase(Locale.ROOT));
            }
        }
        // The pending and absent parts are added only when non-empty; with nothing responding, the
        // first list reads "ninguno".
        String det = "responden: " + (ok.length() > 0 ? ok : "ninguno")
                + (pending.length() > 0 ? "; sin respuesta: " + pending : "")
                + (absent.length() > 0 ? "; no tiene: " + absent : "");
        // Solo sugerimos OK si todo lo presente respondió.
        String sug = present > 0 && responding == present ? "ok" : "";
        String texto = responding + " de " + present + " sensores responden. " + det + ".";
        if (fin) {
            rep.fin(texto, sug, det, d);
        } else {
            rep.live(texto, sug, det, d);
        }
    }

    private static void append(StringBuilder sb, String s) {
        if (sb.length() > 0) {
            sb.append(", ");
        }
        sb.append(s);
    }

    @Override
    void stop() {
        // The tick is removed first so that no live report can follow the final one.
        handler.removeCallbacks(tick);
        if (sm != null && registered) {
            sm.unregisterListener(this);
            // Clearing the flag makes a second stop() skip both the unregister and the final
            // report.
            registered = false;
            report(true);
        }
    }
}
