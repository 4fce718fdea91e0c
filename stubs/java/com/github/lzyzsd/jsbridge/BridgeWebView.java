// Stand-in for jsbridge (BridgeWebView): an X5 WebView that carries JSON messages
// {handlerName, data, callbackId} / {responseId, responseData} between the page and native handlers.
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import com.tencent.smtt.sdk.WebView;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public class BridgeWebView extends WebView {
    static final String SCHEME = "yy://";
    static final String RETURN_DATA = SCHEME + "return/";

    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Map<String, CallBackFunction> responseCallbacks = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, String> responses = Collections.synchronizedMap(new LinkedHashMap<>());
    private long uniqueId = 0;

    public BridgeWebView(Context context) {
        super(context);
        setWebViewClient(new BridgeWebViewClient(this));
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWebViewClient(new BridgeWebViewClient(this));
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        if (handler != null) handlers.put(handlerName, handler);
    }

    /** Calls a handler the page registered; the page's answer comes back through handleMessage. */
    public void callHandler(String handlerName, String data, CallBackFunction callBack) {
        try {
            JSONObject m = new JSONObject().put("handlerName", handlerName).put("data", data);
            if (callBack != null) {
                String id = "JAVA_CB_" + (++uniqueId) + "_" + System.currentTimeMillis();
                responseCallbacks.put(id, callBack);
                m.put("callbackId", id);
            }
            dispatch(m);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The page side of the bridge: one message object or an array of them, as the page's script
     * delivers its queue. Calls go to the registered handler; answers go to callHandler's callback.
     */
    public void handleMessage(String json) {
        try {
            Object parsed = json.trim().startsWith("[") ? new JSONArray(json) : new JSONObject(json);
            JSONArray list = parsed instanceof JSONArray ? (JSONArray) parsed : new JSONArray().put(parsed);
            for (int i = 0; i < list.length(); i++) {
                JSONObject m = list.getJSONObject(i);
                String responseId = m.optString("responseId", "");
                if (!responseId.isEmpty()) {
                    CallBackFunction cb = responseCallbacks.remove(responseId);
                    if (cb != null) cb.onCallBack(m.isNull("responseData") ? null : m.optString("responseData"));
                    continue;
                }
                String name = m.optString("handlerName", "");
                String callbackId = m.optString("callbackId", "");
                BridgeHandler handler = handlers.get(name);
                if (handler == null) continue;
                CallBackFunction answer = data -> {
                    // the page's script keeps only the first answer to a callbackId
                    if (callbackId.isEmpty() || responses.containsKey(callbackId)) return;
                    responses.put(callbackId, data);
                    try {
                        dispatch(new JSONObject().put("responseId", callbackId).put("responseData", data));
                    } catch (Exception ignored) {
                    }
                };
                handler.handler(name, m.isNull("data") ? "" : m.optString("data", ""), answer);
            }
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException("not a bridge message: " + json, e);
        }
    }

    /** The answers given to the page so far, by the page's callbackId. */
    public Map<String, String> getResponses() {
        synchronized (responses) {
            return new LinkedHashMap<>(responses);
        }
    }

    private void dispatch(JSONObject message) {
        String js = "javascript:WebViewJavascriptBridge._handleMessageFromNative(" + JSONObject.quote(message.toString()) + ");";
        if (Looper.myLooper() == Looper.getMainLooper()) loadUrl(js);
        else post(() -> loadUrl(js));
    }
}
