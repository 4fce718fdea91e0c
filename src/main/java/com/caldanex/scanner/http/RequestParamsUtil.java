/*
 * Helpers for building and reading request parameters with OkHttp. addCommonParams adds device,
 * app and time fields plus a nonce to the caller's map. It joins every entry into a key-sorted
 * name=value string, signs that string and stores the result under sign. toSignedJson and
 * toSignedQueryString then render the signed map. Other helpers convert between maps, query
 * strings and OkHttp URLs, test for a form-urlencoded body, and read a body back as decoded text.
 */
package com.caldanex.scanner.http;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.caldanex.scanner.util.DeviceUtil;
import com.caldanex.scanner.util.SignUtil;
import com.caldanex.scanner.util.SpUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import okio.Buffer;

import org.json.JSONObject;

import timber.log.Timber;

public class RequestParamsUtil {
    /**
     * Writes the body into an in-memory buffer and URL-decodes it as UTF-8; a null body gives an
     * empty string and a write failure gives a fixed message text.
     */
    public static String bodyToString(final RequestBody body) {
        try {
            final Buffer buffer = new Buffer();
            if (body != null) {
                body.writeTo(buffer);
            } else {
                return "";
            }
            return URLDecoder.decode(buffer.readUtf8(), "utf-8");
        } catch (final IOException e) {
            return "did not work";
        }
    }

    /**
     * True only for a POST or PUT whose body has a content type with subtype
     * x-www-form-urlencoded; both comparisons are case-sensitive.
     */
    public static boolean isFormUrlEncodedPost(Request request) {
        if (request == null) {
            return false;
        }

        // 判断是否是 POST 或 PUT
        if (!TextUtils.equals(request.method(), "POST") && !TextUtils.equals(request.method(), "PUT")) {
            return false;
        }

        // 获取 RequestBody 对象
        RequestBody body = request.body();
        if (body == null) {
            return false;
        }

        // 获取请求体的 MediaType
        MediaType mediaType = body.contentType();
        if (mediaType == null) {
            return false;
        }
        Log.e("mediaType", mediaType.subtype());

        if (!TextUtils.equals(mediaType.subtype(), "x-www-form-urlencoded")) {
            return false;
        }

        return true;
    }

    /**
     * 使用map装参数时的参数拼接<br />
     * 1.encodeValue=true 则对参数值单个urlEncode<br />
     * 2.然后进行字典排序（按参数名字典序从小到大排序<br />
     * 3.将排序好的参数名和参数值构造成字符串 name=value&name=value...<br />
     * 4.lowerCaseKey=true 则参数名转为小写
     * @param params
     * @param encodeValue           true:urlEncode value值
     * @param lowerCaseKey          true:参数名转为小写
     * @return 拼接好的字符串，params为null时返回空串，出错时返回null
     */
    public static String buildSortedQueryString(Map<String, String> params,
                                                boolean encodeValue,
                                                boolean lowerCaseKey) {
        String result = "";
        if (null != params) {
            try {
                List<Map.Entry<String, String>> list = new ArrayList<>(params.entrySet());

                // Sorts by key with String.compareTo, so ordering is by UTF-16 code unit and
                // uppercase letters sort before lowercase; a null key throws here, and the catch
                // below then returns null.
                Collections.sort(list, new Comparator<Map.Entry<String, String>>() {
                    public int compare(Map.Entry<String, String> a, Map.Entry<String, String> b) {
                        return a.getKey().compareTo(b.getKey());
                    }
                });

                StringBuilder builder = new StringBuilder();
                for (Map.Entry<String, String> item : list) {
                    // Entries with an empty key are skipped and a null value becomes an empty
                    // string, so {b=null, a=x} gives a=x&b=.
                    if (!TextUtils.isEmpty(item.getKey())) {

                        String name = item.getKey();
                        String val = item.getValue();
                        if (val == null) {
                            val = "";
                        }
                        val = encodeValue ? URLEncoder.encode(val, "utf-8") : val;

                        if (lowerCaseKey) {
                            builder.append(name.toLowerCase() + "=" + val);
                        } else {
                            builder.append(name + "=" + val);
                        }

                        builder.append("&");
                    }
                }

                String res = builder.toString();
                if (!res.isEmpty()) {
                    // Drops the ampersand appended after the last entry; an empty builder is left
                    // as is.
                    res = res.substring(0, res.length() - 1);
                }

                result = res;
            } catch (Exception e) {
                // Any failure, such as an unsupported encoding name, yields null rather than a
                // partial string.
                return null;
            }
        }

        return result;
    }

    /**
     * Six random characters from lowercase letters and digits, followed by the current time in
     * milliseconds.
     */
    private static String generateNonce() {
        Random rnd = new Random();
        StringBuffer buf = new StringBuffer();
        String nouceStr = "abcdefghijklmnopqrstuvwxyz0123456789";

        for (int i = 0; i < 6; i++) {
            buf.append(nouceStr.charAt(rnd.nextInt(nouceStr.length())));
        }
        String time = System.currentTimeMillis() + "";
        return buf.toString() + time;
    }

    /**
     * Mutates and returns the given map, or a new one when it is null; caller keys that match a
     * common field name are overwritten.
     */
    public static Map<String, String> addCommonParams(Context context, Map<String, String> params) {
        if (params == null) {
            params = new HashMap<String, String>();
        }

        params.put("app_ver_code", "" + DeviceUtil.INSTANCE.getAppVersionCode(context));
        params.put("app_ver", String.valueOf(DeviceUtil.INSTANCE.getAppVersionName(context)));
        params.put("os_ver_code", String.valueOf(android.os.Build.VERSION.SDK_INT));
        params.put("os_ver", DeviceUtil.INSTANCE.getOsVersion());
        params.put("device_id", DeviceUtil.INSTANCE.getDeviceId(context));
        params.put("device_name", DeviceUtil.INSTANCE.getDeviceModel() + " " + DeviceUtil.INSTANCE.getRomVersion());
        params.put("oaid", SpUtil.INSTANCE.getString("oaid"));
        params.put("android_id", DeviceUtil.INSTANCE.getAndroidId(context));
        params.put("nonce", generateNonce());
        // Seconds since the epoch, unlike the millisecond time inside the nonce.
        params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));

        params.put("system", "1");
        params.put("mac", DeviceUtil.INSTANCE.getMacAddress(context));
        params.put("imei1", "");
        params.put("imei2", "");


        Timber.e("sortStr=" + params.toString());
        // Built from every caller and common parameter before sign is added, with raw unencoded
        // values, so sign is not part of the signed string.
        String sortStr = RequestParamsUtil.buildSortedQueryString(params, false, false);
        Timber.e("sortStr=" + sortStr);
        // 签名
        String sign = SignUtil.sign(sortStr);
        Timber.e("sortStr_sign=" + sign);

        params.put("sign", sign);

        return params;
    }

    public static String toSignedJson(Context context, Map<String, String> params) {
        // Key order in the JSON follows the map's own iteration and not necessarily the sorted
        // order used for signing.
        params = addCommonParams(context, params);
        return new JSONObject(params).toString();
    }

    public static String toSignedQueryString(Context context, Map<String, String> params) {
        params = addCommonParams(context, params);
        // Values are joined without URL encoding, in the map's iteration order.
        return mapToQueryString(params);
    }

    /**
     * Each entry replaces any existing query parameter of the same name; with an empty map the
     * method returns null and leaves both builders untouched.
     */
    public static Request buildRequest(HttpUrl.Builder httpBuilder, Request.Builder builder, Map<String, String> params) {
        Request request = null;
        if (params.size() > 0) {
            Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                httpBuilder.setQueryParameter(entry.getKey(), entry.getValue());
            }
            builder.url(httpBuilder.build());
            request = builder.build();
        }
        return request;
    }

    /**
     * Joins key=value pairs with & in the map's iteration order without encoding; a null value
     * appears as the text null.
     */
    public static String mapToQueryString(Map<String, String> params) {
        StringBuilder queryString = new StringBuilder();

        // 遍历Map中的每个键值对，构建查询字符串
        for (String key : params.keySet()) {
            String value = params.get(key);
            if (queryString.length() > 0) {
                queryString.append("&");
            }
            queryString.append(key).append("=").append(value);
        }

        return queryString.toString();
    }

    /**
     * Splits on & and then on the first = of each pair, so a=1=2&b gives a→1=2 and b→empty. Values
     * are not URL-decoded, a repeated key keeps its last value, and an empty input yields one
     * empty key with an empty value.
     */
    public static Map<String, String> parseQueryString(String queryString) {
        Map<String, String> params = new HashMap<>();

        // 以&为分割符拆分参数
        String[] keyValuePairs = queryString.split("&");

        // 遍历参数，进行解析
        for (String pair : keyValuePairs) {
            // only the first "=" splits: a value may hold more of them
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 0) {
                continue;
            } else if (keyValue.length == 1) {
                params.put(keyValue[0], "");
            } else {
                // 添加到参数Map中
                params.put(keyValue[0], keyValue[1]);
            }
        }

        return params;
    }

    /**
     * Copies each query parameter into a map; a repeated name keeps its last value and a parameter
     * without a value maps to null.
     */
    public static Map<String, String> parseUrlParams(HttpUrl url) {
        Map<String, String> params = new HashMap<>();
        // 遍历url，获取其中的query参数，并添加到params中
        for (int i = 0; i < url.querySize(); i++) {
            params.put(url.queryParameterName(i), url.queryParameterValue(i));
        }
        return params;
    }

}
