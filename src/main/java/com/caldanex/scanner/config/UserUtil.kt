package com.caldanex.scanner.config

import android.content.Context
import com.caldanex.scanner.entity.TokenEntity
import com.caldanex.scanner.entity.UserEntity
import com.caldanex.scanner.http.HttpManager
import com.caldanex.scanner.util.JsonUtil
import com.caldanex.scanner.util.RxUtils
import com.caldanex.scanner.util.SpUtil
import io.reactivex.functions.Consumer
import timber.log.Timber

/**
 * Login state (the API token) and the user's data, both kept in SpUtil.
 */
object UserUtil {
    val instance get() = this

    private const val KEY_TOKEN = "token"
    private const val KEY_USER_INFO = "user_info"

    @Volatile
    private var user: UserEntity? = null

    fun isLoggedIn(): Boolean = getToken().isNotEmpty()

    fun getToken(): String = SpUtil.getString(KEY_TOKEN)

    fun saveToken(token: String) {
        SpUtil.putString(KEY_TOKEN, token)
    }

    /** null clears the stored user */
    fun setUserData(userEntity: UserEntity?) {
        user = userEntity
        if (userEntity == null) {
            SpUtil.remove(KEY_USER_INFO)
        } else {
            SpUtil.putString(KEY_USER_INFO, JsonUtil.toJson(userEntity))
        }
    }

    private fun getUserData(): UserEntity? {
        if (user == null) {
            val json = SpUtil.getString(KEY_USER_INFO)
            if (json.isNotEmpty()) {
                user = try {
                    JsonUtil.fromJson(json, UserEntity::class.java)
                } catch (e: Exception) {
                    null
                }
            }
        }
        return user
    }

    /** The stored user as JSON, "" when there is none */
    fun getUserInfoJson(context: Context?): String = SpUtil.getString(KEY_USER_INFO)

    fun isVip(): Boolean = getUserData()?.is_vip == true

    val vipExpiredAt: String
        get() = getUserData()?.vip_expired_at ?: ""

    /**
     * Fetches the user info, stores it, then calls onSuccess; failures go to onError. Both run on
     * the main thread.
     */
    fun refreshUserData(onSuccess: Consumer<in UserEntity>? = null, onError: Consumer<in Throwable>? = null) {
        HttpManager.getApi().getUserInfo()
            .compose(RxUtils.transformer<UserEntity>())
            .compose(RxUtils.ioToMain())
            .subscribe({
                setUserData(it)
                onSuccess?.accept(it)
            }, {
                Timber.w(it, "refresh user failed")
                onError?.accept(it)
            })
    }

    /**
     * Without a token the device logs in and its token is stored; with one (kept fresh by
     * HttpManager on a 401) only the user data is refreshed.
     */
    fun loginOrRefresh() {
        if (isLoggedIn()) {
            refreshUserData()
            return
        }
        HttpManager.getApi().loginDevice()
            .compose(RxUtils.transformer<TokenEntity>())
            .compose(RxUtils.ioToMain())
            .subscribe({
                if (it.token.token.isNotEmpty()) {
                    saveToken(it.token.token)
                    refreshUserData()
                }
            }, { Timber.w(it, "device login failed") })
    }
}
