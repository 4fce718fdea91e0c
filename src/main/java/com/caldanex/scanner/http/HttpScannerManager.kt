/*
 * Builds a second HttpApi client with its own OkHttpClient behind a lazily created singleton.
 * Unlike HttpManager's client, it adds no token header, no common params, no response handling and
 * no cache. It only logs full bodies and uses 20-second timeouts, twice HttpManager's.
 * clearInstance drops the instance, so the next getApi builds a new one.
 */
package com.caldanex.scanner.http

import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber

class HttpScannerManager private constructor() {
    /**
     * Relative HttpApi paths resolve against this. The token and OCR methods carry full URLs in
     * their annotations and ignore it.
     */
    private val baseUrl = "https://api.scanner.example/"
    private val api: HttpApi

    init {
        val gson = GsonBuilder()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create()
        api = Retrofit.Builder().baseUrl(baseUrl)
            .client(createOkHttpClient())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(HttpApi::class.java)
    }

    private fun createOkHttpClient(): OkHttpClient {
        val loggingInterceptor = HttpLoggingInterceptor(
            HttpLoggingInterceptor.Logger { message -> Timber.d(message) })
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY)

        return OkHttpClient.Builder()
            .addInterceptor(loggingInterceptor)
            .retryOnConnectionFailure(true)
            .connectTimeout(20L, TimeUnit.SECONDS)
            .readTimeout(20L, TimeUnit.SECONDS)
            .writeTimeout(20L, TimeUnit.SECONDS)
            .build()
    }

    companion object {
        private var instance: HttpScannerManager? = null

        fun getOrCreateInstance(): HttpScannerManager? {
            if (instance == null) {
                instance = HttpScannerManager()
            }
            return instance
        }

        fun getApi(): HttpApi {
            return getOrCreateInstance()!!.api
        }

        /**
         * 清除实例
         */
        fun clearInstance() {
            if (instance != null) {
                instance = null
            }
        }
    }
}
