/*
 * Hands the intent it is started with to the WeChat SDK, both on creation and on each new intent.
 * The SDK then calls back onResp, which maps the error code to PayListenerUtils and finishes. An
 * intent the SDK does not handle closes the activity at once, and requests through onReq are
 * ignored.
 */
package com.caldanex.scanner.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.caldanex.scanner.config.KeyConfig
import com.caldanex.scanner.util.PayListenerUtils
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * WeChat starts this activity with a payment's result (PayUtils.payByWechat); the result goes to
 * PayListenerUtils: 0 success, -2 cancel, anything else failure.
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created once per instance; onNewIntent reuses it, so it is always set before a later
        // intent arrives.
        api = WXAPIFactory.createWXAPI(this, KeyConfig.instance.wxAppId)
        if (!api.handleIntent(intent, this)) finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes getIntent return the newest intent rather than the one the activity was created
        // with.
        setIntent(intent)
        if (!api.handleIntent(intent, this)) finish()
    }

    override fun onReq(req: BaseReq) {}

    override fun onResp(resp: BaseResp) {
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> PayListenerUtils.getInstance().notifySuccess()
            BaseResp.ErrCode.ERR_USER_CANCEL -> PayListenerUtils.getInstance().notifyCancel()
            else -> PayListenerUtils.getInstance().notifyFailure()
        }
        // Finishes after any outcome, so each result closes the screen.
        finish()
    }
}
