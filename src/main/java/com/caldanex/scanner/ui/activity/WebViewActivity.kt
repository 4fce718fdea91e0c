/*
 * Shows a web page in a bridge-enabled X5 WebView, with a title bar, a progress bar and a
 * JavaScript bridge. initViews reads the launch extras, then initWebView creates the view,
 * configures it, loads the extra "url" and registers bridge handlers. After that,
 * loadUrlFromIntent may load a page taken from the intent's data URI instead. onResume and onPause
 * tell the page whether it is active through the bridge, onDestroy tears the view down, and the
 * companion builds the launching intent.
 */
package com.caldanex.scanner.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.github.lzyzsd.jsbridge.BridgeWebViewClient
import com.gyf.immersionbar.ImmersionBar
import com.caldanex.scanner.R
import com.caldanex.scanner.app.BaseActivity
import com.caldanex.scanner.config.LocalValue
import com.caldanex.scanner.util.OpenFileWebChromeClient
import com.caldanex.scanner.util.Util
import com.caldanex.scanner.util.WebBridgeUtil
import com.caldanex.scanner.view.TitleBarView
import timber.log.Timber

class WebViewActivity : BaseActivity() {


    /**
     * Only the value "1" lets shouldOverrideUrlLoading hand link and image-link taps to an
     * external VIEW activity; any other value keeps navigation inside the WebView.
     */
    private val externalOpenFlag = "0"


    private var title: String? = null
    private var url: String? = null
    private lateinit var bridgeUtil: WebBridgeUtil
    /**
     * Created in initWebView rather than from the layout. Methods that can run outside initViews
     * check isInitialized, so they do nothing when the view does not exist.
     */
    internal lateinit var webView: BridgeWebView
    private lateinit var context: Context

    override fun getLayoutId(bundle: Bundle?): Int {
        // Setting context here is a side effect that shouldOverrideUrlLoading relies on when it
        // calls Util.isResolvedToThirdParty.
        context = this
        return R.layout.activity_web_view
    }

    override fun initViews(bundle: Bundle?) {
        if (intent != null) {
            title = intent.getStringExtra("title")
            url = intent.getStringExtra("url")
            if (!TextUtils.isEmpty(title)) {
                //设置顶部显示
                findViewById<TitleBarView>(R.id.mTitleBar).setTitle(title)
            }

            // The boolean extra wins. Without it, a URL with the fragment "#hintTitle", such as
            // ".../page#hintTitle", also hides the title bar.
            if (intent.getBooleanExtra("hintTitle", false)) {
                hintTitle()
            } else {
                if (url?.contains("#hintTitle") == true) {
                    hintTitle()
                }
            }
            if (intent.getBooleanExtra("darkStatusBar", false)) {
                val immersionBar = ImmersionBar.with(this)
                immersionBar.statusBarDarkFont(true)
                immersionBar.init()
            }
        }

        // Order matters: initWebView loads the "url" extra first, then loadUrlFromIntent can start
        // a second load that replaces it.
        initWebView()
        loadUrlFromIntent()
    }


    override fun onBackPressed() {
        // Back steps through the page history first and closes the activity only when there is no
        // earlier page.
        if (this::webView.isInitialized && webView.canGoBack()) {
            webView.goBack()
            return
        }
        super.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        // The page receives "0" through the bridge handler taskActiveStatusChanged; onResume sends
        // "1".
        notifyActiveStatus(false)

    }

    override fun onResume() {
        super.onResume()

        notifyActiveStatus(true)
    }

    override fun onDestroy() {
        bridgeUtil.onDestroy()
        // The WebView is detached from its container before its clients are cleared and it is
        // destroyed, so the layout no longer holds the destroyed view.
        findViewById<LinearLayout>(R.id.ll_webview).removeAllViews()
        webView.settings.javaScriptEnabled = false
        webView.webViewClient = null
        webView.webChromeClient = null
        webView.setWebViewClientExtension(null)
        webView.setWebChromeClientExtension(null)
        webView.stopLoading() //停止加载
        webView.clearHistory() //清历史
        webView.freeMemory()
        webView.removeAllViews()
        webView.visibility = View.GONE
        webView.destroy()

        super.onDestroy()
    }

    private fun initWebView() {
        bridgeUtil = WebBridgeUtil()
        webView = BridgeWebView(this)

        // 添加webview到linearlayout布局
        val llWebview = findViewById<LinearLayout>(R.id.ll_webview)

        // The view is added in code and fills the LinearLayout in both directions.
        llWebview.addView(webView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))

        configureWebView()
        // url is null when the launching intent had no "url" extra.
        webView.loadUrl(url)

        bridgeUtil.registerHandler(this, webView)
    }


    private fun configureWebView() {

        // The extension can be null, and the safe call then skips the scroll-bar setting.
        val iX5WebViewExtension = webView.x5WebViewExtension
        iX5WebViewExtension?.setScrollBarFadingEnabled(false)
        com.tencent.smtt.sdk.WebView.setWebContentsDebuggingEnabled(false)

        webView.setLayerType(View.LAYER_TYPE_NONE, null)

        val setting = webView.settings//获取Webview的setting类对象
        setting.javaScriptEnabled = true//支持JavaScript脚本
        setting.javaScriptCanOpenWindowsAutomatically = true//支持通过JS打开新窗口
        setting.allowFileAccess = true//设置可以访问文件
        setting.layoutAlgorithm = com.tencent.smtt.sdk.WebSettings.LayoutAlgorithm.NARROW_COLUMNS//支持自适应布局
        setting.setSupportZoom(false)
        setting.builtInZoomControls = false
        setting.useWideViewPort = true
        setting.setSupportMultipleWindows(false)
        setting.setAppCacheEnabled(true) //设置启用缓存
        setting.domStorageEnabled = true
        setting.setGeolocationEnabled(true) //设置可以使用地理位置
        setting.allowContentAccess = true //设置可以访问数据
        // 1024 * 1024 * 50 = 52,428,800 bytes.
        setting.setAppCacheMaxSize(1024 * 1024 * 50L) //缓存最多50M
        setting.pluginState = com.tencent.smtt.sdk.WebSettings.PluginState.ON_DEMAND//设置按需启用插件

        webView.setWebViewClient(object : BridgeWebViewClient(webView) {


            private val timestamp: Long = 0

            override fun onPageFinished(webView: com.tencent.smtt.sdk.WebView?, url: String?) {
                super.onPageFinished(webView, url)
                Timber.i("en.url=$url")
            }

            override fun onPageStarted(webView: com.tencent.smtt.sdk.WebView?, url: String?, favicon: Bitmap?) {

                // Each new page hides the right title button. The page must call setTitleRight
                // again to show it.
                findViewById<TextView>(R.id.tv_title_right).visibility = View.GONE

                super.onPageStarted(webView, url, favicon)
            }

            override fun shouldOverrideUrlLoading(webView: com.tencent.smtt.sdk.WebView?, url: String): Boolean {
                // A URL starting with a configured deep-link prefix goes to an outside activity.
                // Returning true stops the WebView from loading it.
                if (isSupportedDeepLink(url)) {
                    openDeepLink(webView!!.view.context, url)
                    return true
                }

                val hitTestResult = this@WebViewActivity.webView.getHitTestResult()
                // With any flag value other than "1", every non-deep-link URL is passed to the
                // bridge client's default handling.
                if ("1" == externalOpenFlag) {
                    if (hitTestResult != null) {
                        val type = hitTestResult.type

                        // only link and image-link taps are opened externally
                        if (type != com.tencent.smtt.sdk.WebView.HitTestResult.SRC_ANCHOR_TYPE && type != com.tencent.smtt.sdk.WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                            return super.shouldOverrideUrlLoading(this@WebViewActivity.webView, url)
                        }


                        try {
                            val intent = Intent()
                            intent.action = "android.intent.action.VIEW"
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            intent.data = Uri.parse(url)

                            // When no third-party app resolves the VIEW intent, the system browser
                            // activity is named explicitly. If that activity is absent,
                            // startActivity throws and the catch below logs the error.
                            if (!Util.isResolvedToThirdParty(context, intent)) {
                                intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity")
                            }
                            startActivity(intent)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        // After the external launch, the URL is still passed to the bridge
                        // client's default handling.
                        return super.shouldOverrideUrlLoading(webView, url)

                    } else {
                        return super.shouldOverrideUrlLoading(this@WebViewActivity.webView, url)
                    }
                } else {
                    return super.shouldOverrideUrlLoading(this@WebViewActivity.webView, url)
                }
            }
        })

        webView.setWebChromeClient(object : OpenFileWebChromeClient(this) {

            override fun onProgressChanged(webView: com.tencent.smtt.sdk.WebView?, newProgress: Int) {
                // At 100 the bar is hidden. Any other value shows the bar and sets its progress,
                // so a new load makes it reappear.
                if (newProgress == 100) {
                    findViewById<ProgressBar>(R.id.progressbar).visibility = View.GONE//加载完网页进度条消失
                } else {
                    findViewById<ProgressBar>(R.id.progressbar).visibility = View.VISIBLE//开始加载网页时显示进度条
                    findViewById<ProgressBar>(R.id.progressbar).progress = newProgress//设置进度值
                }
                super.onProgressChanged(webView, newProgress)
            }

            //获取Web页中的标题
            override fun onReceivedTitle(webView: com.tencent.smtt.sdk.WebView?, title: String) {
                // The page's own title replaces any title set from the "title" extra in initViews.
                findViewById<TitleBarView>(R.id.mTitleBar).setTitle(title)
                super.onReceivedTitle(webView, title)
            }
        })
    }

    private fun loadUrlFromIntent() {
        val uri = intent.data
        if (uri != null) {
            // A data URI whose query contains url=<page> loads <page>, but only when it is
            // non-empty and Util.isSafeDomain accepts it. Otherwise the "url" extra's page stays.
            val param = uri.getQueryParameter("url")

            if (!Util.isNullOrEmpty(param) && Util.isSafeDomain(this, param)) {
                //加载通过queryString参数传递的h5地址 (only a trusted page gets the bridge)
                webView.loadUrl(param)
            }
        }
    }

    private fun notifyActiveStatus(isActive: Boolean) {
        if (this::webView.isInitialized) {
            // The active state is sent as the string "1" or "0", and the empty callback ignores
            // any reply.
            webView.callHandler("taskActiveStatusChanged", if (isActive) "1" else "0") { }
        }
    }


    /**
     * Hides the title bar and makes the status bar transparent, so the page draws under it.
     */
    fun hintTitle() {

        val titleBarView = findViewById<TitleBarView>(R.id.mTitleBar)
        titleBarView.visibility = View.GONE

        val immersionBar = ImmersionBar.with(this)
        immersionBar.transparentStatusBar().init()
    }

    fun isSupportedDeepLink(url: String): Boolean {
        for (i in LocalValue.instance.deeplinks.indices) {
            val deeplink: String = LocalValue.instance.deeplinks[i]!!
            if (url.startsWith(deeplink)) {
                return true
            }
        }
        return false
    }

    /**
     * Returns false when startActivity throws, for example when no activity handles the URI.
     * NEW_TASK allows ctx to be a non-Activity context.
     */
    fun openDeepLink(ctx: Context, url: String?): Boolean {
        try {
            val intent = Intent()
            intent.action = "android.intent.action.VIEW"
            val uri = Uri.parse(url)
            intent.data = uri
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Shows the right title button with the given text. A tap sends titleBarRightButtonClick to
     * the page with an empty payload.
     */
    fun setTitleRight(title: String) {

        findViewById<TextView>(R.id.tv_title_right).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_title_right).text = title

        findViewById<TextView>(R.id.tv_title_right).setOnClickListener {
            if (this::webView.isInitialized) {
                webView.callHandler("titleBarRightButtonClick", "") { }
            }
        }
    }

    companion object {

        fun openUrl(context: Context?, url: String) {
            // An empty title means no "title" extra is put, so the title bar keeps its layout text
            // until the page reports a title.
            openUrlWithTitle(context, url, "")
        }

        fun openUrlWithTitle(context: Context?, url: String, title: String) {
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("url", url)
            if (!TextUtils.isEmpty(title)) {
                intent.putExtra("title", title)
            }
            // Starting an activity from a non-Activity context needs NEW_TASK. A null context also
            // gets the flag, then throws at the !! below.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context!!.startActivity(intent)
        }
    }
}
