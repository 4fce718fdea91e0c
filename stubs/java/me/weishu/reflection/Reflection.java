// Stand-in for FreeReflection (Reflection): lifts the hidden-API restriction (Android 9+) by
// exempting every signature through VMRuntime; where there is no such runtime (a JVM host) there
// is no restriction to lift.
package me.weishu.reflection;

import android.content.Context;
import android.os.Build;
import java.lang.reflect.InvocationTargetException;

public class Reflection {
    /** @return 0 on success, -1 when the restriction could not be lifted */
    public static int unseal(Context context) {
        if (Build.VERSION.SDK_INT < 28) return 0;
        try {
            Class<?> vmRuntime = Class.forName("dalvik.system.VMRuntime");
            Object runtime = vmRuntime.getDeclaredMethod("getRuntime").invoke(null);
            vmRuntime.getDeclaredMethod("setHiddenApiExemptions", String[].class).invoke(runtime, (Object) new String[]{"L"});
            return 0;
        } catch (ClassNotFoundException | NoSuchMethodException | LinkageError e) {
            return 0;
        } catch (InvocationTargetException e) {
            return e.getCause() instanceof LinkageError ? 0 : -1;
        } catch (Exception e) {
            return -1;
        }
    }
}
