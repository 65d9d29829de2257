/*
 * Plays a beep through the earpiece used for calls, switching the audio system into call mode
 * first and putting it back afterward. start builds the screen and calls play at once, and the
 * repeat button calls play again. prepare records the mode, speakerphone state and voice-call
 * volume only on the first play. stop restores them and releases the track, so every change play
 * makes to shared AudioManager state lasts until stop. When API 31+ lists no earpiece among the
 * communication devices, the test is reported not applicable and no tone plays.
 */
package com.dalbenex.pdatest;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Tono telefónico por el auricular superior (parte de arriba del equipo), por donde se
 * escucha en una llamada. Se enruta con modo IN_COMMUNICATION + dispositivo de comunicación
 * TYPE_BUILTIN_EARPIECE (API 31+); si el equipo lo reporta, se reproduce un pitido de 4 s que
 * el cliente escucha acercando el oído. Si no lo reporta, se declara no aplicable (p. ej. tablet).
 */
final class EarpieceTest extends PdaTest {
    /**
     * Sample rate in Hz, used for both the generated tone and the track so the samples play at the
     * speed they were made for.
     */
    private static final int RATE = 16000;

    // estado de audio a restaurar al salir
    private AudioManager am;
    private int oldMode;
    private boolean oldSpeaker;
    /**
     * -1 means no volume has been captured yet; stop only restores the volume when this is 0 or
     * more.
     */
    private int oldVolume = -1;
    private boolean prepared;

    private AudioTrack track;

    EarpieceTest(TestActivity act, Reporter rep) { super(act, rep); }

    @Override
    View start() {
        LinearLayout col = Ui.column(act);

        col.addView(Ui.title(act, "Auricular"));
        col.addView(Ui.text(act,
                "Acerca el oído a la parte de arriba del teléfono (donde se escucha en una llamada). "
                        + "Debe oírse un pitido claro, sin ruido ni cortes.", 17));

        Button again = Ui.button(act, "Repetir tono");
        again.setOnClickListener(v -> play());
        col.addView(again);

        col.addView(Ui.footer(act));

        play();
        return col;
    }

    private void prepare() {
        // Capturing only once keeps the state from before the first play; a second capture on
        // Repeat would save the call mode and volume this test set itself.
        if (prepared) return;
        am = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
        oldMode = am.getMode();
        oldSpeaker = am.isSpeakerphoneOn();
        oldVolume = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        prepared = true;
    }

    private void play() {
        prepare();

        // re-seleccionar salida cada vez y reproducir
        releaseTrack();

        // Stays true below API 31, where there is no device list to check, and also when an
        // exception fires before the API 31 check, so the tone is still attempted.
        boolean hasEarpiece = true;
        try {
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            am.setSpeakerphoneOn(false);
            if (Build.VERSION.SDK_INT >= 31) {
                hasEarpiece = false;
                for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
                    if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                        // The earpiece only counts as present if the system accepts it as the
                        // communication device; the first earpiece found ends the search.
                        hasEarpiece = am.setCommunicationDevice(d);
                        break;
                    }
                }
            }
            // volumen cómodo de voz
            int max = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            // 80% of the maximum, rounded, but never below 1: a maximum of 5 sets 4, and a maximum
            // of 0 still sets 1.
            am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, Math.max(1, Math.round(max * 0.8f)), 0);
        } catch (RuntimeException e) {
            rep.error("No se pudo preparar el audio de llamada: " + e.getMessage());
        }

        // The call-mode setup stays in place here; stop still undoes it because prepared is
        // already true.
        if (!hasEarpiece) {
            rep.notApplicable("Este equipo no reporta auricular de llamadas (p. ej. tablet).",
                    "sin auricular");
            return;
        }

        short[] pcm = Tone.beeps(RATE, 4.0, 600, 1000);
        try {
            // Static mode holds the whole tone in one buffer, sized at two bytes per 16-bit
            // sample, so the write must come before play.
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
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

            rep.fin("Tono enviado al auricular (4 s). Acerca el oído: debe oírse claro. "
                    + "En el teléfono hay un botón para repetirlo.", "", "tono enviado al auricular", null);
        } catch (RuntimeException e) {
            rep.error("No se pudo reproducir por el auricular: " + e.getMessage());
        }
    }

    private void releaseTrack() {
        if (track != null) {
            // stop can throw on a track that never started; release and clearing the field still
            // run.
            try { track.stop(); } catch (RuntimeException ignored) {}
            track.release();
            track = null;
        }
    }

    @Override
    void stop() {
        releaseTrack();
        // restaurar audio (solo si llegamos a capturar el estado)
        if (!prepared) return;
        try {
            // Undo play in reverse order: drop the forced communication device first, then restore
            // speakerphone, mode and volume.
            if (Build.VERSION.SDK_INT >= 31) am.clearCommunicationDevice();
            am.setSpeakerphoneOn(oldSpeaker);
            am.setMode(oldMode);
            if (oldVolume >= 0) am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, oldVolume, 0);
        } catch (RuntimeException ignored) {}
        // Clearing the flag lets the next play capture fresh state.
        prepared = false;
    }
}
