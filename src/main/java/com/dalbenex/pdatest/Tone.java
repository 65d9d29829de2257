package com.dalbenex.pdatest;

/** Tonos generados en código. */
final class Tone {

    private Tone() {
    }

    /**
     * PCM 16-bit mono alternando dos frecuencias, 0,5 s por frecuencia.
     */
    static short[] beeps(int sampleRate, double seconds, int freq1, int freq2) {
        // Sample count is truncated, e.g. 8000 Hz × 1.5 s gives 12000 samples.
        int n = (int) (sampleRate * seconds);
        short[] pcm = new short[n];
        for (int i = 0; i < n; i++) {
            double t = i / (double) sampleRate;
            // Even half-second slots play freq1 and odd ones freq2, e.g. t = 0.7 s falls in slot
            // 1.
            int freq = (int) (t / 0.5) % 2 == 0 ? freq1 : freq2;
            // Silencio breve al cambiar de tono para que suene como pips separados.
            double gate = (t % 0.5) > 0.42 ? 0 : 1;
            // Amplitude is 60% of full scale.
            pcm[i] = (short) (Short.MAX_VALUE * 0.6 * gate * Math.sin(2 * Math.PI * freq * t));
        }
        return pcm;
    }
}
