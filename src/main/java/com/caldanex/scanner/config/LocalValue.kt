package com.caldanex.scanner.config

import org.json.JSONArray

/**
 * Values held for the life of the process.
 */
object LocalValue {
    val instance get() = this

    /** 会员页 */
    val vipUrl = Api.APP_URL + "vip.html"

    /** 《用户协议》: opened by the user-agreement link and the clProtocol row */
    val userAgreementUrl = Api.APP_URL + "user_agreement.html"

    /** 《隐私政策》: opened by the privacy-policy link and the clPrivacy row */
    val privacyPolicyUrl = Api.APP_URL + "privacy_policy.html"

    /** Regexes of trusted URLs, loaded from the "safe_domain" preference by Util.isSafeDomain */
    var trustDomains: JSONArray? = null

    /** URL prefixes the web screen hands to other apps instead of loading them */
    val deeplinks = arrayOf<String?>("weixin://", "alipays://", "alipay://", "mqqapi://", "mqqwpa://", "tel:", "sms:", "mailto:")

    /** The bridge's session storage: kept in memory, gone when the process ends */
    val paramMap: MutableMap<String, String> = HashMap()

    /** True only during the very first start of the app (set by WelcomeActivity) */
    var firstStart = false

    fun isFirstStart(): Boolean = firstStart
}
