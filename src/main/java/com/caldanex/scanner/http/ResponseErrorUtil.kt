/*
 * Turns a failure from a network call into a short Chinese message for display. getErrorMessage
 * picks the text by exception type and hands HTTP failures to httpErrorMessage, which picks by
 * status code.
 */
package com.caldanex.scanner.http

import android.net.ParseException
import com.google.gson.JsonIOException
import com.google.gson.JsonParseException
import com.caldanex.scanner.entity.ApiException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.json.JSONException
import retrofit2.HttpException

object ResponseErrorUtil {

    /**
     * 获取错误信息
     */
    fun getErrorMessage(t: Throwable): String {
        // Exception types not listed here yield an empty string.
        return when (t) {
            is UnknownHostException -> {
                "网络不可用"
            }
            is SocketTimeoutException -> {
                "请求网络超时"
            }
            is HttpException -> {
                httpErrorMessage(t)
            }
            is JsonParseException, is ParseException,
            is JSONException, is JsonIOException -> {
                "数据解析错误"
            }
            is ApiException -> {
                // The double-bang throws a NullPointerException when either errorEntity or its
                // message is null.
                t.errorEntity?.getMessage()!!
            }
            else -> {
                ""
            }
        }
    }

    private fun httpErrorMessage(e: HttpException): String {
        return when {
            e.code() == 500 -> {
                "服务器发生错误"
            }
            e.code() == 404 -> {
                "请求地址不存在"
            }
            e.code() == 403 -> {
                "请求被服务器拒绝"
            }
            e.code() == 307 -> {
                "请求被重定向到其他页面"
            }
            else -> {
                // Status codes other than 500, 404, 403 and 307 fall back to the message the
                // HttpException itself carries.
                e.message()
            }
        }
    }
}
