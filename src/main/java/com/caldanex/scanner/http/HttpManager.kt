/*
 * Builds the app's main Retrofit client on one shared OkHttpClient and exposes it through a lazily
 * created singleton. Each request passes three interceptors in order. The first adds the stored
 * token header and the common params. The second inspects JSON replies from the API host and, on a
 * 401 whose error has ex_code 4, refreshes the token or logs in again and resends the request. The
 * last one logs. The three volatile fields let one thread renew the token while other threads
 * hitting the same 401 wait and then reuse it.
 */
package com.caldanex.scanner.http

import android.text.TextUtils
import com.google.gson.GsonBuilder
import com.caldanex.scanner.app.App
import com.caldanex.scanner.config.EnvironmentConfig
import com.caldanex.scanner.config.UserUtil
import com.caldanex.scanner.entity.AccountEntity
import com.caldanex.scanner.entity.OrderEntity
import com.caldanex.scanner.entity.PayCallbackEntity
import com.caldanex.scanner.util.RxUtils
import io.reactivex.Observable
import okhttp3.ResponseBody
import java.io.EOFException
import java.io.File
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpURLConnection.HTTP_BAD_REQUEST
import java.net.HttpURLConnection.HTTP_OK
import java.net.HttpURLConnection.HTTP_UNAUTHORIZED
import java.net.Proxy
import java.nio.charset.UnsupportedCharsetException
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.internal.Util
import okhttp3.internal.http.HttpHeaders
import okhttp3.logging.HttpLoggingInterceptor
import okio.Buffer
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber

class HttpManager private constructor() {
    /**
     * True while one thread runs the refresh or login; other threads that get a token 401 spin
     * until it is false again.
     */
    @Volatile
    private var refreshing = false
    /**
     * Milliseconds of the last refresh or login that returned a token. A token 401 within 10 000
     * ms of it resends with the stored token instead of refreshing again.
     */
    @Volatile
    private var lastTokenRefreshTime: Long = 0
    /**
     * The thread running the refresh, so the 401 from its own refresh or login call is recognised
     * and returned without a nested refresh; null when no refresh runs.
     */
    @Volatile
    private var refreshThread: Thread? = null

    companion object {
        /**
         * Once clearInstance nulls this, the next getApi builds a new Retrofit and OkHttpClient,
         * reads apiBaseUrl again and starts with fresh refresh fields.
         */
        private var instance: HttpManager? = null

        /**
         * Lazy singleton, built once under the companion's lock.
         */
        @Synchronized
        fun getOrCreateInstance(): HttpManager? {
            if (instance == null) {
                instance = HttpManager()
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

    private val api: HttpApi

    init {
        // Date fields in JSON are read and written with the pattern yyyy-MM-dd HH:mm:ss.
        val gson = GsonBuilder()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create()
        api = Retrofit.Builder().baseUrl(EnvironmentConfig.instance.apiBaseUrl)
            .client(createOkHttpClient())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(HttpApi::class.java)
    }

    /**
     * True for any declared encoding other than identity, such as gzip. The response interceptor
     * then leaves the body unread, since its bytes are not the decoded text.
     */
    private fun hasContentEncoding(headers: Headers): Boolean {
        val contentEncoding = headers.get("Content-Encoding")
        return contentEncoding != null && !contentEncoding.equals("identity", ignoreCase = true)
    }

    private fun createOkHttpClient(): OkHttpClient {
        val cacheDirectory = File(App.context.cacheDir, "httpCache")
        val cacheSize: Long = 100 * 1024 * 1024 // 100 MiB
        val cache = Cache(cacheDirectory, cacheSize)

        //请求拦截器
        val paramsInterceptor = Interceptor { chain ->
            val originRequest = chain.request()
            val builder: Request.Builder = originRequest.newBuilder()
            // header replaces any token header already on the request, and it is set only when
            // UserUtil reports a login.
            if (UserUtil.instance.isLoggedIn()) {
                builder.header("token", UserUtil.instance.getToken())
            }
            val request = builder.build()
            // Form bodies are decoded, merged with the common params by addCommonParams, and
            // re-encoded. Any other request gets the params merged into its URL query instead.
            val newRequest = if (RequestParamsUtil.isFormUrlEncodedPost(request)) {
                val bodyBuilder = FormBody.Builder()
                val originRequestParams = RequestParamsUtil.bodyToString(request.body())
                val params =
                    RequestParamsUtil.parseQueryString(originRequestParams)
                val commonParams: Map<String, String> = RequestParamsUtil.addCommonParams(App.context, params)
                for ((key, value) in commonParams) {
                    bodyBuilder.add(key, value)
                }
                val formBody = bodyBuilder.build()
                // Only POST gets the rebuilt form body through post. Every other method, such as the
                // PUT form calls, goes through put with the same body.
                if (TextUtils.equals(originRequest.method(), "POST")) {
                    // The merged form is turned back into a string body with FormBody's content
                    // type; the URL stays as it was.
                    builder.post(RequestBody.create(formBody.contentType(), RequestParamsUtil.bodyToString(formBody))).build()
                } else {
                    builder.put(RequestBody.create(formBody.contentType(), RequestParamsUtil.bodyToString(formBody))).build()
                }
            } else {
                val params =
                    RequestParamsUtil.parseUrlParams(request.url())
                val commonParams =
                    RequestParamsUtil.addCommonParams(App.context, params)
                RequestParamsUtil.buildRequest(request.url().newBuilder(), builder, commonParams)
            }
            chain.proceed(newRequest)
        }

        //响应拦截器
        val responseInterceptor = object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val request: Request = chain.request()
                // proceed runs the logging interceptor and the network. What this method returns
                // is what the params interceptor and Retrofit receive.
                val response: Response = chain.proceed(request)

                val data = response.body()!!
                // contentLength is -1 when the length is unknown, such as a chunked reply. So the
                // != 0 check below lets such bodies through and skips only a declared empty body.
                val contentLength = data.contentLength()
                if (!HttpHeaders.hasBody(response)) {
                    return response
                }
                val headers = response.headers()
                if (hasContentEncoding(headers)) {
                    return response
                }
                val source = data.source()
                source.request(Long.MAX_VALUE) // Buffer the entire body.
                val buffer = source.buffer()
                var charset = Charsets.UTF_8
                val contentType = data.contentType()
                if (contentType != null) {
                    try {
                        charset = contentType.charset(Charsets.UTF_8)!!
                    } catch (e: UnsupportedCharsetException) {
                        return response
                    }
                }
                // A body whose first bytes look binary is passed on as it is; see isPlainText.
                if (!isPlainText(buffer)) {
                    return response
                }
                if (contentLength != 0L) {
                    // Reading from a clone leaves the buffered bytes in place for whoever reads
                    // the body next.
                    val s = buffer.clone().readString(charset)
                    val uri = request.url().toString()
                    // Only replies from the API base URL go further; replies from the resource
                    // server and the OCR host return unchanged.
                    if (!uri.contains(EnvironmentConfig.instance.apiBaseUrl)) {
                        return response.newBuilder().build()
                    }
                    // For example, a text/html body returns here, while application/json
                    // continues.
                    if (TextUtils.isEmpty(s) || !isJsonMediaType(data.contentType())) {
                        return response.newBuilder().build()
                    }
                    // A 400 from the API host goes on with its code set to 200 and its body kept,
                    // so Retrofit treats it as a success and hands the body to the converter.
                    if(response.code() == HTTP_BAD_REQUEST){
                        val builder = response.newBuilder()
                        builder.code(HTTP_OK)
                        return  builder.build()
                    }


                    // Anything that is not a JSON object, or lacks an error object with ex_code,
                    // returns unchanged.
                    val json = try { JSONObject(s) } catch (e: JSONException) { return response.newBuilder().build() }
                    if (!json.has("error")) {
                        return  response.newBuilder().build()
                    }
                    val errorJson: JSONObject = json.optJSONObject("error") ?: return response.newBuilder().build()
                    if(!errorJson.has("ex_code")){
                        return  response.newBuilder().build()
                    }
                    val exCode = errorJson.getInt("ex_code")
                    // Only this pair starts a refresh, for example status 401 with body
                    // {"error":{"ex_code":4}}. Another ex_code, or ex_code 4 under another status,
                    // returns unchanged.
                    if (response.code() == HTTP_UNAUTHORIZED && exCode == 4) {
                        // The refresh and login calls below come back through here on the
                        // refreshing thread: their 401 goes back to that refresh as it is.
                        if (refreshThread === Thread.currentThread()) {
                            return response
                        }
                        // Blocks this OkHttp thread in a busy loop until the thread doing the
                        // token refresh sets refreshing back to false.
                        while (refreshing) {
                            Timber.i("等待token刷新中...")
                        }
                        // A refresh that finished under 10 s ago counts as having renewed the
                        // token. For example, a refresh at T and this 401 at T+3000 ms gives 3000
                        // < 10000, so the request is resent with the stored token.
                        if (System.currentTimeMillis() - lastTokenRefreshTime < 10 * 1000) {
                            val newRequest = response.request().newBuilder().header("token", UserUtil.instance.getToken()).build()
                            // response.request() already carries the common params added upstream,
                            // so only the token header changes. The new bare client skips the
                            // cache, logging and this interceptor, and priorResponse(null) drops
                            // the link to the 401.
                            return OkHttpClient.Builder().build().newCall(newRequest).execute().newBuilder().priorResponse(null).build()
                        }
                        // Set before the refresh call so that threads arriving with the same 401
                        // wait in the loop above.
                        refreshing = true
                        refreshThread = Thread.currentThread()
                        // The flag is cleared however this ends, a network error included.
                        try {
                            // refreshToken goes back through this same client, so its own 401 response
                            // comes through this interceptor on this thread (returned as it is above).
                            val resp = getApi().refreshToken().execute()
                            if (resp.isSuccessful()) {
                                val body = resp.body()
                                // Any missing level in the response data gives null and falls
                                // through to the login attempt.
                                val token = body?.data?.token?.token
                                if (token != null) {
                                    UserUtil.instance.saveToken(token)
                                    refreshing = false
                                    lastTokenRefreshTime = System.currentTimeMillis()
                                    val newRequest = response.request().newBuilder().header("token", token).build()
                                    return OkHttpClient.Builder().build().newCall(newRequest).execute().newBuilder().priorResponse(null).build()
                                }
                            }

                            // 刷新失败后使用登录接口
                            val loginResp = getApi().loginDeviceCall().execute()
                            if (loginResp.isSuccessful()) {
                                val loginBody = loginResp.body()
                                val token = loginBody?.data?.token?.token
                                if (token != null) {
                                    UserUtil.instance.saveToken(token)
                                    refreshing = false
                                    lastTokenRefreshTime = System.currentTimeMillis()
                                    val newRequest = response.request().newBuilder().header("token", token).build()
                                    return OkHttpClient.Builder().build().newCall(newRequest).execute().newBuilder().priorResponse(null).build()
                                }
                            }
                            refreshing = false
                            // 如果刷新和登录都失败，清除用户数据并重新登录
                            UserUtil.instance.setUserData(null)
                            UserUtil.instance.saveToken("")
                            // Control then leaves the finally block and reaches the last return,
                            // so the caller still receives the original 401.
                            UserUtil.instance.loginOrRefresh()
                        } finally {
                            refreshing = false
                            refreshThread = null
                        }
                    }
                }
                return response
            }
        }
        val loggingInterceptor =
            HttpLoggingInterceptor(
                HttpLoggingInterceptor.Logger { message -> Timber.d("http:$message") })
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY)
        val cookieManager = CookieManager()
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL)
        // Interceptors run in the order added. Params come first, so the other two see the token
        // and common params. Logging is last, so it prints the final request and the raw reply
        // before the response interceptor acts. NO_PROXY makes every connection direct, and all
        // three timeouts are 10 s.
        val okHttpBuilder = OkHttpClient.Builder()
            .proxy(Proxy.NO_PROXY)
            .cache(cache)
            .addInterceptor(paramsInterceptor)
            .addInterceptor(responseInterceptor)
            .addInterceptor(loggingInterceptor)
            .retryOnConnectionFailure(true)
            .connectTimeout(10L, TimeUnit.SECONDS)
            .readTimeout(10L, TimeUnit.SECONDS)
            .writeTimeout(10L, TimeUnit.SECONDS)
        return okHttpBuilder.build()
    }

    /**
     * 账号列表 (resource server). r is the current time, so no cache serves a stale list.
     */
    fun getAccountList(url: String, r: Long): Observable<AccountEntity> = api.getAccount(url, r)

    /** 应用配置 (resource server) */
    fun getAppConfig(url: String, r: Long): Observable<ResponseBody> = api.getResourceWithTimestamp(url, r)

    /** 升级配置 (resource server) */
    fun getUpdateConfig(url: String, r: Long): Observable<ResponseBody> = api.getWithTimestamp(url, r)

    /** A page's GET through the bridge: params go into the query, headers are added as given. */
    fun get(url: String, params: Map<String, String>, headers: Map<String, String>): Observable<ResponseBody> =
        api.getWithQueryMap(url, params, headers)!!

    /** A page's POST through the bridge: params go as form fields. */
    fun post(url: String, params: Map<String, String>, headers: Map<String, String>): Observable<ResponseBody> =
        api.postFormFields(url, params, headers)!!

    /** A page's PUT through the bridge: params go as form fields. */
    fun put(url: String, params: Map<String, String>, headers: Map<String, String>): Observable<ResponseBody> =
        api.putFormFields(url, params, headers)!!

    /** 创建会员订单; payment is PayUtils' type (1 WeChat, 2 Alipay) */
    fun createOrder(productId: Int, payment: Int): Observable<OrderEntity> =
        api.createOrder(productId, payment).compose(RxUtils.transformer())

    /** 查询微信支付结果: vip_expired_at stays empty while the order is unpaid */
    fun queryWechatOrder(orderId: Int): Observable<PayCallbackEntity> =
        api.postWechatPaymentCallback(orderId).compose(RxUtils.transformer())

    /** 查询支付宝支付结果: vip_expired_at stays empty while the order is unpaid */
    fun queryAlipayOrder(orderId: Int): Observable<PayCallbackEntity> =
        api.postAliPaymentCallback(orderId).compose(RxUtils.transformer())

    /** 会员商品 as the server's JSON text */
    fun vipProducts(): Observable<ResponseBody> = api.getVipProducts()

    /**
     * True when the subtype contains json in any letter case, such as application/problem+json;
     * false for a null type or text/plain.
     */
    fun isJsonMediaType(type: MediaType?): Boolean {
        val subtype = type?.subtype()

        if (subtype?.toLowerCase()?.contains("json") == true) {
            return true
        } else {
            return false
        }
    }

    fun isPlainText(buffer: Buffer): Boolean {
        try {
            val prefix = Buffer()
            // At most 64 bytes are copied; a 10-byte body copies all 10. At most 16 code points
            // are then checked.
            val byteCount = if (buffer.size() < 64) buffer.size() else 64L
            buffer.copyTo(prefix, 0, byteCount)
            for (i in 0..15) {
                if (prefix.exhausted()) {
                    break
                }
                val codePoint = prefix.readUtf8CodePoint()
                // A control character that is not whitespace marks the body as binary: U+0000
                // fails, while tab, newline and carriage return pass.
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false
                }
            }
            return true
        } catch (e: EOFException) {
            return false // Truncated UTF-8 sequence.
        }
    }
}
