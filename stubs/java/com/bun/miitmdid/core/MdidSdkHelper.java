// Stand-in for the MSA identifier SDK (MdidSdkHelper): a plain device service with no vendor
// identifier service behind it. It derives stable identifiers from the device's ANDROID_ID (OAID
// per device, VAID per device and vendor, AAID per app) and answers at once; without an
// ANDROID_ID the device is reported unsupported.
package com.bun.miitmdid.core;

import android.content.Context;
import android.provider.Settings;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class MdidSdkHelper {
    public static final int INIT_OK = 0;
    public static final int INIT_ERROR_DEVICE_NOSUPPORT = 1008612;

    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null || androidId.isEmpty()) {
            if (listener != null) listener.OnSupport(false, null);
            return INIT_ERROR_DEVICE_NOSUPPORT;
        }
        String pkg = context.getPackageName();
        IdSupplier supplier = new IdSupplier() {
            public String getOAID() {
                return id("oaid:" + androidId);
            }

            public String getVAID() {
                return id("vaid:" + android.os.Build.MANUFACTURER + ":" + androidId);
            }

            public String getAAID() {
                return id("aaid:" + pkg + ":" + androidId);
            }
        };
        if (listener != null) listener.OnSupport(true, supplier);
        return INIT_OK;
    }

    private static String id(String seed) {
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
