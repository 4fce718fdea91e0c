// Stand-in for jsbridge (BridgeWebViewClient): catches the bridge's "yy://" URLs and hands the
// page's message queue to the BridgeWebView; any other URL goes to the X5 WebViewClient.
package com.github.lzyzsd.jsbridge;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import java.net.URLDecoder;

public class BridgeWebViewClient extends WebViewClient {
    private final BridgeWebView webView;

    public BridgeWebViewClient(BridgeWebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url == null || !url.startsWith(BridgeWebView.SCHEME)) return super.shouldOverrideUrlLoading(view, url);
        try {
            url = URLDecoder.decode(url.replace("+", "%2B"), "UTF-8");
        } catch (Exception ignored) {
        }
        if (url.startsWith(BridgeWebView.RETURN_DATA)) {
            // yy://return/_fetchQueue/<json array of messages>
            webView.handleMessage(url.substring(url.indexOf('/', BridgeWebView.RETURN_DATA.length()) + 1));
        } else {
            // yy://__QUEUE_MESSAGE__/ : the page has messages waiting; ask for them.
            webView.loadUrl("javascript:WebViewJavascriptBridge._fetchQueue();");
        }
        return true;
    }
}
