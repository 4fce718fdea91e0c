package com.caldanex.scanner.config

import com.caldanex.scanner.http.HttpManager
import com.caldanex.scanner.util.SpUtil
import io.reactivex.schedulers.Schedulers
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

/**
 * The app config from the resource server, kept as its JSON text under "AppConfigValue" (the
 * bridge's getAppConfig hands it to the page as it is).
 */
object AppConfigUtil {
    val instance get() = this

    private const val KEY_APP_CONFIG = "AppConfigValue"

    /**
     * Stores the config if it is a JSON object. Its "safe_domain" array, when present, becomes the
     * trusted-domain list that Util.isSafeDomain reads.
     */
    fun saveConfig(content: String?) {
        if (content.isNullOrBlank()) return
        val json = try {
            JSONObject(content)
        } catch (e: JSONException) {
            Timber.w(e, "app config is not JSON")
            return
        }
        SpUtil.putString(KEY_APP_CONFIG, content)
        json.optJSONArray("safe_domain")?.let {
            SpUtil.putString("safe_domain", it.toString())
            LocalValue.trustDomains = it
        }
    }

    /**
     * Loads the config in the background when none is stored yet (e.g. the first start failed to
     * get it).
     */
    fun loadIfAbsent() {
        if (SpUtil.getString(KEY_APP_CONFIG).isNotEmpty()) return
        HttpManager.getOrCreateInstance()!!.getAppConfig(Constant.appConfigPath, System.currentTimeMillis())
            .subscribeOn(Schedulers.io())
            .subscribe({ saveConfig(it.string()) }, { Timber.w(it, "load app config failed") })
    }
}
