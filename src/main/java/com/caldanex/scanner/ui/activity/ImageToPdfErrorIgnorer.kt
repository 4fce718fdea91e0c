/*
 * Takes any Throwable given to it as an RxJava error handler and drops it without action.
 */
package com.caldanex.scanner.ui.activity

import io.reactivex.functions.Consumer

internal object ImageToPdfErrorIgnorer : Consumer<Throwable> {
    override fun accept(t: Throwable?) {
    }
}
