/*
 * Collects the analytics records queued in the local log file and uploads them in batches, along
 * with a separate device-info post. startHeartbeat schedules reportData(false) every 60 seconds.
 * Each tick first queues a heartbeat record, then drains the log through
 * DataReportSaveUtil.readLog, splits it on "###" and parses each chunk as a JSON array. The batch
 * is wrapped with the device array from DataReportUtil.getDeviceInfo, gzipped and posted.
 * stopAndReport cancels the timer and drains once more without adding a heartbeat record.
 */
package com.caldanex.scanner.datareport

import android.content.Context
import android.text.TextUtils
import com.caldanex.scanner.app.ActivityLifecycleCallbacksImpl
import com.caldanex.scanner.app.App
import com.caldanex.scanner.http.HttpManager
import com.caldanex.scanner.util.DeviceUtil
import com.caldanex.scanner.util.RxUtils
import com.caldanex.scanner.util.Util
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber
import java.util.concurrent.TimeUnit

class DataReportManager {
    /**
     * Kept so that startHeartbeat does not start a second timer while one runs, and so that
     * stopAndReport can cancel it.
     */
    private var heartbeatDisposable: Disposable? = null
    /**
     * Starts at construction time, so while the app is in the foreground the first device-info
     * post waits until 60 s after the manager is created.
     */
    private var lastReportTime: Long = System.currentTimeMillis()

    companion object {
        private var instance: DataReportManager? = null
        // Creates the manager on the first call and returns that same object afterwards.
        fun getInstance(): DataReportManager {
            if (instance == null) {
                instance = DataReportManager()
            }
            return instance!!
        }
    }

    /**
     * Flat string map for the device-info post; non-string values are turned into text, e.g. the
     * battery level and the root flag via toString.
     */
    private fun buildDeviceParams(context: Context): Map<String, String> {
        val params = HashMap<String, String>()

        params["os_ver"] = DeviceUtil.getOsVersion()
        params["model"] = DeviceUtil.getModel()
        params["brand"] = DeviceUtil.getBrand()
        params["intranet_ip"] = DeviceUtil.getIntranetIp(context)

        val networkType = DeviceUtil.getNetworkType(context)
        // The SSID is only read on "wifi", with all double quotes removed, so "\"Home\"" becomes
        // Home.
        val ssid = if (networkType == "wifi") {
            DeviceUtil.getWifiSsid(context)!!.replace(Regex("\""), "")
        } else {
            ""
        }
        params["ssid"] = ssid
        params["network_type"] = networkType
        params["mac"] = DeviceUtil.getMacAddress(context)
        params["battery"] = DeviceUtil.getBatteryLevel(context).toString()
        params["is_simulator"] = "0"
        params["is_root"] = DeviceUtil.isRoot().toString()
        params["device_feature"] = ""

        return params
    }

    /**
     * isFinal is false on timer ticks and true from stopAndReport.
     */
    private fun reportData(isFinal: Boolean) {
        var heartbeatEvent = ""
        if (!isFinal) {
            heartbeatEvent = "app_heartbeat"
            // The heartbeat record is appended before the log is read, so it goes out in this same
            // batch.
            DataReportUtil.reportEventFull(heartbeatEvent, null)
        }

        val jsonObject = HashMap<String, Any>()
        val jsonArray = JSONArray()
        // readLog empties the file as it reads, so each record is taken once; anything appended
        // later waits for the next drain.
        var dataStr = DataReportSaveUtil.readLog(App.context)
        if (TextUtils.isEmpty(dataStr)) {
            // This return comes before the try, so an empty log also skips the device-info post in
            // the finally block.
            return
        }
        // Every record ends with "###", and split keeps a trailing empty chunk, which is not valid
        // JSON: "[a]###[b]###" becomes "[a]###[b]", giving two chunks.
        if (dataStr.endsWith("###")) {
            dataStr = dataStr.substring(0, dataStr.length - 3)
        }
        Timber.i("sendDataReport：$dataStr")
        val dataArray = dataStr.split("###".toRegex()).toTypedArray()
        if (dataArray.size <= 0) {
            return
        }
        try {
            // A chunk that is not a JSON array throws here, which skips the upload of the whole
            // batch; the finally block still runs.
            try {
                for (i in dataArray.indices) {
                    val mData = JSONArray(dataArray[i])
                    jsonArray.put(mData)
                }
                // Payload layout: "rd" holds the list of record arrays, "rc" the positional device
                // array and "v" the format number 1.
                jsonObject["rd"] = jsonArray
                jsonObject["rc"] = DataReportUtil.getDeviceInfo()
                jsonObject["v"] = 1
                val jsonString = JSONObject(jsonObject).toString()
                val compressedBytes = Util.gzipCompress(jsonString)
                val requestBody = RequestBody.create(
                    MediaType.parse("application/gzip-json"),
                    compressedBytes
                )
                // The outcome is only logged; records already read from the file are not written
                // back on error.
                HttpManager.getApi().postGzipJson("https://log.report.example/api/v1/report/l/b", requestBody)
                    .compose(RxUtils.applySchedulers())
                    .subscribe(object : Observer<ResponseBody> {
                        override fun onSubscribe(d: Disposable) {}
                        override fun onNext(responseBody: ResponseBody) {
                            Timber.i("sendDataReport success")
                        }

                        override fun onError(e: Throwable) {
                            Timber.i("sendDataReport error")
                        }

                        override fun onComplete() {}
                    })
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } finally {
            // 前台时一分钟内最多上传一次设备信息
            if (!ActivityLifecycleCallbacksImpl.isInForeground() || System.currentTimeMillis() - lastReportTime >= 60 * 1000) {
                lastReportTime = System.currentTimeMillis()

                // 上传设备信息
                val observable: Observable<ResponseBody> =
                    HttpManager.getApi().postData(
                        buildDeviceParams(
                            App.context
                        )
                    )
                // Errors are ignored so that the heartbeat keeps running.
                observable.compose(RxUtils.applySchedulers())
                    .subscribe(object : Observer<ResponseBody> {
                        override fun onSubscribe(d: Disposable) {}
                        override fun onNext(responseBody: ResponseBody) {
                        }

                        override fun onError(e: Throwable) {
                            // 处理失败，不影响心跳执行
                        }

                        override fun onComplete() {}
                    })
            }
        }
    }


    /**
     * Once the timer is disposed, a later startHeartbeat creates a fresh one.
     */
    fun stopAndReport() {
        if (heartbeatDisposable != null) {
            if (!heartbeatDisposable!!.isDisposed) {
                heartbeatDisposable!!.dispose()
            }
        }
        reportData(true)
    }

    fun startHeartbeat() {
        // Returns only if a live timer exists; a disposed one is replaced.
        if (heartbeatDisposable != null) {
            if (!heartbeatDisposable!!.isDisposed) {
                return
            }
        }
        // The first tick fires after 60 s and then every 60 s; ticks are moved to the main thread,
        // so reportData and lastReportTime are always used on that thread.
        heartbeatDisposable = Observable.interval(60, 60, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<Long> {
                override fun accept(t: Long) {
                    reportData(false)
                }

            })
    }
}
