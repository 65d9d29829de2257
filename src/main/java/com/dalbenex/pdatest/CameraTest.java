/*
 * Lists every lens that faces one side of the phone and shows a live preview of the chosen lens,
 * reporting whether it opens. start() asks for camera permission. collect() then gathers lenses
 * from three sources: the camera ids the system lists, the physical ids behind logical
 * multi-cameras, and numeric ids 0..PROBE_MAX that the list omits. It drops duplicates and lenses
 * with no pixels, and classify() labels and reorders the rest. The preview opens once the
 * TextureView surface exists and reopens on prev/next. open() obtains the device on a background
 * handler thread, preview() starts a repeating preview session, and report() sends the current
 * lens plus the full list as JSON. closeCamera() raises generation so that callbacks from an
 * earlier open are ignored.
 */
package com.dalbenex.pdatest;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cámara trasera o frontal, con todos los lentes que se encuentran: los que el
 * sistema reporta, los físicos de las cámaras lógicas y los ocultos, que se buscan
 * por id en el rango numérico 0..PROBE_MAX.
 *
 * Todos quedan listados y reportados (tipo, megapíxeles, focal) y se muestra la
 * vista previa del lente elegido. Los físicos se abren por OutputConfiguration.
 * Un lente que no abre se reporta pidiendo probarlo con la cámara del teléfono.
 */
final class CameraTest extends PdaTest {

    /**
     * Upper bound, inclusive, of the numeric ids probed for cameras that getCameraIdList does not
     * return.
     */
    private static final int PROBE_MAX = 31;

    /**
     * Chooses which LENS_FACING value collect() keeps and which title sideName() returns.
     */
    private final boolean front;
    private CameraManager cm;
    private final List<Lens> lenses = new ArrayList<>();

    private TextureView texture;
    private TextView label;
    private Handler handler;
    private HandlerThread thread;
    private CameraDevice device;
    private CameraCaptureSession session;
    /**
     * Index into lenses; after collect() it always stays within 0..lenses.size()-1 because of the
     * wrap in start() and the modulo in the buttons.
     */
    private int current;
    /** Raised by closeCamera(), so an open that was closed before its device arrived is stale. */
    private volatile int generation;
    /**
     * Kept so that closeCamera() can release the Surface that preview() created for the current
     * session.
     */
    private Surface surface;

    CameraTest(TestActivity act, Reporter rep, boolean front, int initialIndex) {
        super(act, rep);
        this.front = front;
        // Negative starting indexes become 0; an index past the end is reset in start() once the
        // lens count is known.
        this.current = Math.max(0, initialIndex);
    }

    @Override
    View start() {
        String name = sideName();
        // Without the permission, only a message screen is returned; no camera service, thread or
        // preview is set up.
        if (!act.askPermissionOnce(Manifest.permission.CAMERA, 2)) {
            LinearLayout col = Ui.column(act);
            col.addView(Ui.title(act, name));
            String msg = "Acepta en el teléfono el permiso de la cámara.";
            col.addView(Ui.text(act, msg, 17));
            rep.live(msg, "", "", null);
            return col;
        }
        cm = (CameraManager) act.getSystemService(Context.CAMERA_SERVICE);
        collect();
        if (lenses.isEmpty()) {
            LinearLayout col = Ui.column(act);
            col.addView(Ui.title(act, name));
            col.addView(Ui.text(act, "El sistema no reporta esta cámara.", 17));
            rep.fin("El sistema no reporta " + name.toLowerCase(Locale.ROOT)
                            + ": posible cámara o flex desconectado.", "falla",
                    "el sistema no la reporta", null);
            return col;
        }
        // The saved index may exceed a smaller lens list, so the test falls back to the first
        // lens.
        if (current >= lenses.size()) current = 0;

        // Camera callbacks and repeating requests run on this thread's looper; stop() ends it.
        thread = new HandlerThread("pda-cam");
        thread.start();
        handler = new Handler(thread.getLooper());

        FrameLayout frame = new FrameLayout(act);
        frame.setBackgroundColor(Color.BLACK);

        texture = new TextureView(act);
        frame.addView(texture, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout bar = new LinearLayout(act);
        bar.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(act, 16);
        bar.setPadding(pad, pad, pad, pad);

        label = new TextView(act);
        label.setTextColor(Color.WHITE);
        label.setTextSize(18f);
        label.setShadowLayer(4f, 0, 0, Color.BLACK);
        bar.addView(label);

        // The navigation buttons are added only when there is more than one lens to cycle through.
        if (lenses.size() > 1) {
            LinearLayout row = new LinearLayout(act);
            row.setOrientation(LinearLayout.HORIZONTAL);
            Button prev = Ui.button(act, "Lente anterior");
            Button next = Ui.button(act, "Siguiente lente");
            LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
            half.setMargins(0, 0, Ui.dp(act, 8), 0);
            row.addView(prev, half);
            row.addView(next, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
            prev.setOnClickListener(v -> {
                // Adding size before the modulo keeps the result non-negative; for example, with
                // current 0 and 3 lenses, (0 + 3 - 1) % 3 = 2, the last lens.
                current = (current + lenses.size() - 1) % lenses.size();
                reopen();
            });
            next.setOnClickListener(v -> {
                current = (current + 1) % lenses.size();
                reopen();
            });
            bar.addView(row);
        }
        frame.addView(bar, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));

        texture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            // The camera opens only once the preview surface exists; open() also checks
            // isAvailable for calls that come from the buttons.
            @Override public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) { open(); }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) { }
            // The camera is closed before the surface goes away; returning true lets TextureView
            // release the SurfaceTexture itself.
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                closeCamera();
                return true;
            }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture st) { }
        });
        return frame;
    }

    private String sideName() {
        return front ? "Cámara frontal" : "Cámara trasera";
    }

    /** Recoge todos los lentes: reportados, lógicos (físicos) y ocultos. */
    private void collect() {
        lenses.clear();
        int want = front ? CameraCharacteristics.LENS_FACING_FRONT
                : CameraCharacteristics.LENS_FACING_BACK;
        // listed holds every reported id, whatever side it faces, so the hidden sweep does not
        // probe them again.
        Set<String> listed = new HashSet<>();
        Set<String> keys = new HashSet<>();
        List<Lens> found = new ArrayList<>();
        try {
            for (String id : cm.getCameraIdList()) {
                listed.add(id);
                CameraCharacteristics c = cm.getCameraCharacteristics(id);
                if (!facing(c, want)) continue;
                found.add(lens(c, id, null, false));
                // Physical lenses keep the logical id as openId, because they can only be reached
                // through that logical device.
                if (Build.VERSION.SDK_INT >= 28 && isLogical(c)) {
                    for (String phys : c.getPhysicalCameraIds()) {
                        try {
                            CameraCharacteristics fc = cm.getCameraCharacteristics(phys);
                            // Un físico se abre a través de su cámara lógica.
                            found.add(lens(fc, id, phys, false));
                        } catch (IllegalArgumentException | CameraAccessException ignored) {
                            // físico no accesible
                        }
                    }
                }
            }
        } catch (CameraAccessException | RuntimeException e) {
            // A failure here ends the listing early, but the hidden sweep below still runs.
            rep.error("No se pudo consultar las cámaras: " + e.getMessage());
        }
        // Barrido de ocultos: ids 0..PROBE_MAX que el sistema no enumera.
        for (int n = 0; n <= PROBE_MAX; n++) {
            String id = String.valueOf(n);
            // Physical ids are not in listed, so a numeric physical id can also turn up here as
            // hidden; the key check below keeps the earlier physical entry when size and focal
            // match.
            if (listed.contains(id)) continue;
            try {
                CameraCharacteristics c = cm.getCameraCharacteristics(id);
                if (facing(c, want)) found.add(lens(c, id, null, true));
            } catch (CameraAccessException | RuntimeException ignored) {
                // id inexistente o no accesible
            }
        }
        // Sin duplicados por tamaño y focal; se descartan los lentes sin píxeles.
        for (Lens l : found) {
            // keys.add returns false for a key that has already been seen, so only the first lens
            // with a given size and focal is kept, in the order found.
            if (l.pixels <= 0 || !keys.add(l.key())) continue;
            lenses.add(l);
        }
        classify();
    }

    /**
     * A missing LENS_FACING value never matches.
     */
    private static boolean facing(CameraCharacteristics c, int want) {
        Integer f = c.get(CameraCharacteristics.LENS_FACING);
        return f != null && f == want;
    }

    private static boolean isLogical(CameraCharacteristics c) {
        int[] caps = c.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        if (caps == null || Build.VERSION.SDK_INT < 28) return false;
        for (int cap : caps) if (cap == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA) return true;
        return false;
    }

    /**
     * openId is the device to open and physicalId, when not null, is the lens to route through it;
     * pixels is 0 when the array size is unknown, which makes collect() drop the lens.
     */
    private static Lens lens(CameraCharacteristics c, String openId, String physicalId, boolean hidden) {
        Lens l = new Lens();
        l.openId = openId;
        l.physicalId = physicalId;
        l.hidden = hidden;
        Size s = c.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
        // The cast to long before multiplying keeps large sensors from overflowing int.
        l.pixels = s == null ? 0 : (long) s.getWidth() * s.getHeight();
        float[] focals = c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        // Only the first listed focal length is used; 0 means unknown, and classify() then skips
        // the focal tests.
        l.focal = (focals == null || focals.length == 0) ? 0f : focals[0];
        return l;
    }

    /** Tipo respecto al primer lente (principal): gran angular = focal menor. */
    private void classify() {
        if (lenses.isEmpty()) return;
        // The primary is simply the first lens kept, that is, the first reported camera of this
        // side that has pixels.
        Lens primary = lenses.get(0);
        primary.tipo = "principal";
        for (int i = 1; i < lenses.size(); i++) {
            Lens l = lenses.get(i);
            // The megapixel test comes first, so a small sensor is labelled macro or depth even if
            // its focal is short. Example: with a primary at 5.0 mm, 3.5 mm is below 4.0 and
            // counts as wide angle, and 7.5 mm is above 7.0 and counts as telephoto.
            if (l.mp() <= 5 && primary.mp() > 5) l.tipo = "macro o profundidad";
            else if (primary.focal > 0 && l.focal > 0 && l.focal < primary.focal * 0.8f)
                l.tipo = "gran angular";
            else if (primary.focal > 0 && l.focal > primary.focal * 1.4f)
                l.tipo = "teleobjetivo";
            else l.tipo = "secundaria";
        }
        // Orden: principal, gran angular, teleobjetivo, macro, resto.
        List<Lens> sorted = new ArrayList<>();
        String[] order = {"principal", "gran angular", "teleobjetivo", "macro o profundidad", "secundaria"};
        // Every label set above appears in order, so no lens is lost, and lenses with the same
        // label keep their previous relative order.
        for (String tipo : order) for (Lens l : lenses) if (l.tipo.equals(tipo)) sorted.add(l);
        lenses.clear();
        lenses.addAll(sorted);
    }

    /**
     * Closing first raises generation, so a late callback from the previous lens is discarded.
     */
    private void reopen() {
        closeCamera();
        open();
    }

    private void open() {
        if (texture == null || !texture.isAvailable() || lenses.isEmpty()) return;
        Lens l = lenses.get(current);
        label.setText(title(l) + "\n" + l.mp() + " MP · Revisa imagen, enfoque y manchas.");
        // gen is captured before the asynchronous open; a closeCamera() call in between makes it
        // differ from generation.
        final int gen = generation;
        try {
            cm.openCamera(l.openId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice d) {
                    // A stale device is closed at once, so it is neither held nor previewed.
                    synchronized (CameraTest.this) {
                        // This check runs under the same lock as closeCamera(), so a device is
                        // either stored before a close (and then closed by it) or detected as
                        // stale here.
                        if (gen != generation) {
                            d.close();
                            return;
                        }
                        device = d;
                    }
                    // Runs on the handler thread; preview() reads device, which was stored just
                    // above.
                    preview(l);
                }

                @Override
                public void onDisconnected(CameraDevice d) {
                    d.close();
                    // The field is cleared only if it still refers to this device, so a newer
                    // device is not dropped.
                    if (device == d) device = null;
                }

                @Override
                public void onError(CameraDevice d, int error) {
                    d.close();
                    // Errors from a stale open are neither stored nor reported.
                    if (gen != generation) return;
                    device = null;
                    report(l, false, "error al abrir (código " + error + ")");
                }
            }, handler);
        } catch (CameraAccessException | SecurityException | IllegalArgumentException e) {
            // These exceptions are thrown synchronously by openCamera, so no callback follows and
            // the failure is reported here.
            report(l, false, "no se pudo abrir");
        }
    }

    private String title(Lens l) {
        // Capitalises the first letter of the label; with a single lens the side name is shown
        // instead.
        String tipo = l.tipo.substring(0, 1).toUpperCase(Locale.ROOT) + l.tipo.substring(1);
        return lenses.size() > 1
                ? "Lente " + (current + 1) + " de " + lenses.size() + " · " + tipo
                : sideName();
    }

    private void preview(Lens l) {
        try {
            SurfaceTexture st = texture.getSurfaceTexture();
            // A physical lens's own stream sizes are tried first, and the logical device's sizes
            // are used if that lookup yields nothing.
            Size size = bestSize(l.physicalId != null ? l.physicalId : l.openId);
            if (size == null) size = bestSize(l.openId);
            if (size != null) st.setDefaultBufferSize(size.getWidth(), size.getHeight());
            Surface surface = new Surface(st);
            this.surface = surface;
            CaptureRequest.Builder req = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            req.addTarget(surface);
            CameraCaptureSession.StateCallback cb = new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession s) {
                    // device is null once closeCamera() has run, so a session configured after
                    // closing is not kept.
                    if (device == null) return;
                    session = s;
                    try {
                        s.setRepeatingRequest(req.build(), null, handler);
                        report(l, true, "");
                    } catch (CameraAccessException | RuntimeException e) {
                        report(l, false, "sin imagen");
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession s) {
                    // A failed configuration for a physical lens is attributed to the maker's
                    // restrictions; otherwise it is reported as no image.
                    report(l, false, l.physicalId != null
                            ? "el fabricante no deja abrir este lente" : "sin imagen");
                }
            };
            // setPhysicalCameraId exists only from API 28, so older versions always take the plain
            // logical session.
            if (l.physicalId != null && Build.VERSION.SDK_INT >= 28) {
                OutputConfiguration out = new OutputConfiguration(surface);
                out.setPhysicalCameraId(l.physicalId);
                device.createCaptureSessionByOutputConfigurations(
                        Collections.singletonList(out), cb, handler);
            } else {
                device.createCaptureSession(Collections.singletonList(surface), cb, handler);
            }
        } catch (CameraAccessException | RuntimeException e) {
            report(l, false, "no se pudo iniciar la vista previa");
        }
    }

    /** Reporta el lente actual (si abre o no) junto con la lista de todos. */
    private void report(Lens l, boolean opened, String why) {
        JSONObject data = new JSONObject();
        try {
            JSONArray all = new JSONArray();
            // Every lens is listed with its position, and the current one is added again with its
            // open result under "lente".
            for (int i = 0; i < lenses.size(); i++) all.put(describe(lenses.get(i), i));
            JSONObject now = describe(l, current);
            now.put("abre", opened);
            data.put("lente", now);
            data.put("lentes", all);
            data.put("total", lenses.size());
        } catch (JSONException ignored) {
        }
        String t = title(l);
        if (opened) {
            rep.live(t + " (" + l.mp() + " MP) en pantalla. Revisa imagen, enfoque y manchas.",
                    "", lenses.size() + " lente(s) de este lado", data);
        } else {
            // report() can run on the camera thread, so the label change is posted to the UI
            // thread.
            act.runOnUiThread(() -> label.setText(t
                    + "\nNo se pudo abrir este lente: pruébalo con la cámara del teléfono."));
            rep.live(t + ": " + why + ". Pruébalo con la cámara del teléfono (0.5x / 2x / macro).",
                    "", lenses.size() + " lente(s) de este lado", data);
        }
    }

    private JSONObject describe(Lens l, int index) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("n", index + 1);
        o.put("tipo", l.tipo);
        o.put("mp", l.mp());
        // Rounds to one decimal; for example, 4.25 gives 42.5, then 43, then 4.3.
        o.put("focal", Math.round(l.focal * 10) / 10d);
        o.put("oculto", l.hidden);
        o.put("fisico", l.physicalId != null);
        return o;
    }

    private Size bestSize(String id) {
        try {
            CameraCharacteristics c = cm.getCameraCharacteristics(id);
            StreamConfigurationMap map =
                    c.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) return null;
            Size best = null;
            for (Size s : map.getOutputSizes(SurfaceTexture.class)) {
                // Sizes above 1920x1080 pixels (2,073,600) are skipped, and the largest remaining
                // one wins; null means no usable size, and the buffer keeps its default size.
                if (s.getWidth() * s.getHeight() > 1920 * 1080) continue;
                if (best == null || s.getWidth() * s.getHeight() > best.getWidth() * best.getHeight()) best = s;
            }
            return best;
        } catch (CameraAccessException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Synchronized with the check in onOpened so that closing and storing a new device cannot
     * interleave.
     */
    private synchronized void closeCamera() {
        // Raised before anything is closed, so any open still in flight is treated as stale.
        generation++;
        try {
            if (session != null) session.close();
        } catch (RuntimeException ignored) {
        }
        session = null;
        try {
            if (device != null) device.close();
        } catch (RuntimeException ignored) {
        }
        device = null;
        // The session and device are closed before their target Surface is released.
        if (surface != null) surface.release();
        surface = null;
    }

    @Override
    void stop() {
        closeCamera();
        if (thread != null) {
            // quitSafely lets messages that are already due run, then stops the looper.
            thread.quitSafely();
            thread = null;
        }
    }

    /**
     * One openable lens: the id to open, an optional physical id, and the size and focal used for
     * deduplication and labelling.
     */
    private static final class Lens {
        String openId;       // id con el que se abre el lente
        String physicalId;   // id físico (cámaras lógicas) o null
        boolean hidden;      // no reportado por el sistema
        long pixels;
        float focal;
        String tipo = "secundaria";

        String key() { // tamaño (redondeado a 0.1 MP) + focal
            // Example: 12,000,000 pixels gives 120 and 4.25 mm gives 43, so the key is "120_43";
            // two lenses with the same rounded values count as duplicates.
            return Math.round(pixels / 100_000d) + "_" + Math.round(focal * 10);
        }

        int mp() {
            // Rounded to the nearest megapixel; for example, 12,200,000 pixels gives 12.
            return (int) Math.round(pixels / 1_000_000d);
        }
    }
}
