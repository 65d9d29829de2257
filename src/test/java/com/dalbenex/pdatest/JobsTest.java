/*
 * Robolectric tests that launch TestActivity by intent with "test" and "session" extras, fake the
 * phone's hardware through Robolectric's shadows and two shadows declared here, then check what
 * the job reported and showed. The reports are read back through the results content provider:
 * records parses each row, and await polls it because some jobs report from worker threads. After
 * polling, await drains the main looper so that posted screen updates land. The remaining helpers
 * walk the view tree depth first to read text or click buttons, register fake cameras, and hand
 * the camera job its preview surface. Every test uses its own session names, so one test's records
 * never mix with another's.
 */
package com.dalbenex.pdatest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

/** One test per job, each started by intent as the PC does; the phone's hardware comes from Robolectric's shadows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {JobsTest.HidingCameraManager.class, JobsTest.PcmAudioTrack.class})
public class JobsTest {

    /** Robolectric's camera service, with cameras that getCameraIdList leaves out, as hidden ones are. */
    @Implements(CameraManager.class)
    public static class HidingCameraManager extends ShadowCameraManager {
        /**
         * Ids that camera() registers with listed set to false; addCamera still stores their
         * characteristics, so they can be looked up by id but are left out of the id list.
         */
        final Set<String> hidden = new HashSet<>();

        @Implementation
        @Override
        protected String[] getCameraIdList() throws CameraAccessException {
            // Keeps the parent list's order and only removes hidden ids, so with "0" listed and
            // "2" hidden the job sees ["0"] but can still open "2".
            return Arrays.stream(super.getCameraIdList()).filter(id -> !hidden.contains(id)).toArray(String[]::new);
        }
    }

    /** Robolectric's AudioTrack, which takes 16-bit PCM written as shorts as it takes bytes. */
    @Implements(AudioTrack.class)
    public static class PcmAudioTrack extends ShadowAudioTrack {
        @Implementation
        protected int native_write_short(short[] pcm, int off, int size, int format, boolean blocking) {
            // Each short takes two bytes, so a write of 64000 samples needs a 128000-byte buffer;
            // little-endian order matches how micFinal later reads the played bytes.
            ByteBuffer b = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN);
            // The short view writes into b's backing array, copying size samples starting at off.
            b.asShortBuffer().put(pcm, off, size);
            // The byte writer counts bytes, so its result is halved back into samples: 128000
            // bytes written reports 64000 shorts.
            return native_write_byte(b.array(), 0, size * 2, format, blocking) / 2;
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static Intent intent(String... extras) {
        Intent i = new Intent();
        // Extras come as key/value pairs: ("test", "torch", "session", "t1") gives two extras; an
        // odd count would read past the array's end and throw.
        for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        return i;
    }

    static ActivityController<TestActivity> start(String... extras) {
        // setup() drives the activity through create, start and resume, so each job starts just as
        // it would on a real launch.
        return Robolectric.buildActivity(TestActivity.class, intent(extras)).setup();
    }

    static View root(TestActivity a) {
        // The first child of the content frame is the view the activity set as its content.
        return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Every view of the screen, depth first. */
    static List<View> views(View v) {
        // The parent goes in before its children (pre-order), so screen's text follows the
        // layout's order and startsWith checks the first text shown.
        List<View> out = new ArrayList<>(Collections.singletonList(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** Every text the screen shows, buttons included. */
    static String screen(TestActivity a) {
        StringBuilder sb = new StringBuilder();
        // Buttons are TextViews, so their labels end up in this text too; each text ends with a
        // newline.
        for (View v : views(root(a))) if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        return sb.toString();
    }

    static void click(TestActivity a, String label) {
        for (View v : views(root(a))) {
            // Every TextView whose whole text equals the label gets clicked; a label that matches
            // nothing does nothing silently, so a later assertion is what catches a misspelled
            // label.
            if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) v.performClick();
        }
    }

    static List<JSONObject> records(String session) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        // The last path segment is the session; an unknown session yields an empty cursor and so
        // an empty list. Each call parses fresh objects from the provider's current rows.
        try (Cursor c = app().getContentResolver().query(
                Uri.parse("content://com.dalbenex.pdatest.results/" + session), null, null, null, null)) {
            while (c.moveToNext()) out.add(new JSONObject(c.getString(c.getColumnIndexOrThrow("json"))));
        }
        return out;
    }

    static JSONObject last(String session) throws Exception {
        List<JSONObject> r = records(session);
        // Throws when the session has no records yet, so it is called only after the job has
        // reported synchronously.
        return r.get(r.size() - 1);
    }

    /** Waits until the session holds n records (worker threads report too), then runs the main looper. */
    static List<JSONObject> await(String session, int n) throws Exception {
        // At most 500 polls of 20 ms, about 10 s, before giving up; the assertion below then fails
        // with the records found so far. The returned list may hold more than n records.
        for (int i = 0; i < 500 && records(session).size() < n; i++) Thread.sleep(20);
        // What the reporting thread posted to the screen before its record runs now.
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> r = records(session);
        assertTrue("records of " + session + ": " + r, r.size() >= n);
        return r;
    }

    static void idleFor(long ms) {
        // Advances the main looper's clock by ms and runs whatever falls due, which is how timed
        // blinks and periodic live reports are reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static ShadowCameraCharacteristics camera(String id, boolean listed, int facing, int w, int h,
                                              float focal, String... physical) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = Shadow.extract(c);
        s.set(CameraCharacteristics.LENS_FACING, facing);
        // A width of 0 leaves the pixel array size unset, which RulesTest uses for a lens the job
        // must drop.
        if (w > 0) s.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, new Size(w, h));
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{focal});
        // Physical ids turn the camera into a logical multi-camera: its capability is flagged and
        // the ids are stored NUL-separated, as the platform encodes them.
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, physical.length == 0 ? new int[0]
                : new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA});
        if (physical.length > 0) {
            s.set(CameraCharacteristics.LOGICAL_MULTI_CAMERA_PHYSICAL_IDS,
                    String.join("\0", physical).getBytes(StandardCharsets.UTF_8));
        }
        // Because of the @Config shadows, the camera service's shadow is a HidingCameraManager,
        // which is what gives access to hidden.
        HidingCameraManager m = Shadow.extract(app().getSystemService(CameraManager.class));
        m.addCamera(id, c);
        if (!listed) m.hidden.add(id);
        // Returned so that callers can set more keys, as phoneWithFlash does with the flash flag.
        return s;
    }

    /** The platform hands the camera test its preview surface; returns the lens report that follows. */
    static JSONObject showSurface(TestActivity a, String session) throws Exception {
        // The count is taken first so that the record at index before is the lens report this
        // surface triggers, and not an earlier one.
        int before = records(session).size();
        for (View v : views(root(a))) {
            if (v instanceof TextureView) {
                SurfaceTexture st = new SurfaceTexture(false);
                ((TextureView) v).setSurfaceTexture(st);
                ((TextureView) v).getSurfaceTextureListener().onSurfaceTextureAvailable(st, 1, 1);
            }
        }
        // The lens data sits under "d" in the record.
        return await(session, before + 1).get(before).getJSONObject("d");
    }

    @Test
    public void colorsReachProviderAndFile() throws Exception {
        // The session "s-1" is stored as "s1"; the reporter removes the dash, as the reporter test
        // in RulesTest shows with "ab-1 2" becoming "ab12".
        TestActivity a = start("test", "colors", "session", "s-1").get();
        assertEquals(1f, a.getWindow().getAttributes().screenBrightness, 0f);
        for (int n = 0; n < 6; n++) root(a).performClick();
        List<JSONObject> recs = records("s1");
        // Six taps give six live records, one per colour, and the sixth tap also ends the test,
        // giving 7 in all.
        assertEquals(7, recs.size());
        for (int n = 0; n < 6; n++) assertEquals("live", recs.get(n).getString("k"));
        assertTrue(recs.get(5).getString("texto").startsWith("Color 6 de 6: gris"));
        assertEquals("final", recs.get(6).getString("k"));
        // The same records are also appended, one JSON object per line and in the same order, to
        // pdatest_<session>.jsonl in the app's external files directory.
        List<String> lines = Files.readAllLines(new File(a.getExternalFilesDir(null), "pdatest_s1.jsonl").toPath());
        assertEquals(7, lines.size());
        for (int n = 0; n < 7; n++) assertEquals(recs.get(n).toString(), new JSONObject(lines.get(n)).toString());
        assertTrue(screen(a).startsWith("Prueba terminada"));
        assertEquals(-1f, a.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void burnInShowsSixBackgrounds() throws Exception {
        TestActivity a = start("test", "burn_in", "session", "b1").get();
        for (int n = 0; n < 6; n++) root(a).performClick();
        List<JSONObject> recs = records("b1");
        assertEquals(7, recs.size());
        assertTrue(recs.get(5).getString("texto").startsWith("Fondo 6 de 6: blanco"));
        assertEquals("6 fondos mostrados", recs.get(6).getString("det"));
        assertTrue(screen(a).contains("Se mostraron todos los fondos."));
    }

    @Test
    public void cameraFindsTypesAndCyclesLenses() throws Exception {
        // Cameras "0", "2" and "3" share one size; "3" also shares the logical camera's focal, so
        // it collapses into "0" and five cameras give a total of 4 lenses.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        int back = CameraCharacteristics.LENS_FACING_BACK;
        camera("0", true, back, 4000, 3000, 4.7f, "2", "3");   // logical, two physical lenses
        camera("2", false, back, 4000, 3000, 2.2f);            // physical wide angle
        camera("3", false, back, 4000, 3000, 4.7f);            // physical, same as the logical
        camera("4", true, back, 4000, 2000, 9f);
        camera("5", false, back, 1600, 1200, 3f);              // hidden
        // The "lens" extra is 1-based: "2" selects the second lens in the report's order, the wide
        // angle.
        ActivityController<TestActivity> c = start("test", "camera_rear", "session", "cam1", "lens", "2");
        TestActivity a = c.get();
        JSONObject d = showSurface(a, "cam1");
        assertEquals(4, d.getInt("total"));
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            JSONObject l = d.getJSONArray("lentes").getJSONObject(i);
            list.append(l.getString("tipo")).append(l.getBoolean("fisico") ? "/f" : "")
                    .append(l.getBoolean("oculto") ? "/o" : "").append(';');
        }
        // The unlisted wide angle is marked physical but not hidden, since it is one of the
        // logical camera's physical ids; "5" belongs to no camera and is marked hidden.
        assertEquals("principal;gran angular/f;teleobjetivo;macro o profundidad/o;", list.toString());
        assertEquals(2, d.getJSONObject("lente").getInt("n"));

        click(a, "Siguiente lente");
        // Each switch opens the new lens and adds one record; "abre" reports that the open
        // succeeded.
        JSONObject tele = await("cam1", 2).get(1);
        assertEquals(3, tele.getJSONObject("d").getJSONObject("lente").getInt("n"));
        assertTrue(tele.getJSONObject("d").getJSONObject("lente").getBoolean("abre"));
        assertTrue(screen(a).startsWith("Lente 3 de 4 · Teleobjetivo"));
        click(a, "Lente anterior");
        await("cam1", 3);
        click(a, "Lente anterior");
        // Back twice from lens 3 gives 2 and then 1, the fourth record.
        assertEquals(1, await("cam1", 4).get(3).getJSONObject("d").getJSONObject("lente").getInt("n"));

        // A lens switch that overtakes a slow open: only the newest lens previews and reports.
        Looper cam = ShadowLooper.getAllLoopers().stream()
                .filter(l -> l.getThread().getName().equals("pda-cam") && l.getThread().isAlive()).findFirst().get();
        // The job opens lenses on its "pda-cam" thread; pausing that looper lets two switches (1
        // to 2, then 2 to 3) queue up before either open runs.
        shadowOf(cam).pause();
        click(a, "Siguiente lente");
        click(a, "Siguiente lente");
        shadowOf(cam).unPause();
        // Only lens 3 reports, as the fifth record.
        assertEquals(3, await("cam1", 5).get(4).getJSONObject("d").getJSONObject("lente").getInt("n"));
        shadowOf(cam).idle();
        // Draining the camera thread adds nothing more, so the superseded open of lens 2 never
        // reports.
        assertEquals(5, records("cam1").size());

        // No front camera is registered, so the front test ends at once with a final "falla"
        // record in the same session.
        c.newIntent(intent("test", "camera_front", "session", "cam1"));
        JSONObject none = last("cam1");
        assertEquals("final", none.getString("k"));
        assertEquals("falla", none.getString("sug"));
    }

    /** A phone whose one rear camera has a flash; returns its camera service. */
    static ShadowCameraManager phoneWithFlash() {
        // The single camera gets a flash through the returned characteristics shadow.
        camera("0", true, CameraCharacteristics.LENS_FACING_BACK, 4000, 3000, 4.7f)
                .set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        return Shadow.extract(app().getSystemService(CameraManager.class));
    }

    @Test
    public void torchBlinksOrIsNotApplicable() throws Exception {
        ShadowCameraManager cm = phoneWithFlash();
        ActivityController<TestActivity> c = start("test", "torch", "session", "t1");
        // The report is written as the test starts, while the torch only turns on once the main
        // looper runs.
        assertEquals("linterna activada", last("t1").getString("det"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cm.getTorchMode("0"));
        // Checked at 0, 500, 2700 and 5700 ms of the main clock: on, off, on, off.
        idleFor(500);
        assertFalse(cm.getTorchMode("0"));
        idleFor(2200);
        assertTrue(cm.getTorchMode("0"));
        idleFor(3000);
        assertFalse(cm.getTorchMode("0"));

        // With no camera left, a rerun reports not applicable, and so do its "Repetir" button and
        // the 6 s after it.
        cm.removeCamera("0");
        c.newIntent(intent("test", "torch", "session", "t1"));
        assertTrue(last("t1").getBoolean("na"));
        click(c.get(), "Repetir");
        idleFor(6000);
        assertTrue(last("t1").getBoolean("na"));
    }

    @Test
    public void vibrateBuzzesOrIsNotApplicable() throws Exception {
        Vibrator vib = app().getSystemService(Vibrator.class);
        ActivityController<TestActivity> c = start("test", "vibrate", "session", "v1");
        assertTrue(shadowOf(vib).isVibrating());
        // The job asks for one 1500 ms buzz.
        assertEquals(1500L, shadowOf(vib).getMilliseconds());
        assertEquals("vibración enviada por la app", last("v1").getString("det"));

        shadowOf(vib).setHasVibrator(false);
        c.newIntent(intent("test", "vibrate", "session", "v1"));
        // The new intent stops the previous run's buzz before finding there is no vibrator.
        assertTrue(shadowOf(vib).isCancelled());
        assertTrue(last("v1").getBoolean("na"));
        click(c.get(), "Vibrar de nuevo");
        assertTrue(last("v1").getBoolean("na"));
    }

    @Test
    public void sensorsThatMoveRespond() throws Exception {
        ShadowSensorManager sm = shadowOf(app().getSystemService(SensorManager.class));
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        sm.addSensor(accel);
        sm.addSensor(gyro);
        ActivityController<TestActivity> c = start("test", "sensors", "session", "n1");
        // The accelerometer's x moves from -9.8 to 0.2, far enough to count as responding; the
        // gyroscope sends a single reading and so counts as not responding.
        sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[]{-9.8f, 0, 0}).build());
        sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[]{0.2f, 0, 0}).build());
        sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyro, new float[]{0.1f, 0, 0}).build());
        // The live report only comes once the main clock has advanced.
        idleFor(1000);
        JSONObject live = last("n1");
        assertEquals("live", live.getString("k"));
        assertEquals("1 de 2 sensores responden. responden: acelerómetro; sin respuesta: giroscopio; "
                + "no tiene: proximidad, luz, brújula (magnético).", live.getString("texto"));
        // The screen shows the latest reading, 0.2.
        assertTrue(screen(c.get()).contains("Acelerómetro: RESPONDE ✓ (0.2)"));

        // Tearing the activity down writes the final record and unregisters all of the sensor
        // listeners.
        c.pause().stop().destroy();
        assertEquals("final", last("n1").getString("k"));
        assertTrue(sm.getListeners().isEmpty());
    }

    @Test
    public void turningThePhoneKeepsTheSensorsTest() throws Exception {
        ShadowSensorManager sm = shadowOf(app().getSystemService(SensorManager.class));
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sm.addSensor(accel);
        ActivityController<TestActivity> c = start("test", "sensors", "session", "rot");
        TestActivity a = c.get();
        sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[]{0, 9.8f, 0}).build());
        RuntimeEnvironment.setQualifiers("+land");
        // assertSame shows the activity survives the rotation without being recreated, so the
        // running test keeps its readings and writes no final record.
        c.configurationChange();
        assertSame(a, c.get());
        sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[]{9.8f, 0, 0}).build());
        idleFor(1000);
        for (JSONObject r : records("rot")) assertEquals("live", r.getString("k"));
        assertTrue(last("rot").getString("texto").startsWith("1 de 1 sensores responden."));
        assertTrue(screen(a).contains("Acelerómetro: RESPONDE ✓"));
    }

    @Test
    public void earpiecePlaysToneAndRestoresAudio() throws Exception {
        AudioManager am = app().getSystemService(AudioManager.class);
        AudioDeviceInfo earpiece = AudioDeviceInfoBuilder.newBuilder()
                .setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
        shadowOf(am).setAvailableCommunicationDevices(Collections.singletonList(earpiece));
        // Speakerphone on and a voice volume of 2 are the state the job must restore on teardown.
        am.setSpeakerphoneOn(true);
        am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 2, 0);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        ActivityController<TestActivity> c = start("test", "earpiece", "session", "e1");
        assertEquals("tono enviado al auricular", last("e1").getString("det"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertEquals(earpiece, am.getCommunicationDevice());
        assertFalse(am.isSpeakerphoneOn());
        // The job sets the voice-call volume to 80 % of the maximum, rounded.
        assertEquals(Math.round(max * 0.8f), am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

        c.pause().stop().destroy();
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertNull(am.getCommunicationDevice());
        assertTrue(am.isSpeakerphoneOn());
        // Teardown restores normal mode, clears the communication device, turns the speaker back
        // on and puts back the earlier volume of 2.
        assertEquals(2, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

        shadowOf(am).setAvailableCommunicationDevices(Collections.emptyList());
        // With no earpiece among the communication devices, the job is not applicable.
        start("test", "earpiece", "session", "e2");
        assertTrue(last("e2").getBoolean("na"));
    }

    /** Records from the microphone test, whose sources give a steady level of the given amplitude. */
    static JSONObject micFinal(String session, int mainAmplitude) throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSourceProvider(rec -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                // The main microphone (source MIC) reads a constant mainAmplitude; any other
                // source reads 1000, which is -30.3 dBFS since 20·log10(1000/32768) ≈ -30.3.
                Arrays.fill(buf, off, off + size, (short) (rec.getAudioSource() == MediaRecorder.AudioSource.MIC
                        ? mainAmplitude : 1000));
                return size;
            }
        });
        // The listener is called from the playback thread while this thread reads the list, hence
        // a concurrent list.
        List<byte[]> played = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> played.add(pcm));
        ActivityController<TestActivity> c = start("test", "microphone", "session", session);
        JSONObject fin = null;
        // Records are awaited one by one until the final one appears, since the job reports live
        // stages first.
        for (int n = 1; fin == null; n++) {
            JSONObject r = await(session, n).get(n - 1);
            if (r.getString("k").equals("final")) fin = r;
        }
        // Playback can follow the final record, so this waits up to about 10 s for its first
        // write.
        for (int i = 0; i < 500 && played.isEmpty(); i++) Thread.sleep(20);
        c.pause().stop().destroy();
        // The main microphone's 4 s are played back as recorded.
        assertEquals(16000 * 4 * 2, played.get(0).length);
        // Byte offset 100 is sample 50, read little-endian as PcmAudioTrack wrote it.
        assertEquals((short) mainAmplitude, ByteBuffer.wrap(played.get(0)).order(ByteOrder.LITTLE_ENDIAN).getShort(100));
        return fin;
    }

    @Test
    public void microphoneRecordsBothSourcesAndPlaysBack() throws Exception {
        JSONObject fin = micFinal("m1", 16384);
        assertEquals("ok", fin.getString("sug"));
        assertEquals(-6, fin.getJSONObject("d").getInt("pico_principal_db"));
        assertEquals(-30, fin.getJSONObject("d").getInt("pico_mic2_db"));
    }

    /** The pending authentication's callback, as Robolectric's fingerprint service keeps it. */
    static FingerprintManager.AuthenticationCallback pendingFingerprint() {
        // Reads the shadow's private static field by reflection, since the shadow offers no getter
        // for the waiting callback.
        return ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
    }

    @Test
    public void fingerprintOutcomes() throws Exception {
        ShadowFingerprintManager fm = Shadow.extract(app().getSystemService(FingerprintManager.class));
        ActivityController<TestActivity> c = start("test", "fingerprint", "session", "f1");
        TestActivity a = c.get();
        // Without the fingerprint system feature the job is not applicable.
        assertTrue(last("f1").getBoolean("na"));

        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        fm.setIsHardwareDetected(false);
        // The feature is present but no reader is detected: the job fails with "lector no
        // detectado".
        c.newIntent(intent("test", "fingerprint", "session", "f1"));
        assertEquals("lector no detectado", last("f1").getString("det"));
        assertEquals("falla", last("f1").getString("sug"));

        fm.setIsHardwareDetected(true);
        // The button reruns the job on the same activity, since newIntent did not recreate it.
        click(a, "Probar de nuevo");
        assertEquals("sin huellas registradas", last("f1").getString("det"));

        fm.setDefaultFingerprints(1);
        click(a, "Probar de nuevo");
        // A finger that does not match still proves the reader works: the record stays live with
        // an "ok" verdict.
        fm.authenticationFails();
        assertEquals("live", last("f1").getString("k"));
        assertEquals("ok", last("f1").getString("sug"));
        assertEquals("el lector responde (huella no reconocida)", last("f1").getString("det"));
        fm.authenticationSucceeds();
        assertEquals("huella reconocida", last("f1").getString("det"));
        assertEquals("ok", last("f1").getString("sug"));
        assertTrue(screen(a).contains("Huella reconocida ✓"));

        click(a, "Probar de nuevo");
        // A hardware error while waiting ends the job with a final "falla".
        pendingFingerprint().onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE, "sin lector");
        assertEquals("final", last("f1").getString("k"));
        assertEquals("falla", last("f1").getString("sug"));
        assertEquals("lector no disponible", last("f1").getString("det"));
    }

    @Test
    public void stopOrNoTestClosesTaskAndStopsTest() throws Exception {
        ShadowSensorManager sm = shadowOf(app().getSystemService(SensorManager.class));
        sm.addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        ActivityController<TestActivity> c = start("test", "sensors", "session", "x1");
        // A "stop" intent finishes the activity, which ends the running sensor test and so writes
        // its final record.
        c.newIntent(intent("test", "stop", "session", "x1"));
        assertTrue(c.get().isFinishing());
        assertEquals("final", last("x1").getString("k"));
        assertTrue(sm.getListeners().isEmpty());

        // An intent with no "test" extra also finishes at once.
        assertTrue(start("session", "x1").get().isFinishing());
    }

    @Test
    public void unknownTestReportsError() throws Exception {
        TestActivity a = start("test", "radio", "session", "u1").get();
        assertEquals("error", last("u1").getString("k"));
        assertEquals("Prueba desconocida: radio", last("u1").getString("texto"));
        assertTrue(screen(a).startsWith("Prueba desconocida"));
    }

    @Test
    public void newIntentStopsPreviousTestAndStartsNext() throws Exception {
        ShadowCameraManager cm = phoneWithFlash();
        ActivityController<TestActivity> c = start("test", "torch", "session", "w1");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cm.getTorchMode("0"));
        c.newIntent(intent("test", "vibrate", "session", "w1"));
        // Starting the next job turns the torch off, and no blink from the old job comes back
        // later.
        assertFalse(cm.getTorchMode("0"));
        idleFor(6000);
        assertFalse(cm.getTorchMode("0"));
        assertEquals("vibrate", last("w1").getString("t"));
        assertTrue(screen(c.get()).startsWith("Vibración"));
    }

    @Test
    public void cameraIsAskedAfterMicrophone() throws Exception {
        ActivityController<TestActivity> c = start("test", "microphone", "session", "p1");
        TestActivity a = c.get();
        // The microphone job first asks for RECORD_AUDIO; the camera intent that follows then
        // brings its own CAMERA request.
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        c.newIntent(intent("test", "camera_rear", "session", "p1"));
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        // Grant result 0 is PERMISSION_GRANTED; no camera is registered, so the rear test reports
        // that the system has none.
        a.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        assertTrue(last("p1").getString("texto").startsWith("El sistema no reporta cámara trasera"));
    }
}
