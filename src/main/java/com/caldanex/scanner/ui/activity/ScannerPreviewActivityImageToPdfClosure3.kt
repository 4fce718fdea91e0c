package com.caldanex.scanner.ui.activity

import io.reactivex.functions.Consumer

internal object ScannerPreviewActivityImageToPdfClosure3 : Consumer<Throwable> {
    override fun accept(t: Throwable?) {
    }
}
