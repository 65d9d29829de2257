package com.dalbenex.pdatest;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Vía 1 de {@link Reporter}: guarda en memoria cada registro, por sesión y en orden, y el PC los
 * lee con {@code content://com.dalbenex.pdatest.results/<sesión>}: una fila por registro,
 * columna {@code json}, del más antiguo al más nuevo.
 */
public class ResultsProvider extends ContentProvider {

    /** Guarded by itself, since Reporter adds records from worker threads too. */
    private static final Map<String, List<String>> RECORDS = new HashMap<>();

    static void add(String session, String json) {
        synchronized (RECORDS) {
            List<String> list = RECORDS.get(session);
            if (list == null) {
                list = new ArrayList<>();
                RECORDS.put(session, list);
            }
            list.add(json);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        MatrixCursor c = new MatrixCursor(new String[]{"json"});
        synchronized (RECORDS) {
            List<String> list = RECORDS.get(uri.getLastPathSegment());
            if (list != null) {
                for (String json : list) c.addRow(new Object[]{json});
            }
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
