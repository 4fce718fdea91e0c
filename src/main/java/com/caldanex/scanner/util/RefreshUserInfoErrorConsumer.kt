/*
 * Reports "-1" to the bridge callback for any error, even a null one, without passing the error
 * on.
 */
package com.caldanex.scanner.util

import com.github.lzyzsd.jsbridge.CallBackFunction
import io.reactivex.functions.Consumer

class RefreshUserInfoErrorConsumer(val callback: CallBackFunction) : Consumer<Throwable?> {
    override fun accept(e: Throwable?) {
        callback.onCallBack("-1")
    }
}
