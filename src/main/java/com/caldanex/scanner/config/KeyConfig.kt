package com.caldanex.scanner.config

/**
 * Third-party keys (Umeng app key and message secret, WeChat app id). This project holds no real
 * keys: every value is empty, i.e. unset, and the SDKs run unregistered.
 */
object KeyConfig {
    val instance get() = this

    @JvmField
    val wxAppId: String = ""

    private const val UMENG_APP_KEY = ""
    private const val UMENG_MESSAGE_SECRET = ""

    fun getUmengAppKey(): String = UMENG_APP_KEY

    fun getUmengMessageSecret(): String = UMENG_MESSAGE_SECRET

    fun getWxAppId(): String = wxAppId
}
