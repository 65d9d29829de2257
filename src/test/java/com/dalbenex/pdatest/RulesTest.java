/*
 * Tests the rules the jobs apply, reached through the running app with JobsTest's helpers and the
 * same two shadows: how lenses are deduplicated, typed and ordered, how the lens extra is parsed,
 * the microphone's peak thresholds, the range each sensor must cover, and the fingerprint errors
 * that keep or end a test. MicTest.peakDb and Reporter are also called directly.
 */
package com.dalbenex.pdatest;

import static com.dalbenex.pdatest.JobsTest.app;
import static com.dalbenex.pdatest.JobsTest.camera;
import static com.dalbenex.pdatest.JobsTest.idleFor;
import static com.dalbenex.pdatest.JobsTest.intent;
import static com.dalbenex.pdatest.JobsTest.last;
import static com.dalbenex.pdatest.JobsTest.micFinal;
import static com.dalbenex.pdatest.JobsTest.records;
import static com.dalbenex.pdatest.JobsTest.showSurface;
import static com.dalbenex.pdatest.JobsTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.fingerprint.FingerprintManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The rules the jobs rest on, each reached through the job as the app runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {JobsTest.HidingCameraManager.class, JobsTest.PcmAudioTrack.class})
public class RulesTest {

    private static final int BACK = CameraCharacteristics.LENS_FACING_BACK;

    @Test
    public void lensesAreDedupedTypedAndOrdered() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        // 12 MP and 4.71 mm make the key; the other lenses are typed by their focal ratio to this
        // one.
        camera("0", true, BACK, 4000, 3000, 4.71f);   // principal, key 120_47
        // 5.0 / 4.71 ≈ 1.06, inside the band, so it is a secondary lens.
        camera("1", true, BACK, 4000, 3000, 5.0f);    // within 0.8x..1.4x: secundaria
        camera("2", true, BACK, 1600, 1200, 2.0f);    // low resolution wins over the short focal: macro
        camera("3", true, BACK, 4010, 3000, 4.74f);   // same key as "0": dropped
        camera("4", true, BACK, 0, 0, 3.0f);          // no pixel array size: dropped
        // 6.7 / 4.71 ≈ 1.42, just above 1.4.
        camera("5", true, BACK, 4000, 3000, 6.7f);    // above 1.4x: teleobjetivo
        JSONObject d = showSurface(start("test", "camera_rear", "session", "k1").get(), "k1");
        JSONArray lenses = d.getJSONArray("lentes");
        StringBuilder tipos = new StringBuilder();
        for (int i = 0; i < lenses.length(); i++) {
            tipos.append(lenses.getJSONObject(i).getString("tipo")).append(' ')
                    .append(lenses.getJSONObject(i).getDouble("focal")).append(';');
        }
        // Focal lengths are reported to one decimal (4.71 shows as 4.7), and the secondary lens
        // comes last.
        assertEquals("principal 4.7;teleobjetivo 6.7;macro o profundidad 2.0;secundaria 5.0;", tipos.toString());
    }

    @Test
    public void lensExtraIsOneBasedWithFallbackToFirst() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        camera("0", true, BACK, 4000, 3000, 4.7f);
        camera("1", true, BACK, 4000, 3000, 2.2f);
        camera("2", true, BACK, 4000, 3000, 9f);
        // The value is trimmed, so " 3 " picks the third lens.
        ActivityController<TestActivity> c = start("test", "camera_rear", "session", "l1", "lens", " 3 ");
        assertEquals(3, showSurface(c.get(), "l1").getJSONObject("lente").getInt("n"));
        for (String lens : new String[]{"0", "x", "9"}) {
            c.newIntent(intent("test", "camera_rear", "session", "l1", "lens", lens));
            // Zero, a non-number and a lens past the end (only 3 exist) all fall back to lens 1.
            assertEquals(lens, 1, showSurface(c.get(), "l1").getJSONObject("lente").getInt("n"));
        }
    }

    @Test
    public void micPeakDecidesVerdict() throws Exception {
        // |Short.MIN_VALUE| is 32768, full scale, so 0 dB; silence reports -90.3, that is
        // 20·log10(1/32768), rather than minus infinity.
        assertEquals(0.0, MicTest.peakDb(new short[]{0, Short.MIN_VALUE}), 1e-9);
        assertEquals(-90.3, MicTest.peakDb(new short[8]), 0.05);
        // The length argument limits the scan to the first two samples, so 30000 is ignored; null
        // gives -120.
        assertEquals(-90.3, MicTest.peakDb(new short[]{0, 0, 30000}, 2), 0.05);
        assertEquals(-120.0, MicTest.peakDb(null), 0);

        JSONObject low = micFinal("q1", 1000);   // -30.3 dBFS: not ok, not dead
        // -30 dBFS is neither good enough for "ok" nor silent enough for "falla", so the verdict
        // is empty.
        assertEquals("", low.getString("sug"));
        assertTrue(low.getString("det").startsWith("principal: pico -30 dBFS (bajo)"));
        JSONObject dead = micFinal("q2", 0);
        assertEquals("falla", dead.getString("sug"));
        assertTrue(dead.getString("det").startsWith("principal: pico -90 dBFS (no capta)"));
    }

    @Test
    public void sensorsNeedTheirRange() throws Exception {
        ShadowSensorManager sm = shadowOf(app().getSystemService(SensorManager.class));
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor prox = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        sm.addSensor(accel);
        sm.addSensor(prox);
        sm.addSensor(light);
        start("test", "sensors", "session", "r1");
        // Rows give the accelerometer, proximity and light readings, in that order.
        float[][] first = {{0, 0, 0}, {5}, {0}};
        float[][] small = {{0, 3.9f, 0}, {5}, {14.9f}};
        float[][] enough = {{0, 4f, 0}, {0}, {15f}};
        Sensor[] sensors = {accel, prox, light};
        // After first and small, the accelerometer has spread 3.9, proximity stayed at 5 and light
        // reached 14.9, each short of its range.
        for (float[][] values : new float[][][]{first, small}) {
            for (int i = 0; i < 3; i++) sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors[i], values[i]).build());
        }
        idleFor(1000);
        assertEquals("responden: ninguno; sin respuesta: acelerómetro, proximidad, luz; "
                + "no tiene: giroscopio, brújula (magnético)", last("r1").getString("det"));
        // The last step is small (3.9 to 4, 14.9 to 15), but the spread since the first reading
        // now reaches 4 for the accelerometer and 15 for light, and proximity has changed from 5
        // to 0.
        for (int i = 0; i < 3; i++) sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors[i], enough[i]).build());
        idleFor(1000);
        assertEquals("responden: acelerómetro, proximidad, luz; no tiene: giroscopio, brújula (magnético)",
                last("r1").getString("det"));
        assertEquals("ok", last("r1").getString("sug"));
    }

    @Test
    public void fingerprintErrorsAfterAFailedMatch() throws Exception {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fm = Shadow.extract(app().getSystemService(FingerprintManager.class));
        fm.setIsHardwareDetected(true);
        fm.setDefaultFingerprints(1);
        start("test", "fingerprint", "session", "g1");
        fm.authenticationFails();
        // A cancel after a failed match does not end the test.
        JobsTest.pendingFingerprint().onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_CANCELED, null);
        assertEquals("live", last("g1").getString("k"));
        JobsTest.pendingFingerprint().onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "bloqueado");
        JSONObject lockout = last("g1");
        // A lockout after a failed match still counts as a working reader, so the verdict stays
        // "ok".
        assertEquals("Lector de huella: bloqueado (bloqueado por intentos; espera 30 s)", lockout.getString("texto"));
        assertEquals("ok", lockout.getString("sug"));
    }

    @Test
    public void reporterCleansSessionAndFillsFields() throws Exception {
        // "ab-1 2" and "ab12" both become the session "ab12", so these two records share it; a
        // null session goes to "sin_sesion".
        new Reporter(app(), "ab-1 2", "torch").notApplicable("Sin linterna", null);
        new Reporter(app(), "ab12", "torch").live(null, "ok", "det", new JSONObject().put("x", 1));
        new Reporter(app(), null, "colors").error("falló");
        List<JSONObject> recs = records("ab12");
        assertEquals(2, recs.size());
        JSONObject na = recs.get(0);
        // Not applicable is a final record with empty "sug" and "det" and no "d".
        assertEquals("ab12 torch final Sin linterna  ", na.getString("s") + " " + na.getString("t") + " "
                + na.getString("k") + " " + na.getString("texto") + " " + na.getString("sug") + " " + na.getString("det"));
        assertTrue(na.getBoolean("na"));
        assertFalse(na.has("d"));
        assertTrue(na.getLong("ts") > 0);
        JSONObject live = recs.get(1);
        // A null text is stored as an empty string.
        assertEquals("", live.getString("texto"));
        assertFalse(live.has("na"));
        assertEquals(1, live.getJSONObject("d").getInt("x"));
        assertEquals("error", last("sin_sesion").getString("k"));
        // An unknown session reads as an empty list, not an error.
        assertTrue(records("nadie").isEmpty());
    }
}
