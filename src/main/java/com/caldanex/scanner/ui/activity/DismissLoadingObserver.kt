/*
 * Closes the loading dialog on every emitted String, ignoring the value, even null.
 */
package com.caldanex.scanner.ui.activity

import androidx.lifecycle.Observer
import com.caldanex.scanner.util.DialogUtils

internal object DismissLoadingObserver : Observer<String> {
    override fun onChanged(it: String?) {
        DialogUtils.dismissLoadingDialog()
    }
}
