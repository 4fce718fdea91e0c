/*
 * Declares the Retrofit service that HttpManager and HttpScannerManager each build into a live
 * client, so every method here runs through whichever OkHttpClient that manager supplied. Fixed
 * relative paths resolve against the manager's base URL. Methods taking @Url use the caller's URL,
 * and annotations holding a full https URL go to that host whatever the base. Most calls return
 * RxJava 2 Observables. refreshToken and loginDeviceCall return a plain Call so HttpManager's
 * response interceptor can execute them synchronously on its own thread. ResponseBody results stay
 * raw for the caller to parse, while the typed ones pass through Gson.
 */
package com.caldanex.scanner.http

import com.caldanex.scanner.entity.AccountEntity
import com.caldanex.scanner.entity.BaseResponse
import com.caldanex.scanner.entity.GridResultEntity
import com.caldanex.scanner.entity.OrderEntity
import com.caldanex.scanner.entity.PayCallbackEntity
import com.caldanex.scanner.entity.ScannerTokenEntity
import com.caldanex.scanner.entity.TextResultEntity
import com.caldanex.scanner.entity.TokenEntity
import com.caldanex.scanner.entity.UserEntity
import io.reactivex.Observable
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Url

/**
 * http请求的api
 */
interface HttpApi {

    /**
     * An absolute url replaces the base URL and a relative one resolves against it. The fields are
     * form-encoded into the body and the headers are added per call. In HttpManager's client, the
     * params interceptor then decodes this body again and merges the common params into it.
     */
    @FormUrlEncoded
    @POST
    fun postFormFields(
        @Url url: String?, @FieldMap  fields: Map<String, String>?,
        @HeaderMap headers: Map<String, String>?): Observable<ResponseBody>?

    @POST
    fun postRawBody(
        @Url url: String?, @Body body: RequestBody?,
        @HeaderMap headers: Map<String, String>?): Observable<ResponseBody>?

    @GET
    fun getWithQueryMap(
        @Url url: String?, @QueryMap query: Map<String, String>?,
        @HeaderMap headers: Map<String, String>?): Observable<ResponseBody>?

    @FormUrlEncoded
    @POST("api/v1/data/data/rdd")
    fun postData(@FieldMap fields: Map<String, String>): Observable<ResponseBody>

    /**
     * 登录
     */
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("api/v1/auth/login/device")
    fun loginDeviceCall(): Call<BaseResponse<TokenEntity>>

    /**
     * 刷新token
     */
    @PUT("api/v1/auth/token/refresh")
    fun refreshToken(): Call<BaseResponse<TokenEntity>>

    /**
     * 登录
     */
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("api/v1/auth/login/device")
    fun loginDevice(): Observable<BaseResponse<TokenEntity>>

    /***
     * 获取会员商品
     */
    @GET("api/v1/vip/products")
    fun getVipProducts(): Observable<ResponseBody>

    /**
     * 创建订单
     */
    @FormUrlEncoded
    @POST("api/v1/vip/order")
    fun createOrder(@Field("product_id") productId: Int, @Field("payment") payment: Int): Observable<BaseResponse<OrderEntity>>

    /**
     * 支付宝支付回调
     */
    @FormUrlEncoded
    @POST("api/v1/vip/order/payment/ali/callback")
    fun postAliPaymentCallback(@Field("order_id") orderId: Int): Observable<BaseResponse<PayCallbackEntity>>

    /**
     * 微信支付回调
     */
    @FormUrlEncoded
    @POST("api/v1/vip/order/payment/wechat/callback")
    fun postWechatPaymentCallback(@Field("order_id") orderId: Int): Observable<BaseResponse<PayCallbackEntity>>

    /**
     * 获取用户信息
     */
    @GET("api/v1/user/info")
    fun getUserInfo(): Observable<BaseResponse<UserEntity>>

    /**
     * Because this call sets Accept-Encoding itself, OkHttp does not decompress the reply for it.
     * A reply marked with Content-Encoding therefore reaches the caller as encoded bytes, and
     * HttpManager's response interceptor passes it on unread.
     */
    @Headers("Content-Type: application/gzip-json", "Accept-Encoding: gzip")
    @POST
    fun postGzipJson(@Url url: String?, @Body body: RequestBody): Observable<ResponseBody>

    /**
     * r goes out as the query parameter r. A new value per call, such as the current time in
     * milliseconds, gives a URL that matches no earlier one, so no stored cache entry can answer
     * it.
     */
    @GET
    fun getWithTimestamp(@Url url: String, @Query("r") r: Long): Observable<ResponseBody>

    /**
     * Same request shape as getWithTimestamp; only the name differs.
     */
    @GET
    fun getResourceWithTimestamp(@Url url: String, @Query("r") r: Long): Observable<ResponseBody>

    /**
     * 获取账户信息
     */
    @GET
    fun getAccount(@Url url: String, @Query("r") r: Long): Observable<AccountEntity>


    /**
     * The full URL in the annotation overrides the base URL, and all three credentials travel as
     * query parameters on a POST with no body fields.
     */
    @POST("https://aip.baidubce.com/oauth/2.0/token")
    fun requestScannerToken(@Query("grant_type") grantType: String,
                            @Query("client_id") clientId: String,
                            @Query("client_secret") clientSecret: String): Observable<ScannerTokenEntity>


    /**
     * access_token goes in the query, while image and the two flags go in the form body. Retrofit
     * writes each Boolean field as the text true or false.
     */
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @FormUrlEncoded
    @POST("https://aip.baidubce.com/rest/2.0/ocr/v1/general_basic")
    fun recognizeGeneralText(@Query("access_token") accessToken: String,
                             @Field("image") image: String,
                             @Field("paragraph") paragraph: Boolean,
                             @Field("probability") probability: Boolean): Observable<TextResultEntity>

    /**
     * Same fields and result type as recognizeGeneralText; only the endpoint path differs.
     */
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @FormUrlEncoded
    @POST("https://aip.baidubce.com/rest/2.0/ocr/v1/accurate_basic")
    fun recognizeAccurateText(@Query("access_token") accessToken: String,
                              @Field("image") image: String,
                              @Field("paragraph") paragraph: Boolean,
                              @Field("probability") probability: Boolean): Observable<TextResultEntity>

    /**
     * Shaped like the text calls, but is_sync and request_type take the place of the two flags,
     * and the reply is read as GridResultEntity.
     */
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @FormUrlEncoded
    @POST("https://aip.baidubce.com/rest/2.0/solution/v1/form_ocr/request")
    fun recognizeFormOcr(@Query("access_token") accessToken: String,
                         @Field("image") image: String,
                         @Field("is_sync") isSync: Boolean,
                         @Field("request_type") requestType: String): Observable<GridResultEntity>


    /**使用form fields提交参数的put接口*/
    @FormUrlEncoded
    @PUT
    fun putFormFields(@Url url: String?, @FieldMap fields: Map<String, String>?,
                      @HeaderMap headers: Map<String, String>?): Observable<ResponseBody>?
}
