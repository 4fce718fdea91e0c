/*
 * Builds analytics records and the positional device descriptor sent with each batch. saveRecord
 * turns an event into a six-element JSON array [timestamp, event, label, value, params1, params2]
 * and passes it to DataReportSaveUtil.appendLog. reportEvent and reportEventFull are entry points
 * that differ only in argument order and defaults. getDeviceInfo supplies the "rc" array that
 * DataReportManager attaches to each upload.
 */
package com.caldanex.scanner.datareport

import android.os.Build
import com.caldanex.scanner.app.App
import com.caldanex.scanner.config.LocalValue
import com.caldanex.scanner.util.DeviceUtil
import com.caldanex.scanner.util.LocationUtils
import com.caldanex.scanner.util.SpUtil
import com.caldanex.scanner.util.UmengUtil
import com.caldanex.scanner.util.Util
import org.json.JSONArray
import org.json.JSONException

object DataReportUtil {
    /**
     * Fields are read by position, so adding or removing one shifts every later field; the empty
     * strings and the fixed false hold their slots.
     */
    fun getDeviceInfo(): JSONArray {
        val jsonArray = JSONArray()
        val context = App.context
        val channel = UmengUtil.getChannel(context)
        val networkType = DeviceUtil.getNetworkType(context)
        jsonArray.put(DeviceUtil.getDeviceId())
        jsonArray.put(DeviceUtil.getImei(context))
        jsonArray.put(DeviceUtil.getAndroidId(context))
        jsonArray.put(SpUtil.getString("oaid"))
        jsonArray.put("")
        jsonArray.put("")
        jsonArray.put(DeviceUtil.getMacAddress(context))
        jsonArray.put("")
        jsonArray.put("android")
        jsonArray.put(DeviceUtil.getOsVersion())
        jsonArray.put(Build.VERSION.SDK_INT)
        jsonArray.put(Util.getVersionName(context))
        jsonArray.put(Util.getVersionCode(context))
        jsonArray.put(channel)
        jsonArray.put(DeviceUtil.getBatteryLevel(context))
        jsonArray.put(DeviceUtil.getModel())
        jsonArray.put(DeviceUtil.getBrand())
        // Uses the same SSID rule as DataReportManager.buildDeviceParams.
        val ssid = if (networkType == "wifi") {
            DeviceUtil.getWifiSsid(context)!!.replace(Regex("\""), "")
        } else {
            ""
        }
        jsonArray.put(ssid)
        jsonArray.put(networkType)
        jsonArray.put(DeviceUtil.getIntranetIp(context))
        jsonArray.put(DeviceUtil.isRoot())
        jsonArray.put(LocalValue.isFirstStart())
        jsonArray.put(false)
        jsonArray.put("")
        // 用户位置经纬度，获取不到时使用-1作为默认值
        val coordinates = LocationUtils.getCachedCoordinates()
        // Coordinates are used only when exactly two are cached; otherwise -1, -1 keeps the array
        // the same length.
        if (coordinates != null && coordinates.size == 2) {
            try {
                jsonArray.put(coordinates[0])
                jsonArray.put(coordinates[1])
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        } else {
            //给定默认值-1
            jsonArray.put(-1)
            jsonArray.put(-1)
        }
        return jsonArray
    }

    fun saveRecord(
        event: String?,
        label: String?,
        value: String?,
        params1: String?,
        params2: String?
    ) {
        // Only these four are defaulted to ""; a null event is stored as JSON null.
        val labelVal = label ?: ""
        val valueVal = value ?: ""
        val params1Val = params1 ?: ""
        val params2Val = params2 ?: ""

        val array = JSONArray()
        // The time is taken when the event is recorded, not when it is uploaded.
        array.put(System.currentTimeMillis())
        array.put(event)
        array.put(labelVal)
        array.put(valueVal)
        array.put(params1Val)
        array.put(params2Val)
        DataReportSaveUtil.appendLog(App.context, array.toString())
    }

    @JvmOverloads
    fun reportEvent(event: String?, params1: String?, params2: String? = null, value: String? = null) {
        saveRecord(event, null, value, params1, params2)
    }

    @JvmOverloads
    fun reportEventFull(
        event: String?,
        label: String?,
        value: String? = "",
        params1: String? = "",
        params2: String? = ""
    ) {
        saveRecord(event, label, value, params1, params2)
    }
}
