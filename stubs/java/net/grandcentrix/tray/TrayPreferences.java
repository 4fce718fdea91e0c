// Stand-in for tray (TrayPreferences): a named, versioned preference module persisted on the
// device, here in the SharedPreferences file named after the module. Values are kept as strings,
// as tray stores them, and parsed on read.
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;
import net.grandcentrix.tray.core.TrayItem;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class TrayPreferences {
    private final SharedPreferences store;

    /**
     * The version is ignored here. In tray, a changed module version calls onUpgrade or
     * onDowngrade, and data goes through a content provider shared by the app's processes, which
     * SharedPreferences do not keep in step.
     */
    public TrayPreferences(Context context, String module, int version) {
        this.store = context.getApplicationContext().getSharedPreferences(module, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return store.contains(key) ? store.getString(key, defaultValue) : defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String v = getString(key, null);
        return v == null ? defaultValue : Boolean.parseBoolean(v);
    }

    public int getInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(getString(key, null));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public long getLong(String key, long defaultValue) {
        try {
            return Long.parseLong(getString(key, null));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public float getFloat(String key, float defaultValue) {
        try {
            return Float.parseFloat(getString(key, null));
        } catch (NumberFormatException | NullPointerException e) {
            return defaultValue;
        }
    }

    public boolean put(String key, String value) {
        return value == null ? remove(key) : store.edit().putString(key, value).commit();
    }

    public boolean put(String key, boolean value) {
        return put(key, String.valueOf(value));
    }

    public boolean put(String key, int value) {
        return put(key, String.valueOf(value));
    }

    public boolean put(String key, long value) {
        return put(key, String.valueOf(value));
    }

    public boolean put(String key, float value) {
        return put(key, String.valueOf(value));
    }

    public boolean remove(String key) {
        return store.edit().remove(key).commit();
    }

    public boolean clear() {
        return store.edit().clear().commit();
    }

    public Collection<TrayItem> getAll() {
        Collection<TrayItem> items = new ArrayList<>();
        for (Map.Entry<String, ?> e : store.getAll().entrySet()) {
            items.add(new TrayItem(e.getKey(), String.valueOf(e.getValue())));
        }
        return items;
    }
}
