/*
 * A lazily created singleton Tray preference store named "js_sp" at version 1, built on the
 * application context.
 */
package com.caldanex.scanner.util;

import android.content.Context;

import androidx.annotation.NonNull;

import com.caldanex.scanner.app.App;

import net.grandcentrix.tray.TrayPreferences;

public class JsSpUtil extends TrayPreferences {
    public JsSpUtil(@NonNull Context context) {
        super(context, SP_NAME, dbVersion);
    }

    public static final String SP_NAME = "js_sp";

    private static final int dbVersion = 1;

    private static JsSpUtil instance;

    /**
     * Created on the first call from App.context, so App.context must be set before then.
     */
    public static JsSpUtil getInstance() {
        if (instance == null) {
            synchronized (JsSpUtil.class) {
                if (instance == null) {
                    instance = new JsSpUtil(App.context);
                }
            }
        }
        return instance;
    }
}
