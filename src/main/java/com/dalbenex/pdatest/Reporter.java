package com.dalbenex.pdatest;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registra cada resultado de prueba por tres vías a la vez:
 *   1) el {@link ResultsProvider} local.
 *   2) logcat con la etiqueta {@code PDATEST}.
 *   3) una copia JSONL en el almacenamiento externo de la app.
 *
 * Formato de cada línea: {@code {s, t, k, texto, sug, det, na, d, ts}}.
 *  - k: "live" (progreso), "final" (resultado), "error".
 *  - sug: "ok" | "falla" | "" (sugerencia para la conclusión).
 *  - na: true si la prueba no aplica al equipo.
 */
final class Reporter {
    static final String TAG = "PDATEST";

    private final Context ctx;
    private final String session;
    private final String test;

    Reporter(Context ctx, String session, String test) {
        this.ctx = ctx.getApplicationContext();
        // Only letters and digits are kept because the session becomes part of the file name, so
        // "ab-12" becomes "ab12". A null session becomes "sin_sesion".
        this.session = session == null ? "sin_sesion" : session.replaceAll("[^A-Za-z0-9]", "");
        this.test = test;
    }

    void live(String texto, String sugerencia, String detalle, JSONObject data) {
        send("live", texto, sugerencia, detalle, false, data);
    }

    void fin(String texto, String sugerencia, String detalle, JSONObject data) {
        send("final", texto, sugerencia, detalle, false, data);
    }

    void notApplicable(String texto, String detalle) {
        send("final", texto, "", detalle, true, null);
    }

    void error(String texto) {
        send("error", texto, "", "", false, null);
    }

    /**
     * Synchronized because tests also report from worker threads. This keeps file appends from
     * interleaving.
     */
    synchronized void send(String kind, String texto, String sugerencia, String detalle,
                           boolean na, JSONObject data) {
        JSONObject o = new JSONObject();
        try {
            o.put("s", session);
            o.put("t", test);
            o.put("k", kind);
            o.put("texto", texto == null ? "" : texto);
            o.put("sug", sugerencia == null ? "" : sugerencia);
            o.put("det", detalle == null ? "" : detalle);
            // "na" is written only when true.
            if (na) o.put("na", true);
            if (data != null) o.put("d", data);
            o.put("ts", System.currentTimeMillis());
        } catch (JSONException e) {
            // A record that fails to build is dropped from all three outputs.
            return;
        }
        String json = o.toString();

        ResultsProvider.add(session, json);     // vía 1: ResultsProvider

        Log.i(TAG, json);                       // vía 2: logcat

        // vía 3: copia persistente en el almacenamiento externo de la app.
        File dir = ctx.getExternalFilesDir(null);
        // Without external storage, the record still reaches the provider and logcat.
        if (dir == null) return;
        // Opened in append mode: one file per session, one line per record.
        try (FileOutputStream fos = new FileOutputStream(new File(dir, "pdatest_" + session + ".jsonl"), true)) {
            fos.write((json + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) { }
    }
}
