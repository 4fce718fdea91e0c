/*
 * Shows text messages as centred toasts, one at a time, from any thread. init must run before
 * showToastRes, which reads the string through the stored application context. Each show first
 * cancels the toast already on screen.
 */
package com.caldanex.scanner.util

import android.content.Context
import android.os.Looper
import android.view.Gravity
import android.widget.Toast
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

object ToastUtil {

    private var toast: Toast? = null
    private var context: Context? = null

    private fun displayToast(msg: String) {
        cancelToast()
        if (toast == null) {
            toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT)
            toast!!.setGravity(Gravity.CENTER, 0, 0)
        } else {
            toast?.setText(msg)
        }
        //字数多时显示更久
        if (msg.length > 25) {
            // A 26-char message gets LENGTH_LONG; a 25-char one stays LENGTH_SHORT.
            toast!!.duration = Toast.LENGTH_LONG
        } else
            toast!!.duration = Toast.LENGTH_SHORT

        toast!!.show()
    }

    fun cancelToast() {
        if (toast != null) {
            toast!!.cancel()
            toast = null
        }
    }

    fun init(context: Context) {
        ToastUtil.context = context.applicationContext
    }

    fun showToastRes(resId: Int) {
        val msg = context!!.getString(resId)
        showToastText(msg)
    }

    fun showToastText(msg: String) {
        // Calls from other threads are passed through observeOn to the main thread and shown
        // there.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            displayToast(msg)
        } else {
            Observable.just(msg)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { this@ToastUtil.displayToast(it) }
        }
    }
}
