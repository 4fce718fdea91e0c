/*
 * Reads device IMEIs by reflection on TelephonyManager, with each path checking READ_PHONE_STATE
 * first and giving null or an empty map without it. buildImeiMap reads slot 0 directly and slot 1
 * through getImeiBySlot, which calls invokeTelephonyIntMethod. It does this only below Android Q,
 * so on Q and later the map is empty. invokeTelephonyMethod looks a method up by name, taking its
 * parameter types from findParameterTypesByName.
 */
package com.caldanex.scanner.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.core.content.PermissionChecker;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ImeiUtil {

    /**
     * 获取设备的所有IMEI
     *
     * @param context 上下文
     */
    public static Map<String, String> getDeviceImeis(Context context) {
        return buildImeiMap(context);
    }

    /**
     * 获取设备的所有IMEI
     *
     * @param context 上下文
     */
    public static Map buildImeiMap(Context context) {
        // Holds "imei1" and "imei2" keys. It stays empty without permission, on Q or later, or
        // when the reflective call throws.
        Map infoMap = new HashMap<>();

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei1;


        boolean isPhonePermissionGranted =
                PermissionsUtils.Companion.hasPermissions(context, Manifest.permission.READ_PHONE_STATE);

        if (isPhonePermissionGranted) {
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                try {
                    Method method = tm.getClass().getDeclaredMethod("getImei", int.class);
                    // String.valueOf turns a null result into the text "null", and likewise for
                    // slot 1 below. If the slot 0 call throws, neither key is added.
                    imei1 = String.valueOf(method.invoke(tm, 0));
                    infoMap.put("imei1", imei1);
                    infoMap.put("imei2", String.valueOf(getImeiBySlot(context, 1)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return infoMap;
    }

    /**
     * 获取方法的参数类型
     */
    public static Class[] findParameterTypesByName(String MethodName) {
        Class[] cArg = null;
        try {
            Method[] methods = TelephonyManager.class.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                // Stops at the first matching method that takes at least one parameter. If only
                // zero-parameter matches exist, the last one's types are kept, and no match at all
                // returns null.
                if (MethodName.equals(methods[i].getName())) {
                    cArg = methods[i].getParameterTypes();
                    int Count = cArg.length;
                    if (Count >= 1) {

                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
        return cArg;

    }

    /**
     * 根据不同的参数来反射方法
     */
    public static Object invokeTelephonyMethod(int slotId, String methodName, Context context) {
        Object object = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                boolean isPhonePermissionGranted =
                        PermissionsUtils.Companion.hasPermissions(context, Manifest.permission.READ_PHONE_STATE);
                if (!isPhonePermissionGranted) {
                    return null;
                }
                Class telClass = tm.getClass();
                Method method = telClass.getMethod(
                        methodName, findParameterTypesByName(methodName));
                if (slotId >= 0) {
                    // Passes exactly one argument, so this succeeds only for a one-parameter
                    // method. A negative slot or any exception gives null.
                    object = method.invoke(tm, slotId);
                }
            }
        } catch (Exception e) {
        }
        return object;
    }

    /**
     * 反射TelephonyManager
     */
    public static Object invokeTelephonyIntMethod(
            Context context, String methodName, int slotId) {

        TelephonyManager iPhoneManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        Object phone = null;

        try {
            boolean isPhonePermissionGranted =
                    PermissionsUtils.Companion.hasPermissions(context, Manifest.permission.READ_PHONE_STATE);
            if (!isPhonePermissionGranted) {
                return null;
            }
            // Looks up a public method with this name taking one int. The result is null when
            // permission is missing, when the call fails, or when the method itself returns null.
            Object imei = Class.forName(iPhoneManager.getClass().getName())
                    .getMethod(methodName, int.class).invoke(iPhoneManager, slotId);

            if (imei != null) {
                return imei;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return phone;
    }

    /**
     * 返回指定卡槽的IMEI
     *
     * @param context 上下文
     * @param slotId  SIM ID
     */
    public static String getImeiBySlot(Context context,int slotId) {
        // Accepts either permission. invokeTelephonyIntMethod still requires READ_PHONE_STATE,
        // though, so the privileged one alone yields null.
        boolean extraPermissionGranted = PermissionChecker.checkSelfPermission(
                context, Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED ||
                PermissionChecker.checkSelfPermission(context, "android.permission.READ_PRIVILEGED_PHONE_STATE") ==
                        PackageManager.PERMISSION_GRANTED;
        if (extraPermissionGranted) {
            // The cast throws ClassCastException if the reflected method returns something other
            // than a String.
            return (String) invokeTelephonyIntMethod(context, "getImei", slotId);
        }

        return null;
    }
}
