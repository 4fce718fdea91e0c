package com.caldanex.scanner.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.caldanex.scanner.config.Constant
import com.caldanex.scanner.util.FileUtil
import com.caldanex.scanner.util.RxUtils
import com.caldanex.scanner.util.ToastUtil
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Export of the recognized text: the text file is written in txtDir and its path posted to
 * shareResult, whose observer opens the share dialog.
 */
class ScannerTextViewModel : ViewModel() {

    val shareResult = MutableLiveData<String>()

    private val disposables = CompositeDisposable()

    /** fileName without extension; an empty one gets a dated default name */
    fun export(fileName: String?, text: String) {
        val name = if (fileName.isNullOrBlank()) {
            "文字识别_" + SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(Date())
        } else fileName.trim()
        disposables.add(Observable.fromCallable {
            FileUtil.writeTextToDir(text, "$name.txt")
            val file = File(Constant.txtDir, "$name.txt")
            if (!file.exists()) throw IllegalStateException("cannot write ${file.absolutePath}")
            file.absolutePath
        }
            .compose(RxUtils.ioToMain())
            .subscribe({ shareResult.value = it }, { ToastUtil.showToastText("导出失败") }))
    }

    override fun onCleared() {
        disposables.clear()
    }
}
