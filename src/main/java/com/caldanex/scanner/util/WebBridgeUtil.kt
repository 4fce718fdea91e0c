/*
 * Exposes a fixed set of native operations to JavaScript running in a BridgeWebView.
 * registerHandler stores the activity and web view, then registers each name with one shared
 * BridgeHandler. When the page calls a name, that handler uses reflection to find the declared
 * method of this class with the same name and invokes it with the activity, the raw data string
 * and the reply callback. Each method parses its data as plain text, a JSON object or a JSON
 * array, does its work (screens, storage, HTTP, payment) and answers through the callback, often
 * later on the main thread. Rx subscriptions are collected in one CompositeDisposable, and
 * onDestroy drops the activity and web view, so bridge calls that arrive after it are ignored.
 */
package com.caldanex.scanner.util

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.github.lzyzsd.jsbridge.CallBackFunction
import com.gyf.immersionbar.ImmersionBar
import com.caldanex.scanner.config.LocalValue
import com.caldanex.scanner.config.UserUtil
import com.caldanex.scanner.datareport.DataReportUtil
import com.caldanex.scanner.entity.OrderEntity
import com.caldanex.scanner.entity.PayCallbackEntity
import com.caldanex.scanner.entity.UserEntity
import com.caldanex.scanner.http.HttpManager
import com.caldanex.scanner.http.HttpSubscriber
import com.caldanex.scanner.ui.activity.WebViewActivity
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.HttpException
import timber.log.Timber

/**
 * Holds one activity and web view pair at a time: registerHandler overwrites both fields, so each
 * instance serves one page and its bridge.
 */
@NotProguard
class WebBridgeUtil {
    /**
     * Listener for the payment currently in progress; pay replaces it on each new order and
     * onDestroy unregisters it, so at most one listener from this instance is registered with
     * PayListenerUtils.
     */
    private var payResultListener: PayResultListener? = null
    private val diaLogDisposable: MutableMap<String, Disposable> = HashMap()

    /**
     * js调用原生方法
     */
    private var bridgeHandler: BridgeHandler? = null
    /**
     * Passed as the context argument to every dispatched method and checked by the shared handler;
     * once onDestroy sets it to null, page calls get no reply.
     */
    private var mActivity: FragmentActivity? = null
    /**
     * Only setWebViewHeight reads this, to change the page's layout height.
     */
    private var mWebView: BridgeWebView? = null
    /**
     * Set through setPostImageListener and released in onDestroy.
     */
    private var postImageListener: PostImageListener? = null

    /**
     * Replies with UserUtil's JSON string unchanged; the data argument is not read.
     */
    private fun getUserInfo(context: Context, data: String, callback: CallBackFunction) {
        val jsonUserInfo = UserUtil.getUserInfoJson(context)
        callback.onCallBack(jsonUserInfo)
    }

    /**
     * Builds a JSON object of device identifiers. Any exception during the puts is swallowed and
     * the object built so far is still sent, so if getMacAddress threw, the reply would carry udid
     * through imei2 but no mac, os fields, model or oaid.
     */
    private fun getDeviceData(context: Context, data: String, callback: CallBackFunction?) {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("udid", DeviceUtil.getUdid())
            jsonObject.put("device_id", DeviceUtil.getDeviceId(context))
            jsonObject.put("android_id", DeviceUtil.getAndroidId(context))
            // The IMEI map is fetched once per key; a null or empty value is sent as an empty
            // string, so both keys are present whenever these lines run.
            val imei1 = ImeiUtil.getDeviceImeis(context)["imei1"]
            val imei2 = ImeiUtil.getDeviceImeis(context)["imei2"]
            jsonObject.put("imei1", if (Util.isNullOrEmpty(imei1)) "" else imei1)
            jsonObject.put("imei2", if (Util.isNullOrEmpty(imei2)) "" else imei2)
            jsonObject.put("mac", DeviceUtil.getMacAddress(context))
            // Sent as the integer API level, while os_ver below is whatever string DeviceUtil
            // returns.
            jsonObject.put("os_ver_code", Build.VERSION.SDK_INT)
            jsonObject.put("os_ver", DeviceUtil.getOsVersion())
            jsonObject.put("model", DeviceUtil.getModel())
            // Read from SpUtil under the "oaid" key, so it is only as current as the last value
            // stored there.
            jsonObject.put("oaid", SpUtil.getString("oaid"))
        } catch (e: Exception) {
        }
        callback?.onCallBack(jsonObject.toString())
    }

    /**
     * Replies only after the asynchronous refresh finishes: "0" when new user data arrived, "-1"
     * on any error.
     */
    private fun refreshUserInfo(context: Context, data: String, callback: CallBackFunction) {
        UserUtil.refreshUserData(
            Consumer<UserEntity> { callback.onCallBack("0") },
            Consumer<Throwable> { callback.onCallBack("-1") }
        )
    }

    /**
     * Opens the SMS composer with no recipient and the page text as the body. The reply is sent at
     * once, so it reports that the composer was started, not that a message was sent.
     */
    private fun sendSms(context: Context, data: String, callback: CallBackFunction) {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"))
        intent.putExtra("sms_body", data)
        context.startActivity(intent)
        callback.onCallBack(null)
    }

    /**
     * Replies "0" when logged in and "-1" otherwise, as strings.
     */
    private fun currentLoginState(context: Context, data: String, callback: CallBackFunction) {
        val result =
            if (UserUtil.isLoggedIn()) 0 else -1
        callback.onCallBack(result.toString())
    }

    /**
     * is_vip is sent as the string "true" or "false". putOpt does nothing when the value is null,
     * so vip_expired_at is left out instead of being sent as null.
     */
    private fun isVip(context: Context, data: String, callback: CallBackFunction) {
        val json = JSONObject()
        json.putOpt("is_vip", UserUtil.isVip().toString())
        json.putOpt("vip_expired_at", UserUtil.vipExpiredAt)
        callback.onCallBack(json.toString())
    }

    private fun copyText(context: Context, data: String, callback: CallBackFunction) {
        // The whole data string is copied as is; the page gets a null reply right after.
        Util.copyToClipboard(context, data)
        callback.onCallBack(null)
    }

    private fun showToast(context: Context, data: String, callback: CallBackFunction) {
        // data is shown as the toast text without parsing.
        ToastUtil.showToastText(data)
        callback.onCallBack(null)
    }

    /**
     * 打开qq群
     *
     * @param context
     * @param data     群号
     * @param callback
     */
    private fun openQQGroup(context: Context, data: String, callback: CallBackFunction) {
        // An empty group number opens nothing, but the page still gets its reply below.
        if (!TextUtils.isEmpty(data)) {
            Util.openQqCard(context, data)
        }
        callback.onCallBack(null)
    }

    /**
     * 注册js可调用的方法
     *
     * @param bridge
     * @param funcName
     */
    private fun register(bridge: BridgeWebView?, funcName: String?) {
        // One handler object serves every registered name. It receives the called method name as
        // an argument and dispatches on that, so adding a bridge call needs only a register line
        // and a method of the same name.
        if (bridgeHandler == null) {
            bridgeHandler = object : BridgeHandler {
                override fun handler(method: String, data: String, callback: CallBackFunction) {
                    // Logs a timestamp, the payload and the method name for every page call.
                    Timber.i(System.currentTimeMillis().toString() + "data:" + data + " method:" + method)
                    // Both checks guard against calls arriving after onDestroy, when mActivity has
                    // been cleared.
                    if (bridge != null && mActivity != null) {
                        // The activity is passed as the Context argument, so every dispatched
                        // method can treat context as an Activity.
                        val result = reflectMethod(
                            mActivity!!,
                            method, arrayOf<Any>(mActivity!!, data, callback)
                        )
                        // Kotlin methods returning Unit are void in bytecode, so invoke returns
                        // null for them and this branch only replies for methods that return a
                        // value; the methods here reply through the callback themselves.
                        if (result != null) {
                            callback.onCallBack(result.toString())
                        }
                    }
                }
            }
        }
        // Binds the page-visible name to the shared handler; the BridgeWebView must be non-null.
        bridge!!.registerHandler(funcName, bridgeHandler)
    }

    /**
     * 通过反射机制调用方法
     *
     * @param context    上下文
     * @param methodName 方法名
     * @param params     参数对象
     * @return 方法的返回值
     */
    private fun reflectMethod(
        context: Context, methodName: String,
        params: Array<Any>
    ): Any? {
        // declaredMethods lists this class's own methods, private ones included, matched by exact
        // name only. The first match is invoked with the three-element array, so a bridge method
        // must take (Context, String, CallBackFunction).
        for (method in WebBridgeUtil::class.java.declaredMethods) {
            if (methodName == method.name) {
                try {
                    return method.invoke(this, *params)
                } catch (e: IllegalAccessException) {
                    // An access failure is only logged and the page gets no reply.
                    e.printStackTrace()
                } catch (e: InvocationTargetException) {
                    // InvocationTargetException wraps an exception thrown inside the called
                    // method, for example the JSONException that pay throws for {"product_id":1}
                    // without "payment".
                    e.printStackTrace()
                    // the page still gets an answer when a handler fails
                    (params.last() as? CallBackFunction)?.onCallBack(null)
                }
                // The search stops at the first name match, whether or not the call succeeded.
                return null
            }
        }
        // An unknown method name returns null without any reply to the page.
        return null
    }

    /**
     * 打开指定的原生Activity，不需要传入参数
     *
     * @param context
     * @param data     Activity类名
     * @param callback
     */
    private fun openActivity(context: Context, data: String, callback: CallBackFunction) {
        // Wraps a bare class name into {"name": data} and delegates, so both entry points share
        // one launch path; for example "AboutActivity" becomes {"name":"AboutActivity"}.
        val json = JSONObject()
        try {
            json.put("name", data)
            openActivityWithParams(context, json.toString(), callback)
        } catch (e: JSONException) {
            e.printStackTrace()
            callback.onCallBack(null)
        }
    }

    /**
     * 打开指定的原生Activity，需要传入参数
     *
     * @param context
     * @param data     json字符串，包含 name 和 params
     * @param callback
     */
    private fun openActivityWithParams(
        context: Context,
        data: String,
        callback: CallBackFunction
    ) {
        try {
            val json = JSONObject(data)
            // optString returns an empty string when "name" is missing, which goes to the prefixed
            // lookup below and ends in ClassNotFoundException.
            val className = json.optString("name")
            val params = json.optJSONObject("params")
            var clazz: Class<*>? = null
            // Names that start with the app's package are loaded as full class names; any other
            // name is treated as a simple name and gets a fixed activity package prepended, so
            // "AboutActivity" is looked up under that package.
            if (className.startsWith(context.packageName)) {
                clazz = Class.forName(className)
            } else {
                clazz = Class.forName("com.caldanex.callshow.mvp.ui.activity.$className")
            }
            val intent = Intent(context, clazz)
            // Only String, Int, Boolean and Double values become extras. org.json parses whole
            // numbers that fit an int as Integer and larger ones as Long, so {"count":3} is passed
            // while {"ts":12345678901}, nested objects, arrays and nulls are dropped.
            if (params != null && params.length() > 0) {
                for (key in params.keys()) {
                    val value = params.opt(key)
                    if (value is String) {
                        intent.putExtra(key, value)
                    } else if (value is Int) {
                        intent.putExtra(key, value)
                    } else if (value is Boolean) {
                        intent.putExtra(key, value)
                    } else if (value is Double) {
                        intent.putExtra(key, value)
                    }
                }
            }
            // A non-Activity context has no task to start into, so NEW_TASK is needed there.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        callback.onCallBack(null)
    }

    /**
     * 打开Webview页面
     *
     * @param context
     * @param data     H5的url
     * @param callback
     */
    private fun openUrl(context: Context, data: String, callback: CallBackFunction) {
        // Opens the URL in the app's own WebViewActivity; the reply does not wait for that page.
        WebViewActivity.openUrl(context, data)
        callback.onCallBack(null)
    }

    /**
     * 打开外部浏览器页面
     *
     * @param context
     * @param data     H5的url
     * @param callback
     */
    private fun openExternalUrl(context: Context, data: String, callback: CallBackFunction) {
        // Uses a generic VIEW intent so the system picks the handling app. If none exists,
        // startActivity throws and reflectMethod's InvocationTargetException branch sends the null
        // reply.
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.data = Uri.parse(data)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        callback.onCallBack(null)
    }

    /**
     * 获取版本号
     *
     * @param context
     * @param data
     * @param callback
     */
    private fun getAppVersion(context: Context, data: String, callback: CallBackFunction) {
        // Replies with the version code as a string.
        val appVer = DeviceUtil.getVersionCode(context)
        callback.onCallBack(appVer.toString())
    }

    /**
     * 获取状态栏高度
     *
     * @param context
     * @param data
     * @param callback
     */
    private fun getStatusBarHeight(context: Context, data: String, callback: CallBackFunction) {
        val statusBarHeight = Util.getStatusBarHeight(context)
        // Converts the pixel height to dp by dividing by the screen density; for example 72 px at
        // density 3.0 replies "24.0".
        val result = (statusBarHeight / context.resources.displayMetrics.density).toString()
        callback.onCallBack(result)
    }

    private fun closePage(context: Context, data: String, callback: CallBackFunction) {
        (context as Activity).finish()
        callback.onCallBack(null)
    }

    /**
     * 设置webview高度
     *
     * @param context
     * @param data     高度的值，单位：dp
     * @param callback
     */
    private fun setWebViewHeight(context: Context, data: String, callback: CallBackFunction) {
        // The change is posted onto the web view's message queue, and data is read as a dp value,
        // so "200" sets a height of dpToPx(200f) pixels.
        if (mWebView != null) {
            mWebView!!.post(object : Runnable {
                override fun run() {
                    val layoutParams = mWebView!!.layoutParams
                    layoutParams.height = DensityUtil.dpToPx(data.toFloat())
                    mWebView!!.layoutParams = layoutParams
                }
            })
        }
    }

    /**
     * 获取App渠道及版本信息
     *
     * @param context
     * @param data
     * @param callback
     */
    private fun getAppConfig(context: Context, data: String, callback: CallBackFunction) {
        // Replies with whatever string SpUtil holds under "AppConfigValue".
        if (callback != null) {
            callback.onCallBack(SpUtil.getString("AppConfigValue"))
        }
    }

    /**
     * 发起网络请求
     *
     * @param context
     * @param data     json字符串，包含 url、method、data、headers
     * @param callback
     */
    private fun request(context: Context, data: String, callback: CallBackFunction) {
        // Expects {"url","method","data","headers"}; the body and header objects are flattened
        // into string maps before the call.
        try {
            val json = JSONObject(data)
            val url = json.optString("url")
            val method = json.optString("method")
            val body = json.optJSONObject("data")
            val headers = json.optJSONObject("headers")
            // With an empty or missing method, no request is made.
            if (!Util.isNullOrEmpty(method)) {
                var params: MutableMap<String, String> = HashMap()
                if (body != null) {
                    val iterator = body.keys()
                    while (iterator.hasNext()) {
                        val key = iterator.next()
                        params[key] = body.getString(key)
                    }
                }
                var kv: MutableMap<String, String> = HashMap()
                if (headers != null) {
                    val iterator = headers.keys()
                    while (iterator.hasNext()) {
                        val key = iterator.next()
                        kv[key] = headers.getString(key)
                    }
                }
                var observable: Observable<ResponseBody>? = null
                // Verb matching ignores case, so "GET" and "Post" are accepted; any other verb,
                // such as "delete", gets the error text below.
                if (Util.equalsIgnoreCaseNullable("get", method)) {
                    observable = HttpManager.getOrCreateInstance()!!.get(url, params, kv)
                } else if (Util.equalsIgnoreCaseNullable("post", method)) {
                    observable = HttpManager.getOrCreateInstance()!!.post(url, params, kv)
                } else if (Util.equalsIgnoreCaseNullable("put", method)) {
                    observable = HttpManager.getOrCreateInstance()!!.put(url, params, kv)
                }
                if (observable != null) {
                    // Delivers results on the main thread, and the subscription is added to the
                    // composite so onDestroy cancels requests still in flight.
                    observable.compose(RxUtils.mainThread())
                        .subscribe(object : Observer<ResponseBody> {
                            override fun onSubscribe(d: Disposable) {
                                addDispose(d)
                            }

                            override fun onNext(responseBody: ResponseBody) {
                                try {
                                    // The raw response body is sent back as text, with no status
                                    // code or headers.
                                    callback.onCallBack(responseBody.string())
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                    callback.onCallBack(e.message)
                                }
                            }

                            override fun onError(e: Throwable) {
                                // For an HTTP error status raised by Retrofit, the server's error
                                // body is returned when it can be read, so a 400 with a JSON error
                                // payload reaches the page as that JSON; other failures send only
                                // the exception message.
                                if (e is HttpException) {
                                    if (e.response() != null) {
                                        val errorBody = e.response()!!.errorBody()
                                        if (errorBody != null) {
                                            try {
                                                callback.onCallBack(
                                                    e.response()!!.errorBody()!!
                                                        .string()
                                                )
                                                return
                                            } catch (ex: IOException) {
                                                ex.printStackTrace()
                                            }
                                        }
                                    }
                                }
                                callback.onCallBack(e.message)
                            }

                            // onNext already carries the single response, so completion needs no
                            // reply.
                            override fun onComplete() {}
                        })
                } else {
                    callback.onCallBack("请求方式错误,请输入 get or post or put 请求")
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * 上报埋点数据
     *
     * @param context
     * @param data     json字符串，包含 key、route、uid、custom_params、custom_params2
     * @param callback
     */
    private fun sendReportData(context: Context, data: String, callback: CallBackFunction) {
        // optString returns an empty string for any missing key, so the event is still reported
        // with blank fields.
        try {
            val json = JSONObject(data)
            val key = json.optString("key")
            val route = json.optString("route")
            val uid = json.optString("uid")
            val customParams = json.optString("custom_params")
            val customParams2 = json.optString("custom_params2")
            DataReportUtil.reportEventFull(key, route, uid, customParams, customParams2)
            // The reply comes after the report call, and only when the JSON parsed.
            callback.onCallBack(null)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * 弹出提示框
     *
     * @param context
     * @param data
     * @param callback
     */
    private fun alert(context: Context, data: String, callback: CallBackFunction) {
        // The dialog cannot be dismissed by back or outside taps, so the "1" reply means the user
        // pressed the button, and the page can wait on it.
        AlertDialog.Builder(context)
            .setMessage(data)
            .setPositiveButton("我知道了", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    dialog.dismiss()
                    callback.onCallBack("1")
                }
            })
            .setCancelable(false)
            .show()
    }

    /**
     * 获取本地的值
     *
     * @param context
     * @param data
     * @param callback
     */
    private fun getLocalStorageItem(context: Context, data: String, callback: CallBackFunction) {
        // An empty key replies null at once, without touching storage.
        if (Util.isNullOrEmpty(data)) {
            callback.onCallBack(null)
            return
        }
        // Reads from JsSpUtil, the persistent store behind all the LocalStorage methods, passing
        // an empty string as the default.
        val value = JsSpUtil.getInstance().getString(data, "")
        if (value != null) {
            callback.onCallBack(value)
        } else {
            callback.onCallBack(null)
        }
    }

    /**
     * 获取本地的值
     *
     * @param context
     * @param data     json字符串["key1","key2"]
     * @param callback
     */
    private fun getLocalStorageItems(context: Context, data: String, callback: CallBackFunction) {
        try {
            val jsonArray = JSONArray(data)
            // An empty array means every key: "[]" returns the whole store as one JSON object.
            if (jsonArray.length() == 0) {
                val all = JsSpUtil.getInstance().all
                val json = JSONObject()
                for (entry in all) {
                    json.put(entry.key(), entry.value())
                }
                callback.onCallBack(json.toString())
            } else {
                // For ["a","b"], each key JsSpUtil returns a non-null value for becomes one entry
                // of the reply object.
                val map: MutableMap<String, String> = HashMap()
                var i = 0
                val len = jsonArray.length()
                while (i < len) {
                    val key = jsonArray.getString(i)
                    val value = JsSpUtil.getInstance().getString(key, "")
                    if (value != null) {
                        map[key] = value
                    }
                    i++
                }
                callback.onCallBack(JSONObject(map).toString())
                map.clear()
            }
        } catch (e: JSONException) {
            // A payload that is not a JSON array replies null.
            e.printStackTrace()
            callback.onCallBack(null)
        }
    }

    /**
     * 设置本地值
     *
     * @param context
     * @param data     json字符串{"key1": "value1"}
     * @param callback
     */
    private fun setLocalStorageItem(context: Context, data: String, callback: CallBackFunction) {
        try {
            val json = JSONObject(data)
            // Every value is stored as a string, so {"n":5} is saved as "5".
            for (key in json.keys()) {
                JsSpUtil.getInstance().put(key, json.getString(key))
            }
        } catch (e: JSONException) {
            // On bad JSON nothing is written, but the page still gets the null reply.
            e.printStackTrace()
        }
        callback.onCallBack(null)
    }

    /**
     * 删除本地值
     *
     * @param context
     * @param data
     * @param callback
     */
    private fun delLocalStorageItem(context: Context, data: String, callback: CallBackFunction) {
        try {
            val jsonArray = JSONArray(data)
            // An empty array clears the whole store, the same as clearLocalStorage, so "[]" is not
            // a no-op.
            if (jsonArray.length() == 0) {
                JsSpUtil.getInstance().clear()
            } else {
                var i = 0
                val len = jsonArray.length()
                while (i < len) {
                    val key = jsonArray.getString(i)
                    JsSpUtil.getInstance().remove(key)
                    i++
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        callback.onCallBack(null)
    }

    /**
     * 清除本地值
     *
     * @param context
     * @param data
     * @param callback
     */
    private fun clearLocalStorage(context: Context, data: String, callback: CallBackFunction) {
        // Empties JsSpUtil entirely, shared by every page that uses this bridge.
        JsSpUtil.getInstance().clear()
        callback.onCallBack(null)
    }

    /**
     * 获取内存的值
     *
     * @param context  上下文
     * @param data     key
     * @param callback 结果回调
     */
    private fun getSessionStorageItem(context: Context, data: String, callback: CallBackFunction) {
        // The Session methods work on LocalValue.paramMap instead of JsSpUtil; an empty key
        // replies null.
        if (TextUtils.isEmpty(data)) {
            callback.onCallBack(null)
            return
        }
        // Replies null for a missing key, so the page cannot tell a missing key from an empty one.
        if (LocalValue.paramMap.containsKey(data)) {
            callback.onCallBack(LocalValue.paramMap[data])
        } else {
            callback.onCallBack(null)
        }
    }

    /**
     * 获取内存的值
     *
     * @param context
     * @param data     json字符串["key1","key2"]
     * @param callback
     */
    private fun getSessionStorageItems(context: Context, data: String, callback: CallBackFunction) {
        try {
            val jsonArray = JSONArray(data)
            // An empty array returns the whole map as one JSON object.
            if (jsonArray.length() == 0) {
                val map = LocalValue.paramMap
                callback.onCallBack(JSONObject(map).toString())
            } else {
                val map: MutableMap<String, String> = HashMap()
                var i = 0
                val len = jsonArray.length()
                while (i < len) {
                    val key = jsonArray.getString(i)
                    // Keys not present in the map are left out of the reply instead of being sent
                    // as null.
                    if (LocalValue.paramMap.containsKey(key)) {
                        map[key] = LocalValue.paramMap[key]!!
                    }
                    i++
                }
                callback.onCallBack(JSONObject(map).toString())
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            callback.onCallBack(null)
        }
    }

    /**
     * 设置内存的值
     *
     * @param context  上下文
     * @param data     json字符串{"key1": "value1"}
     * @param callback 结果回调
     */
    private fun setSessionStorageItem(context: Context, data: String, callback: CallBackFunction) {
        try {
            val json = JSONObject(data)
            for (key in json.keys()) {
                // Values are stored as strings, the same as setLocalStorageItem.
                LocalValue.paramMap[key] = json.getString(key)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        callback.onCallBack(null)
    }

    /**
     * 删除内存值
     *
     * @param context
     * @param data
     * @param callback
     */
    private fun delSessionStorageItem(context: Context, data: String, callback: CallBackFunction) {
        try {
            val jsonArray = JSONArray(data)
            // An empty array clears the whole map, the same as clearSessionStorage.
            if (jsonArray.length() == 0) {
                LocalValue.paramMap.clear()
            } else {
                var i = 0
                val len = jsonArray.length()
                while (i < len) {
                    val key = jsonArray.getString(i)
                    LocalValue.paramMap.remove(key)
                    i++
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        callback.onCallBack(null)
    }

    /**
     * 清除内存值
     *
     * @param context
     * @param data
     * @param callback
     */
    private fun clearSessionStorage(context: Context, data: String, callback: CallBackFunction) {
        // Empties the shared map for every page that uses it.
        LocalValue.paramMap.clear()
        callback.onCallBack(null)
    }

    /**
     * 隐藏标题栏
     *
     * @param context
     * @param data
     * @param callback
     */
    private fun hintTitle(context: Context, data: String, callback: CallBackFunction) {
        // Only WebViewActivity can hide its title bar; the reply is "1" when it did and "0"
        // otherwise.
        if (mActivity is WebViewActivity) {
            (mActivity as WebViewActivity?)!!.hintTitle()
            callback.onCallBack("1")
        } else {
            callback.onCallBack("0")
        }
    }

    /**
     * 修改状态栏字体颜色
     *
     * @param context
     * @param data     1 深色字体
     * @param callback
     */
    private fun statusBarDartFont(context: Context, data: String, callback: CallBackFunction) {
        // Dark status-bar text is used only when data is exactly "1"; any other value selects
        // light text. The reply reports whether the host was a WebViewActivity.
        if (mActivity is WebViewActivity) {
            ImmersionBar.with(mActivity!!)
                .statusBarDarkFont(TextUtils.equals(data, "1"))
                .init()
            callback.onCallBack("1")
        } else {
            callback.onCallBack("0")
        }
    }

    /**
     * 发起支付
     *
     * @param context
     * @param data     json字符串，包含 product_id 和 payment
     * @param callback
     */
    private fun pay(context: Context, data: String, callback: CallBackFunction) {
        // Empty data shows a toast and returns without any reply.
        if (data.isEmpty()) {
            ToastUtil.showToastText("参数不可为空")
            return
        }
        // product_id and payment must both be integers. A missing or bad field throws here, and
        // reflectMethod's InvocationTargetException branch sends the null reply.
        val json = JSONObject(data)
        val productId = json.getInt("product_id")
        val payment = json.getInt("payment")
        // Creates the order on the server first; the payment SDK starts only once the order and
        // its sign params arrive on the main thread.
        HttpManager.getOrCreateInstance()!!.createOrder(productId, payment)
            .compose(RxUtils.ioThread())
            .compose(RxUtils.mainThread())
            .subscribe(object : HttpSubscriber<OrderEntity>() {
                override fun onSubscribe(d: Disposable) {
                    addDispose(d)
                }

                override fun onNext(orderEntity: OrderEntity) {
                    // Starts the chosen payment channel with the server-signed parameters, then
                    // swaps in a listener tied to this order's id and callback.
                    PayUtils.getInstance(mActivity!!).startPay(payment, orderEntity.sign_params)
                    // Removing the previous listener keeps an older order's callback from also
                    // reacting to this payment's result.
                    if (payResultListener != null) {
                        PayListenerUtils.getInstance().removeListener(payResultListener!!)
                    }
                    payResultListener = object : PayResultListener {
                        override fun onSuccess() {
                            // The payment type picks the order-query endpoint: the WeChat type
                            // queries WeChat, and any other value queries Alipay.
                            val observable =
                                if (payment == PayUtils.getTypeWechat()) HttpManager.getOrCreateInstance()!!.queryWechatOrder(
                                    orderEntity.order_id
                                ) else HttpManager.getOrCreateInstance()!!.queryAlipayOrder(orderEntity.order_id)
                            observable
                                .compose(RxUtils.ioThread())
                                .compose(RxUtils.mainThread())
                                .subscribe(object : HttpSubscriber<PayCallbackEntity>() {
                                    override fun onSubscribe(d: Disposable) {
                                        addDispose(d)
                                    }

                                    override fun onNext(payCallbackEntity: PayCallbackEntity) {
                                        // An empty vip_expired_at means the server did not confirm
                                        // membership for the order, so the page gets "-1".
                                        if (payCallbackEntity.vip_expired_at.isNullOrEmpty()) {
                                            callback.onCallBack("-1")
                                            return
                                        }
                                        // Both refresh outcomes reply "0", since the server has
                                        // already confirmed the payment and a failed refresh of
                                        // local user data does not change that.
                                        UserUtil.refreshUserData(
                                            Consumer { callback.onCallBack("0") },
                                            Consumer { callback.onCallBack("0") })
                                    }

                                    override fun onError(e: Throwable) {
                                        super.onError(e)
                                        callback.onCallBack("-1")
                                    }
                                })
                        }

                        // Failure and cancel both reply "-1", so the page cannot tell them apart.
                        override fun onFailure() {
                            callback.onCallBack("-1")
                        }

                        override fun onCancel() {
                            callback.onCallBack("-1")
                        }
                    }
                    // Registered only after startPay has been called.
                    PayListenerUtils.getInstance().addListener(payResultListener!!)
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    callback.onCallBack("-1")
                }
            })
    }

    /**
     * 设置导航右侧按钮
     *
     * @param context
     * @param data
     * @param callback
     */
    private fun setTitleBarRightButton(context: Context, data: String, callback: CallBackFunction) {
        // data is handed to setTitleRight unchanged, and the empty reply is sent whether or not
        // the host was a WebViewActivity.
        if (mActivity is WebViewActivity) {
            (mActivity as WebViewActivity?)!!.setTitleRight(data)
        }
        callback.onCallBack("")
    }

    /**
     * 获取会员商品列表
     *
     * @param context
     * @param data
     * @param callback
     */
    private fun vipProductList(context: Context, data: String, callback: CallBackFunction) {
        // Fetches the membership product list and returns the raw body to the page.
        HttpManager.getOrCreateInstance()!!.vipProducts()
            .compose(RxUtils.mainThread())
            .subscribe(object : HttpSubscriber<ResponseBody>() {
                override fun onSubscribe(d: Disposable) {
                    addDispose(d)
                }

                override fun onNext(responseBody: ResponseBody) {
                    callback.onCallBack(responseBody.string())
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    // Errors reply with an empty string, so an empty reply means the list could
                    // not be loaded.
                    callback.onCallBack("")
                }
            })
    }

    fun setPostImageListener(postImageListener: PostImageListener?) {
        // Only stores the listener; onDestroy clears it.
        this.postImageListener = postImageListener
    }

    fun setPostImageListener(postImageListener: PostImageListener, function: () -> Unit) {
    }

    /**
     * Tears down in an order that stops late results from reaching a closed page: it disposes the
     * map's entries, detaches PayUtils from the activity, drops the references the shared handler
     * checks, unregisters the payment listener and clears the composite, which cancels pending
     * requests.
     */
    fun onDestroy() {
        val it = diaLogDisposable.values.iterator()
        while (it.hasNext()) {
            it.next().dispose()
        }
        PayUtils.getInstance(mActivity!!).clearActivity()
        if (mActivity != null) {
            mActivity = null
        }
        if (bridgeHandler != null) {
            bridgeHandler = null
        }
        if (mWebView != null) {
            mWebView = null
        }
        if (postImageListener != null) {
            postImageListener = null
        }
        if (payResultListener != null) {
            // Unregistering keeps a payment result that arrives after the page closes from running
            // this page's callback.
            PayListenerUtils.getInstance().removeListener(payResultListener!!)
            payResultListener = null
        }
        unDispose()
    }

    interface PostImageListener {
        /**
         * Takes an image path, its width and height, and the bridge callback used to answer the
         * page.
         */
        fun onPostImage(path: String?, width: Int, height: Int, callback: CallBackFunction?)
    }

    /**
     * 注册js交互
     *
     * @param bridgeWebView
     */
    fun registerHandler(context: FragmentActivity?, bridgeWebView: BridgeWebView?) {
        // Must run before the page calls anything, since the shared handler ignores calls while
        // mActivity is null.
        mWebView = bridgeWebView
        mActivity = context
        // Each registered name must match a declared method's name exactly, spelling included
        // (statusBarDartFont, hintTitle); if one side is renamed alone, calls to that name find
        // nothing and get no reply.
        register(bridgeWebView, "openUrl")
        register(bridgeWebView, "openActivity")
        register(bridgeWebView, "openActivityWithParams")
        register(bridgeWebView, "closePage")
        register(bridgeWebView, "openQQGroup")
        register(bridgeWebView, "request")
        register(bridgeWebView, "openExternalUrl")
        register(bridgeWebView, "getAppVersion")
        register(bridgeWebView, "setWebViewHeight")
        register(bridgeWebView, "getAppConfig")
        register(bridgeWebView, "sendReportData")
        register(bridgeWebView, "alert")
        register(bridgeWebView, "currentLoginState")
        register(bridgeWebView, "copyText")
        register(bridgeWebView, "showToast")
        register(bridgeWebView, "refreshUserInfo")
        register(bridgeWebView, "sendSms")
        register(bridgeWebView, "getUserInfo")
        register(bridgeWebView, "getDeviceData")
        register(bridgeWebView, "getLocalStorageItem")
        register(bridgeWebView, "setLocalStorageItem")
        register(bridgeWebView, "delLocalStorageItem")
        register(bridgeWebView, "getLocalStorageItems")
        register(bridgeWebView, "clearLocalStorage")
        register(bridgeWebView, "getSessionStorageItem")
        register(bridgeWebView, "setSessionStorageItem")
        register(bridgeWebView, "delSessionStorageItem")
        register(bridgeWebView, "getSessionStorageItems")
        register(bridgeWebView, "clearSessionStorage")
        register(bridgeWebView, "setTitleBarRightButton")
        register(bridgeWebView, "getStatusBarHeight")
        register(bridgeWebView, "statusBarDartFont")
        register(bridgeWebView, "hintTitle")
        register(bridgeWebView, "pay")
        register(bridgeWebView, "vipProductList")
        register(bridgeWebView, "isVip")
    }

    /**
     * disposable生命周期管理
     */
    protected var mCompositeDisposable: CompositeDisposable? = null
    /**
     * Creates the composite on first use; the disposable passed in must be non-null.
     */
    fun addDispose(disposable: Disposable?) {
        if (mCompositeDisposable == null) {
            mCompositeDisposable = CompositeDisposable()
        }
        mCompositeDisposable!!.add(disposable!!)
    }

    fun unDispose() {
        if (mCompositeDisposable != null) {
            // clear disposes every held subscription but leaves the composite usable, so requests
            // started after unDispose are still tracked.
            mCompositeDisposable!!.clear()
        }
    }
}
