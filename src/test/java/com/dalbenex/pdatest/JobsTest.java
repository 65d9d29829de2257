package com.dalbenex.pdatest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    static Intent intent(String... extras) {
        Intent i = new Intent();
        for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        return i;
    }

    static ActivityController<TestActivity> start(String... extras) {
        return Robolectric.buildActivity(TestActivity.class, intent(extras)).setup();
    }

    static View root(TestActivity a) {
        return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Every text the screen shows, buttons included. */
    static String screen(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(screen(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    static List<JSONObject> records(String session) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://com.dalbenex.pdatest.results/" + session), null, null, null, null)) {
            while (c.moveToNext()) out.add(new JSONObject(c.getString(c.getColumnIndexOrThrow("json"))));
        }
        return out;
    }

    static JSONObject last(String session) throws Exception {
        List<JSONObject> r = records(session);
        return r.get(r.size() - 1);
    }

    @Test
    public void colorsReachProviderAndFile() throws Exception {
        TestActivity a = start("test", "colors", "session", "s-1").get();
        assertEquals(1f, a.getWindow().getAttributes().screenBrightness, 0f);
        for (int n = 0; n < 6; n++) root(a).performClick();
        List<JSONObject> recs = records("s1");
        assertEquals(7, recs.size());
        for (int n = 0; n < 6; n++) assertEquals("live", recs.get(n).getString("k"));
        assertTrue(recs.get(5).getString("texto").startsWith("Color 6 de 6: gris"));
        assertEquals("final", recs.get(6).getString("k"));
        List<String> lines = Files.readAllLines(new File(a.getExternalFilesDir(null), "pdatest_s1.jsonl").toPath());
        assertEquals(7, lines.size());
        for (int n = 0; n < 7; n++) assertEquals(recs.get(n).toString(), new JSONObject(lines.get(n)).toString());
        assertTrue(screen(root(a)).startsWith("Prueba terminada"));
        assertEquals(-1f, a.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void cameraIsAskedAfterMicrophone() throws Exception {
        ActivityController<TestActivity> c = start("test", "microphone", "session", "p1");
        TestActivity a = c.get();
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        c.newIntent(intent("test", "camera_rear", "session", "p1"));
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        a.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        assertTrue(last("p1").getString("texto").startsWith("El sistema no reporta cámara trasera"));
    }
}
