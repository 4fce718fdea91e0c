package com.caldanex.scanner.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import com.caldanex.scanner.app.App
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.security.MessageDigest
import java.util.UUID

/**
 * Facts about the device for reports, the common request parameters and the web bridge. Every
 * getter answers "" (or -1 / false) instead of throwing when a fact cannot be read.
 */
object DeviceUtil {

    private const val KEY_DEVICE_ID = "device_id"

    fun getOsVersion(): String = Build.VERSION.RELEASE ?: ""

    fun getModel(): String = Build.MODEL ?: ""

    /** Maker and model, e.g. "Xiaomi MI 8" */
    fun getDeviceModel(): String = "${Build.MANUFACTURER ?: ""} ${getModel()}".trim()

    fun getBrand(): String = Build.BRAND ?: ""

    /** The vendor ROM's version (MIUI, EMUI, ColorOS, Funtouch, Flyme), else the build display id */
    fun getRomVersion(): String {
        val keys = arrayOf("ro.miui.ui.version.name", "ro.build.version.emui", "ro.build.version.opporom",
            "ro.vivo.os.build.display.id", "ro.build.display.id")
        for (key in keys) {
            val value = getSystemProperty(key)
            if (!value.isNullOrEmpty()) return value
        }
        return Build.DISPLAY ?: ""
    }

    @SuppressLint("PrivateApi")
    private fun getSystemProperty(key: String): String? = try {
        Class.forName("android.os.SystemProperties").getMethod("get", String::class.java).invoke(null, key) as String?
    } catch (e: Exception) {
        null
    }

    /** "wifi", "2g", "3g", "4g", "5g", "mobile" (unknown kind) or "none" */
    @Suppress("DEPRECATION")
    @SuppressLint("MissingPermission")
    fun getNetworkType(context: Context): String {
        val info = try {
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        } catch (e: Exception) {
            null
        }
        if (info == null || !info.isConnected) return "none"
        if (info.type == ConnectivityManager.TYPE_WIFI) return "wifi"
        if (info.type != ConnectivityManager.TYPE_MOBILE) return "mobile"
        return when (info.subtype) {
            TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_CDMA,
            TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN, TelephonyManager.NETWORK_TYPE_GSM -> "2g"
            TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_IWLAN -> "4g"
            TelephonyManager.NETWORK_TYPE_NR -> "5g"
            TelephonyManager.NETWORK_TYPE_UNKNOWN -> "mobile"
            else -> "3g"
        }
    }

    /** The SSID as Android gives it (in quotes), "" when unknown */
    @Suppress("DEPRECATION")
    fun getWifiSsid(context: Context): String? = try {
        (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).connectionInfo?.ssid ?: ""
    } catch (e: Exception) {
        ""
    }

    /** The first IPv4 address of an interface that is up and not loopback */
    fun getIntranetIp(context: Context): String {
        try {
            for (nif in NetworkInterface.getNetworkInterfaces()) {
                if (!nif.isUp || nif.isLoopback) continue
                nif.inetAddresses.toList().firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
                    ?.let { return it.hostAddress ?: "" }
            }
        } catch (e: Exception) {
        }
        return ""
    }

    /** The hardware address of wlan0 (or else of the first interface that has one), "" if none */
    fun getMacAddress(context: Context): String {
        try {
            val list = NetworkInterface.getNetworkInterfaces().toList().sortedBy { if (it.name == "wlan0") 0 else 1 }
            for (nif in list) {
                val mac = nif.hardwareAddress
                if (mac != null && mac.isNotEmpty()) {
                    return mac.joinToString(":") { String.format("%02X", it) }
                }
            }
        } catch (e: Exception) {
        }
        return ""
    }

    /** Battery charge in percent, -1 if unknown */
    fun getBatteryLevel(context: Context): Int {
        val intent: Intent? = try {
            context.applicationContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        } catch (e: Exception) {
            null
        }
        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        return if (level >= 0 && scale > 0) level * 100 / scale else -1
    }

    /** True when an su binary is on one of the usual paths */
    fun isRoot(): Boolean = arrayOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su",
        "/vendor/bin/su", "/su/bin/su", "/data/local/xbin/su", "/data/local/bin/su").any { File(it).exists() }

    /** This install's id: made once (a random UUID) and kept in SpUtil */
    @JvmOverloads
    fun getDeviceId(context: Context? = null): String {
        var id = SpUtil.getString(KEY_DEVICE_ID)
        if (id.isEmpty()) {
            synchronized(this) {
                id = SpUtil.getString(KEY_DEVICE_ID)
                if (id.isEmpty()) {
                    id = UUID.randomUUID().toString().replace("-", "")
                    SpUtil.putString(KEY_DEVICE_ID, id)
                }
            }
        }
        return id
    }

    /** The hardware's id: MD5 of the Android id and the build's fixed facts, the same after a reinstall */
    fun getUdid(): String {
        val source = getAndroidId(App.context) + Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE +
                Build.MANUFACTURER + Build.MODEL + Build.PRODUCT
        return MessageDigest.getInstance("MD5").digest(source.toByteArray()).joinToString("") { String.format("%02x", it) }
    }

    /** The first IMEI (readable with READ_PHONE_STATE below Android 10), "" otherwise */
    fun getImei(context: Context): String {
        val imei = try {
            ImeiUtil.getDeviceImeis(context)["imei1"]
        } catch (e: Exception) {
            null
        }
        return if (imei.isNullOrEmpty() || imei == "null") "" else imei
    }

    @SuppressLint("HardwareIds")
    fun getAndroidId(context: Context): String = try {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    } catch (e: Exception) {
        ""
    }

    fun getAppVersionCode(context: Context): Int = Util.getVersionCode(context)

    fun getVersionCode(context: Context): Int = getAppVersionCode(context)

    /** The plain version name, e.g. "1.1" */
    fun getAppVersionName(context: Context): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    } catch (e: Exception) {
        ""
    }
}
