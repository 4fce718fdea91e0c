// Stand-in for jsbridge (BridgeHandler): a native handler that a page calls by name.
package com.github.lzyzsd.jsbridge;

public interface BridgeHandler {
    /** method is the handler name the page called, data its payload, function answers the page. */
    void handler(String method, String data, CallBackFunction function);
}
