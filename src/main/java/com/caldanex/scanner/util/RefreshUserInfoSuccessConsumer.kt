/*
 * Reports "0" to the bridge callback for each emitted user, ignoring the user's contents, even
 * when null.
 */
package com.caldanex.scanner.util

import com.github.lzyzsd.jsbridge.CallBackFunction
import com.caldanex.scanner.entity.UserEntity
import io.reactivex.functions.Consumer

class RefreshUserInfoSuccessConsumer(val callback: CallBackFunction) : Consumer<UserEntity?> {
    override fun accept(t: UserEntity?) {
        callback.onCallBack("0")
    }
}
