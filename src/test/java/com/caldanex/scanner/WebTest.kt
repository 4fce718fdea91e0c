/*
 * Tests settings, the web screen and its JS bridge, and buying VIP. startLoggedIn stores privacy
 * consent, grants permissions, starts WelcomeActivity and waits for stored user info. web() takes
 * a WebViewActivity through setup, loaded() only creates one, and open() is web() for a bare url.
 * call() feeds webView.handleMessage the JSON a page would send, with a fresh callbackId, and
 * answer() polls webView.responses for that id. wechatResult plays the WeChat SDK's result intent
 * into WXPayEntryActivity. The tests check titles, progress, lifecycle notices to the page, back
 * navigation, deep links, storage and request handlers, payment answers and error paths.
 */
package com.caldanex.scanner

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.caldanex.scanner.config.Api
import com.caldanex.scanner.config.LocalValue
import com.caldanex.scanner.config.UserUtil
import com.caldanex.scanner.ui.activity.SettingActivity
import com.caldanex.scanner.ui.activity.WebViewActivity
import com.caldanex.scanner.ui.activity.WelcomeActivity
import com.caldanex.scanner.util.SpUtil
import com.caldanex.scanner.view.TitleBarView
import com.caldanex.scanner.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** Settings, the web screen and its bridge, and buying VIP through the bridge. */
class WebTest : AppTest() {
    /**
     * The counter makes every callbackId in a test distinct: cb_1, cb_2 and so on.
     */
    private var n = 0

    /** A later run: consent and permissions given, WelcomeActivity logs the device in. */
    private fun startLoggedIn() {
        app
        // Consent is stored before WelcomeActivity starts, so the screen proceeds as on a later
        // run.
        SpUtil.putBoolean("userPrivacyFlag", true)
        grantPermissions()
        Robolectric.buildActivity(WelcomeActivity::class.java).setup()
        // Login counts as done once the stored user info JSON is no longer empty.
        waitFor("device login") { UserUtil.getUserInfoJson(app).isNotEmpty() }
    }

    private fun web(intent: Intent): ActivityController<WebViewActivity> =
        Robolectric.buildActivity(WebViewActivity::class.java, intent).setup()

    /** The URL the screen loads as it is created (before it tells the page it is active). */
    private fun loaded(intent: Intent) = Robolectric.buildActivity(WebViewActivity::class.java, intent).create().get()

    private fun open(url: String) = web(Intent(app, WebViewActivity::class.java).putExtra("url", url)).get()

    /** Sends what the page would send for call(name, data, cb) and returns the callbackId. */
    private fun WebViewActivity.call(name: String, data: String?): String {
        val id = "cb_${++n}"
        // The message carries handlerName, data and callbackId. With data null, org.json's put
        // removes the key, so the message has no data field at all.
        webView.handleMessage(JSONObject().put("handlerName", name).put("data", data).put("callbackId", id).toString())
        return id
    }

    private fun WebViewActivity.answer(id: String, timeoutMs: Long = 30000): String? {
        // By default the test waits up to 30000 ms for the bridge to store a response under this
        // id.
        waitFor("answer $id", timeoutMs) { webView.responses.containsKey(id) }
        return webView.responses[id]
    }

    /**
     * Robolectric's shadow of the underlying WebView, used to read the last loaded URL, the
     * clients, the history and the goBack calls.
     */
    private val WebViewActivity.shown get() = shadowOf(webView.view as android.webkit.WebView)

    @Test
    fun settingsShowsTheVersionAndItsRowsOpenTheirPages() {
        startLoggedIn()
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        assertEquals("版本 V1.1", settings.findViewById<TextView>(R.id.tvVersion).text.toString())
        // Each row must open WebViewActivity on Api.APP_URL plus its page name, and the created
        // screen must load that same URL.
        for ((row, page) in listOf(R.id.clVip to "vip.html", R.id.clPrivacy to "privacy_policy.html", R.id.clProtocol to "user_agreement.html")) {
            settings.findViewById<View>(row).performClick()
            val intent = shadowOf(settings).nextStartedActivity
            assertEquals(WebViewActivity::class.java.name, intent.component!!.className)
            assertEquals(Api.APP_URL + page, intent.getStringExtra("url"))
            assertEquals(Api.APP_URL + page, loaded(intent).shown.lastLoadedUrl)
        }
    }

    @Test
    fun webScreenLoadsShowsTitleAndProgressAndTellsThePage() {
        startLoggedIn()
        val controller = web(Intent(app, WebViewActivity::class.java).putExtra("url", LocalValue.vipUrl).putExtra("title", "会员"))
        val web = controller.get()
        val bar = web.findViewById<TitleBarView>(R.id.mTitleBar)
        assertEquals("会员", bar.title)
        val chrome = web.shown.webChromeClient
        // Progress 40 shows the bar at 40; progress 100 hides it.
        chrome.onProgressChanged(web.webView.view as android.webkit.WebView, 40)
        val progress = web.findViewById<ProgressBar>(R.id.progressbar)
        assertEquals(View.VISIBLE to 40, progress.visibility to progress.progress)
        chrome.onProgressChanged(web.webView.view as android.webkit.WebView, 100)
        assertEquals(View.GONE, progress.visibility)
        // A title received from the page replaces the title given in the intent extra.
        chrome.onReceivedTitle(web.webView.view as android.webkit.WebView, "页面标题")
        assertEquals("页面标题", bar.title)
        controller.pause()
        // Pausing loads a script naming taskActiveStatusChanged with data "0", and resuming loads
        // one with "1". The quotes are matched backslash-escaped, as they appear inside the loaded
        // script.
        assertTrue(web.shown.lastLoadedUrl, web.shown.lastLoadedUrl.contains("taskActiveStatusChanged") && web.shown.lastLoadedUrl.contains("data\\\":\\\"0"))
        controller.resume()
        assertTrue(web.shown.lastLoadedUrl.contains("data\\\":\\\"1"))

        // Two history entries give the web view somewhere to go back to, so back calls goBack once
        // instead of finishing the screen.
        web.shown.pushEntryToHistory(LocalValue.userAgreementUrl)
        web.shown.pushEntryToHistory(LocalValue.privacyPolicyUrl)
        web.onBackPressed()
        assertFalse(web.isFinishing)
        assertEquals(1, web.shown.goBackInvocations)

        // Deep links are checked against the stored safe_domain, so the test waits for the app
        // config to store it first.
        waitFor("app config") { SpUtil.getString("safe_domain").isNotEmpty() }
        val deep = loaded(Intent(Intent.ACTION_VIEW, Uri.parse("caldanexscanner://web?url=" + Uri.encode(LocalValue.userAgreementUrl))))
        assertEquals(LocalValue.userAgreementUrl, deep.shown.lastLoadedUrl)
        // a link to a page outside the trusted domains is not loaded into the bridge's web view
        val outside = loaded(Intent(Intent.ACTION_VIEW, Uri.parse("caldanexscanner://web?url=" + Uri.encode("https://elsewhere.example/a.html"))))
        assertEquals(null, outside.shown.lastLoadedUrl)
        // A #hintTitle suffix on the URL hides the title bar; the hintTitle extra below does the
        // same.
        val marked = web(Intent(app, WebViewActivity::class.java).putExtra("url", LocalValue.userAgreementUrl + "#hintTitle")).get()
        assertEquals(View.GONE, marked.findViewById<View>(R.id.mTitleBar).visibility)
        val hidden = web(Intent(app, WebViewActivity::class.java).putExtra("url", LocalValue.vipUrl).putExtra("hintTitle", true)).get()
        assertEquals(View.GONE, hidden.findViewById<View>(R.id.mTitleBar).visibility)
    }

    @Test
    fun bridgeKeepsStorageAndCarriesRequests() {
        startLoggedIn()
        val web = open(LocalValue.vipUrl)
        // The set call is answered before the get is sent, so the get cannot overtake it.
        web.answer(web.call("setLocalStorageItem", """{"theme":"dark"}"""))
        assertEquals("dark", web.answer(web.call("getLocalStorageItem", "theme")))
        web.answer(web.call("setSessionStorageItem", """{"step":"2"}"""))
        // With "[]" as its argument, getSessionStorageItems gives back every stored item as one
        // JSON object.
        assertEquals("""{"step":"2"}""", web.answer(web.call("getSessionStorageItems", "[]")))

        val api = "https://api.master.service.example/api/v1/"
        val products = JSONObject(web.answer(web.call("request", """{"url":"${api}vip/products","method":"get"}""")))
        // The id of the first product returned is used for the order.
        val productId = products.getJSONArray("data").getJSONObject(0).getInt("id")
        val order = JSONObject(web.answer(web.call("request",
            """{"url":"${api}vip/order","method":"post","data":{"product_id":"$productId","payment":"2"}}""")))
        assertTrue(order.toString(), order.getJSONObject("data").getInt("order_id") > 0)
    }

    @Test
    fun alipayIsAnsweredUnpaid() {
        startLoggedIn()
        // The first VIP screen goes all the way to destroy before a second one is opened.
        web(Intent(app, WebViewActivity::class.java).putExtra("url", LocalValue.vipUrl)).pause().stop().destroy()
        val web = open(LocalValue.vipUrl) // the VIP page opened a second time pays through its own activity
        // Payment 2 (Alipay) is answered "-1"; refreshUserInfo then answers "0", and the user is
        // still not VIP.
        assertEquals("-1", web.answer(web.call("pay", """{"product_id":1,"payment":2}""")))
        assertEquals("0", web.answer(web.call("refreshUserInfo", "")))
        assertEquals("false", JSONObject(web.answer(web.call("isVip", ""))).getString("is_vip"))
    }

    /** WeChat's part played: the result intent that WeChat sends to the app's entry activity. */
    private fun wechatResult(errCode: Int) {
        // PayResp writes its errCode into the bundle, and the token marks the bundle as a message
        // for MMessageActV2 to carry.
        val bundle = Bundle().also { PayResp().apply { this.errCode = errCode }.toBundle(it) }
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
        assertTrue(MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = WXPayEntryActivity::class.java.name
            content = "weixin://pay"
            this.bundle = bundle
        }))
        // All started activities are drained, and the last one aimed at WXPayEntryActivity is
        // kept; last throws if there is none.
        val sent = generateSequence { shadowOf(app).nextStartedActivity }.last { it.component?.className == WXPayEntryActivity::class.java.name }
        // The entry activity must finish during create, having passed the result on.
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity::class.java, sent).create().get().isFinishing)
    }

    @Test
    fun wechatPayIsAnsweredByItsResult() {
        startLoggedIn()
        val web = open(LocalValue.vipUrl)
        val query = "/api/v1/vip/order/payment/wechat/callback"
        // The callback query count before either payment, so the later assertions can check how
        // many queries each result caused.
        val queried = served(query)
        // the order request runs on the main thread: the pay listener is set once the looper is idle
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        try {
            val cancelled = web.call("pay", """{"product_id":1,"payment":1}""")
            shadowOf(Looper.getMainLooper()).idle()
            // Until WeChat's result arrives, the pay call has no answer.
            assertFalse(web.webView.responses.containsKey(cancelled))
            wechatResult(BaseResp.ErrCode.ERR_USER_CANCEL)
            assertEquals("-1", web.answer(cancelled))
            // A cancelled payment is answered "-1" without any query to the callback endpoint.
            assertEquals(queried, served(query))

            val paid = web.call("pay", """{"product_id":1,"payment":1}""")
            shadowOf(Looper.getMainLooper()).idle()
            wechatResult(BaseResp.ErrCode.ERR_OK)
            // ERR_OK still gets "-1" here, but only after exactly one query of the callback
            // endpoint.
            assertEquals("-1", web.answer(paid))
            assertEquals(queried + 1, served(query))
        } finally {
            // Resetting in finally restores the normal io scheduler even when an assertion above
            // fails.
            RxJavaPlugins.reset()
        }
        assertEquals("false", JSONObject(web.answer(web.call("isVip", ""))).getString("is_vip"))
    }

    @Test
    fun bridgeErrorPaths() {
        startLoggedIn()
        val web = open(LocalValue.vipUrl)
        val storage = web.call("setLocalStorageItem", "{not json")
        val unknown = web.call("noSuchMethod", "")
        val request = web.call("request", "not json")
        // Idling lets the handlers that answer at once store their responses before the check.
        shadowOf(Looper.getMainLooper()).idle()
        // bad storage JSON is answered all the same; an unknown handler and a bad request are not
        assertEquals(listOf(true, false, false), listOf(storage, unknown, request).map { web.webView.responses.containsKey(it) })
        val pay = web.call("pay", "")
        // Empty pay data shows this toast, and the pay call is left without any answer.
        assertEquals("参数不可为空", ShadowToast.getTextOfLatestToast())
        assertFalse(web.webView.responses.containsKey(pay))
        // a request that cannot connect is still answered
        web.answer(web.call("request", """{"url":"https://no-such-host.invalid/x","method":"get"}"""))
    }
}
