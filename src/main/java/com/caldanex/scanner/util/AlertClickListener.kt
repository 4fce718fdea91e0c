/*
 * Answers the bridge callback with null when any dialog button is clicked, whichever button it
 * was.
 */
package com.caldanex.scanner.util

import android.content.DialogInterface
import com.github.lzyzsd.jsbridge.CallBackFunction

class AlertClickListener(val callback: CallBackFunction) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        callback.onCallBack(null)
    }
}
