/*
 * Application entry point. Every process sets the static context and initialises preferences and
 * toasts. Only the main process, detected by its name matching the package, sets the WebView data
 * suffix on API 28+, starts X5, WeChat, MSA, location and Umeng, and registers the activity
 * callbacks. Umeng is only pre-initialised unless the stored privacy flag is already true.
 * initUmeng stays callable later through the companion and ignores repeat calls.
 */
package com.caldanex.scanner.app

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import android.text.TextUtils
import android.webkit.WebView

import androidx.annotation.RequiresApi

import com.caldanex.scanner.config.KeyConfig
import com.caldanex.scanner.util.LocationUtils
import com.caldanex.scanner.util.MsaAllianceUtil
import com.caldanex.scanner.util.SpUtil
import com.caldanex.scanner.util.ToastUtil
import com.caldanex.scanner.util.UmengUtil
import com.caldanex.scanner.util.Util
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.smtt.sdk.QbSdk
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure

import me.weishu.reflection.Reflection

import timber.log.Timber

class App : Application() {

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        Reflection.unseal(base)
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned first because webViewSetPath, the utility inits and initUmeng all read this
        // lateinit field, which throws if read before assignment.
        context = this

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            webViewSetPath(context)
        }

        //SharedPreferences 的初始化
        SpUtil.init(context)

        //初始化 ToastUtils
        ToastUtil.init(context)

        //只在主进程初始化SDK
        val pid = Process.myPid()
        val processName = Util.getProcessName(pid)
        // Secondary processes run under a different name, so the SDKs below start once, in the
        // process whose name equals the package.
        if (TextUtils.equals(processName, packageName)) {
            //x5内核初始化支持
            initX5(context)

            //微信注册
            registerWeChat()

            //移动安全联盟
            MsaAllianceUtil.initSdk(context)

            val key = KeyConfig.getUmengAppKey()

            //预初始化，如果已经同意隐私政策，则可以在此初始化
            UMConfigure.preInit(
                context, key,
                UmengUtil.getChannel(context)
            )

            //获取用户隐私协议是否同意
            val userPrivacyFlag = SpUtil.getBoolean("userPrivacyFlag")
            // Without the stored consent flag Umeng stays pre-initialised only, and full init is
            // left to a later initUmeng call.
            if (userPrivacyFlag) {
                initUmeng()
            }

            //初始化定位
            LocationUtils.initLocation(context)

            //activity管理
            AppManager.getInstance().setApplication(this)
            // Registered after setApplication, so AppManager already holds the application when
            // the first activity is created. Other processes get no activity tracking or
            // foreground counting.
            registerActivityLifecycleCallbacks(ActivityLifecycleCallbacksImpl())
        }
    }

    /**
     * 注册微信
     */
    private fun registerWeChat() {
        WXAPIFactory.createWXAPI(context, KeyConfig.getWxAppId()).apply {
            registerApp(KeyConfig.getWxAppId())
        }
    }

    /**
     * TBS内核初始化
     *
     * @param context 上下文
     */
    private fun initX5(context: Context) {
        // Any exception is swallowed, so a failing X5 start does not abort onCreate; both
        // callbacks only log.
        try {
            QbSdk.initX5Environment(context, object : QbSdk.PreInitCallback {
                override fun onViewInitFinished(arg0: Boolean) {
                    Timber.i(" onViewInitFinished is $arg0")
                }

                override fun onCoreInitFinished() {
                    Timber.i("onViewInitFinished onCoreInitFinished")
                }
            })
        } catch (e: Exception) {
        }
    }

    /**
     * 设置 WebView 数据目录后缀
     *
     * @param context
     */
    @RequiresApi(api = Build.VERSION_CODES.P)
    fun webViewSetPath(context: Context) {
        //判断版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val pid = Process.myPid()
            val processName = Util.getProcessName(pid)
            val packageName = context.packageName
            // TextUtils.equals is false when processName is null, so reaching the call means it
            // equals the package name and the !! cannot throw.
            if (TextUtils.equals(processName, packageName)) { //判断进程名，保证只有主进程运行
                WebView.setDataDirectorySuffix(processName!!)
            }
        }
    }

    companion object {
        lateinit var context: Context

        /**
         * SDK start once the user has consented: the full Umeng init (a repeat call does nothing).
         */
        fun initSdk() {
            initUmeng()
        }

        /**
         * 友盟初始化
         */
        fun initUmeng() {
            // Makes repeat calls return without re-initialising, such as a call after consent when
            // init already ran at startup.
            if (UMConfigure.isInit) {
                //已经初始化
                return
            }

            // The session continuation set below is 1000L * 60 = 60,000 ms, one minute.
            UMConfigure.init(
                context,
                KeyConfig.getUmengAppKey(),
                UmengUtil.getChannel(context),
                UMConfigure.DEVICE_TYPE_PHONE, KeyConfig.getUmengMessageSecret()
            )
            //密钥加密模块
            UMConfigure.setEncryptEnabled(true)
            //采集模式设置为自动采集
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
            //设置页面采集延时发送时间，单次启动时间超过该时间，发送数据前重新获取session
            MobclickAgent.setSessionContinueMillis(1000L * 60)
            //关闭调试日志
            UMConfigure.setLogEnabled(false)
            //收集Crash
            MobclickAgent.setCatchUncaughtExceptions(true)
        }

    }
}
