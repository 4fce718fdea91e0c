/*
 * Starts a payment through WeChat or Alipay from order data the caller supplies. startPay picks
 * the route by type. The WeChat path parses JSON into a PayReq and hands it to a lazily created
 * IWXAPI. The Alipay path runs the blocking PayTask on a new thread and posts the result map to a
 * main-looper handler, which shows a toast and broadcasts through PayListenerUtils. The single
 * instance keeps the current activity, which toasts, PayTask and the WeChat API all use.
 */
package com.caldanex.scanner.util

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.widget.Toast
import com.alipay.sdk.app.PayTask
import com.caldanex.scanner.config.KeyConfig
import com.caldanex.scanner.entity.PayResult
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.json.JSONObject

class PayUtils(activity: Activity) {

    private val tag = PayUtils::class.java.simpleName
    private var activity: Activity? = activity
    private var wxApi: IWXAPI? = null
    /**
     * Bound to the main looper so the toast and listener calls run on the UI thread, even though
     * the Alipay result comes from a worker thread.
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                getMsgPayResult() -> {
                    val response: Map<String?, String?> = msg.obj as Map<String?, String?>
                    val payResult: PayResult = PayResult(response)
                    val resultInfo: String = payResult.getResult()
                    val resultStatus: String = payResult.getResultStatus()
                    // Status "9000" counts as success and "6001" as cancel; any other status, null
                    // included, falls through to failure.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        showToast("支付成功")
                        PayListenerUtils.getInstance().notifySuccess()
                    } else if (TextUtils.equals(resultStatus, "6001")) {
                        showToast("取消")
                        PayListenerUtils.getInstance().notifyCancel()
                    } else {
                        showToast("支付失败")
                        PayListenerUtils.getInstance().notifyFailure()
                    }
                }
            }
        }
    }

    private fun getWxApi(): IWXAPI {
        if (wxApi == null) {
            // Created on first use from the application context and the configured app id, then
            // reused. It needs activity set, so after clearActivity it throws until getInstance
            // supplies an activity again.
            wxApi = WXAPIFactory.createWXAPI(activity!!.applicationContext, KeyConfig.instance.wxAppId)
        }
        return wxApi!!
    }

    companion object {
        private var instance: PayUtils? = null
        private val TYPE_WECHAT: Int = 1
        private val TYPE_ALIPAY: Int = 2
        private val MSG_PAY_RESULT: Int = 1001
        /**
         * One instance for the process; each call hands it the activity that pays now, since
         * clearActivity drops the one whose screen went away.
         */
        fun getInstance(activity: Activity): PayUtils {
            if (instance == null) {
                instance = PayUtils(activity)
            }
            instance!!.activity = activity
            return instance!!
        }

        fun getTypeAlipay(): Int {
            return TYPE_ALIPAY
        }

        fun getTypeWechat(): Int {
            return TYPE_WECHAT
        }

        fun getMsgPayResult(): Int {
            return MSG_PAY_RESULT
        }
    }


    fun clearActivity() {
        // Payment and toast paths read activity, so getInstance must be called with a live
        // activity before the next startPay.
        activity = null
    }

    private fun showToast(msg: String) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    }

    private fun payByAlipay(orderInfo: String) {
        // payV2 blocks until Alipay returns, so it runs off the main thread and its result travels
        // back through handler as MSG_PAY_RESULT.
        val runnable = Runnable {
            val alipay: PayTask = PayTask(activity)
            val result = alipay.payV2(orderInfo, true)
            val msg: Message = Message()
            msg.what = getMsgPayResult()
            msg.obj = result
            handler.sendMessage(msg)
        }
        val payThread = Thread(runnable)
        payThread.start()
    }

    private fun payByWechat(result: String) {
        // Throws JSONException on text that is not a JSON object, and the exception escapes
        // startPay to its caller.
        val jsonPayInfo = JSONObject(result)
        val appId = jsonPayInfo.optString("appid")
        val partnerId = jsonPayInfo.optString("partnerid")
        val prepayId = jsonPayInfo.optString("prepayid")
        val timeStamp = jsonPayInfo.optString("timestamp")
        val nonceStr = jsonPayInfo.optString("noncestr")
        val packageInfo = jsonPayInfo.optString("package")
        val sign = jsonPayInfo.optString("sign")

        val req = PayReq()
        req.appId = appId
        req.partnerId = partnerId
        req.prepayId = prepayId
        req.packageValue = packageInfo
        req.nonceStr = nonceStr
        req.timeStamp = timeStamp
        req.sign = sign
        // Only the request is sent here; this class reports no WeChat outcome to PayListenerUtils.
        getWxApi().sendReq(req)
    }

    fun startPay(type: Int, result: String) {
        // Any type other than the two constants is ignored without notice.
        if (type == TYPE_WECHAT) {
            payByWechat(result)
        } else if (type == TYPE_ALIPAY) {
            payByAlipay(result)
        }
    }

}
