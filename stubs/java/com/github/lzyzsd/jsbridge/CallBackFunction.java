// Stand-in for jsbridge (CallBackFunction): carries one answer across the bridge.
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {
    void onCallBack(String data);
}
