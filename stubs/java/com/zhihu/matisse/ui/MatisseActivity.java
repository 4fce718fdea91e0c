// Stand-in for Matisse (MatisseActivity): the picker. With no picking UI, it takes the device's
// newest images of the requested types from MediaStore, at most maxSelectable, and returns their
// paths (RESULT_CANCELED when there are none).
package com.zhihu.matisse.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class MatisseActivity extends Activity {
    public static final String EXTRA_RESULT_SELECTION_PATH = "extra_result_selection_path";
    public static final String EXTRA_MIME_TYPES = "extra_mime_types";
    public static final String EXTRA_MAX_SELECTABLE = "extra_max_selectable";
    public static final String EXTRA_ORIENTATION = "extra_orientation";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        setRequestedOrientation(in.getIntExtra(EXTRA_ORIENTATION, -1));
        int max = in.getIntExtra(EXTRA_MAX_SELECTABLE, 1);
        ArrayList<String> types = in.getStringArrayListExtra(EXTRA_MIME_TYPES);
        if (types == null) types = new ArrayList<>();
        String selection = types.isEmpty() ? null
                : MediaStore.MediaColumns.MIME_TYPE + " IN (" + TextUtils.join(",", Collections.nCopies(types.size(), "?")) + ")";
        ArrayList<String> paths = new ArrayList<>();
        try (Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns.DATA}, selection, types.toArray(new String[0]),
                MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            while (c != null && paths.size() < max && c.moveToNext()) {
                String path = c.getString(0);
                if (path != null && new File(path).isFile()) paths.add(path);
            }
        } catch (RuntimeException e) {
            paths.clear();
        }
        // Matisse's picker sets RESULT_CANCELED when the user backs out without confirming. Here
        // that result instead means nothing was found, which includes a query that threw.
        if (paths.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_RESULT_SELECTION_PATH, paths));
        }
        finish();
    }
}
