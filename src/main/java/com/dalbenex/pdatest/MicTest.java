/*
 * Records a few seconds from two microphone sources in turn on a worker thread, reports their peak
 * levels, then plays both recordings back through the speaker. start builds the screen and, once
 * record permission is held, calls begin, which the repeat button also calls; begin starts run
 * only when no run is active. The volatile running flag is shared between the UI thread and the
 * worker: stop clears it, interrupts the worker and releases the playback track, and run clears it
 * when it finishes. Only the main microphone's peak decides the suggestion; the second source is
 * just reported.
 */
package com.dalbenex.pdatest;

import android.Manifest;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Micrófono principal (MIC) y micrófono 2 (CAMCORDER). Graba 4 s con cada uno y reproduce cada
 * grabación por el altavoz para que el cliente confirme que queda clara.
 *
 * Si aún no hay permiso de grabación, se pide antes de empezar.
 */
final class MicTest extends PdaTest {
    /**
     * Sample rate in Hz shared by recording and playback, so recordings play back at the speed
     * they were captured.
     */
    private static final int RATE = 16000;
    private static final int SECONDS = 4;

    /**
     * Written by stop on the UI thread and read by the worker between chunks, hence volatile.
     */
    private volatile boolean running;
    private Thread worker;
    private TextView status, big;
    private AudioTrack track;

    MicTest(TestActivity act, Reporter rep) { super(act, rep); }

    @Override
    View start() {
        LinearLayout col = Ui.column(act);

        col.addView(Ui.title(act, "Micrófono"));
        status = Ui.text(act, "", 17);
        big = Ui.big(act, "");
        col.addView(status);
        col.addView(big);

        Button again = Ui.button(act, "Repetir grabación");
        again.setOnClickListener(v -> begin());
        col.addView(again);
        col.addView(Ui.footer(act));

        // Permiso: auto-pedir solo si no lo hay.
        if (!act.askPermissionOnce(Manifest.permission.RECORD_AUDIO, 1)) {
            status.setText("Acepta el permiso del micrófono en el teléfono.");
            rep.live("Acepta en el teléfono el permiso del micrófono para empezar.", "", "", null);
            return col;
        }

        begin();
        return col;
    }

    private void begin() {
        // Keeps a repeat press during a run from starting a second worker.
        if (running) return;
        running = true;
        worker = new Thread(this::run, "pda-mic");
        worker.start();
    }

    /** Actualiza la UI desde el hilo de grabación. */
    private void ui(String statusText, String bigText) {
        // A null argument leaves that view unchanged, while an empty string clears it.
        act.runOnUi(() -> {
            if (statusText != null) status.setText(statusText);
            if (bigText != null) big.setText(bigText);
        });
    }

    private void run() {
        try {
            short[] m1 = record(MediaRecorder.AudioSource.MIC, "Micrófono principal (abajo): habla o sopla cerca");
            // A cleared flag means stop was called, so the rest of the run, including the report,
            // is skipped.
            if (!running) return;
            short[] m2 = record(MediaRecorder.AudioSource.CAMCORDER, "Micrófono 2 (cámara / arriba): habla cerca de la parte de arriba");
            if (!running) return;

            double p1 = peakDb(m1), p2 = peakDb(m2);
            // Thresholds on the main source: above -30 dBFS is ok, below -50 or no recording is
            // falla, and anything in between is reported as low with no suggestion. Example: a
            // peak of 3277 gives -20 dBFS (ok), and a peak of 100 gives about -50.3 dBFS (no
            // pickup).
            boolean ok1 = m1 != null && p1 > -30.0;
            boolean dead1 = m1 == null || p1 < -50.0;

            String det = String.format(Locale.US, "principal: pico %.0f dBFS%s; micrófono 2: %s",
                    p1, ok1 ? "" : (dead1 ? " (no capta)" : " (bajo)"),
                    m2 == null ? "no disponible" : String.format(Locale.US, "pico %.0f dBFS", p2));
            JSONObject data = new JSONObject();
            try {
                data.put("pico_principal_db", Math.round(p1));
                // A missing second recording is stored as JSON null rather than as a level.
                data.put("pico_mic2_db", m2 == null ? JSONObject.NULL : Math.round(p2));
            } catch (JSONException ignored) { }
            rep.fin("Grabación terminada. " + det + ". Ahora se reproduce por el altavoz: "
                            + "escucha que la voz se oiga clara.",
                    ok1 ? "ok" : (dead1 ? "falla" : ""), det, data);

            ui("Reproduciendo lo grabado por el altavoz…", "");
            play(m1);
            // Skipped if stop came during the first playback.
            if (running) play(m2);
            ui("Listo. Puedes repetir la grabación.", "");
        } finally {
            // Cleared on every exit, so the repeat button can start a new run.
            running = false;
        }
    }

    /** Graba {@link #SECONDS} s con la fuente dada. Devuelve el PCM o null si falla. */
    private short[] record(int source, String label) {
        int min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // Negative values are error codes for an unsupported configuration.
        if (min <= 0) return null;
        AudioRecord rec;
        try {
            rec = new AudioRecord(source, RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(min, RATE));
        } catch (RuntimeException e) {
            return null;
        }
        if (rec.getState() != AudioRecord.STATE_INITIALIZED) { rec.release(); return null; }

        // 64000 samples for four seconds, filled by reads of 1600 samples (100 ms).
        short[] all = new short[RATE * SECONDS];
        short[] buf = new short[RATE / 10];
        int pos = 0;
        long lastReport = 0;
        try {
            rec.startRecording();
            while (running && pos < all.length) {
                // Never asks for more than the space left, so the copy stays inside all.
                int n = rec.read(buf, 0, Math.min(buf.length, all.length - pos));
                // A zero or error count ends the loop early; the unfilled tail stays zero and all
                // is still returned.
                if (n <= 0) break;
                System.arraycopy(buf, 0, all, pos, n);
                pos += n;
                // Level of this chunk only, for the live display.
                double db = peakDb(buf, n);
                int left = SECONDS - pos / RATE;                              // segundos que quedan, 4→0
                ui(label + " · " + left + " s", String.format(Locale.US, "Nivel %.0f dB", db));
                long now = System.currentTimeMillis();
                // lastReport starts at 0, so the first chunk reports at once; after that the
                // report goes out about once a second, while the screen updates on every chunk.
                if (now - lastReport > 1000) {
                    lastReport = now;
                    rep.live(label + ". Nivel actual: " + Math.round(db) + " dBFS.", "", "", null);
                }
            }
        } catch (RuntimeException e) {
            // Returning null still runs the finally block, so the recorder is stopped and released
            // on every path.
            return null;
        } finally {
            try { rec.stop(); } catch (RuntimeException ignored) { }
            rec.release();
        }
        return all;
    }

    /** Reproduce el PCM por el altavoz y espera a que termine. Bloquea ~SECONDS+0.3 s; el hilo
     *  de grabación es el que llama, así que no bloquea la interfaz. Se puede interrumpir con stop(). */
    private void play(short[] pcm) {
        if (pcm == null) return;
        try {
            // Static mode needs the whole recording written into a buffer of two bytes per sample
            // before play.
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(RATE)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(pcm.length * 2)
                    .build();
            track.write(pcm, 0, pcm.length);
            track.play();
            // Espera a que se reproduzca (4 s + margen).
            Thread.sleep(SECONDS * 1000L + 300L);
        } catch (InterruptedException e) {
            // Se restaura el estado de interrupción del hilo.
            Thread.currentThread().interrupt();
        } catch (RuntimeException ignored) { } finally {
            // Release also runs after an interrupt or error; releaseTrack is synchronized because
            // stop can call it from the UI thread at the same time.
            releaseTrack();
        }
    }

    private synchronized void releaseTrack() {
        if (track != null) {
            try { track.stop(); } catch (RuntimeException ignored) { }
            track.release();
            track = null;
        }
    }

    /** PCM 16 → nivel pico en dBFS. */
    static double peakDb(short[] pcm) { return pcm == null ? -120 : peakDb(pcm, pcm.length); }

    static double peakDb(short[] pcm, int n) {
        // Starting at 1 keeps log10 away from zero: pure silence reads about -90.3 dBFS, and null
        // input uses -120 to sit below that.
        int peak = 1;
        // Samples widen to int before abs, so -32768 becomes 32768 and gives 0 dBFS.
        for (int i = 0; i < n; i++) peak = Math.max(peak, Math.abs(pcm[i]));
        return 20.0 * Math.log10(peak / 32768.0);
    }

    @Override
    void stop() {
        // The flag is cleared before the interrupt so the worker, once woken, sees it and skips
        // the rest.
        running = false;
        if (worker != null) worker.interrupt();
        releaseTrack();   // corta la reproducción si está sonando
    }
}
