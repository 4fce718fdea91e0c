/*
 * Base for screens. onCreate inflates the layout id a subclass returns, registers with the event
 * bus when useEventBus allows, then calls initViews. Rx disposables and the permission helper are
 * created on first use and released in onDestroy. Permission results are routed back to the
 * helper.
 */
package com.caldanex.scanner.app

import android.os.Build
import android.os.Bundle
import android.view.InflateException

import androidx.appcompat.app.AppCompatActivity

import com.caldanex.scanner.util.DialogUtils
import com.caldanex.scanner.util.PermissionsListener
import com.caldanex.scanner.util.PermissionsUtils
import com.caldanex.scanner.util.Util

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import org.greenrobot.eventbus.EventBus

abstract class BaseActivity : AppCompatActivity() {
    private val tag: String = javaClass.simpleName


    protected open fun addDisposable(disposable: Disposable) {
        if (this.disposables == null) {
            this.disposables = CompositeDisposable()
        }
        disposables!!.add(disposable)
    }

    /**
     * Returning 0 skips setContentView, leaving initViews to provide the content.
     */
    protected abstract fun getLayoutId(savedInstanceState: Bundle?): Int

    protected fun getTag(): String {
        return this.tag
    }

    protected abstract fun initViews(savedInstanceState: Bundle?)

    protected open fun useEventBus(): Boolean {
        return false
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            var id = this.getLayoutId(savedInstanceState)
            if (id != 0) {
                setContentView(id)
            }
        } catch (e: Exception) {
            // Inflation errors still crash creation; any other exception is printed and initViews
            // runs regardless.
            if (e is InflateException) {
                throw e
            }
            e.printStackTrace()
        }
        if (useEventBus()) {
            EventBus.getDefault().register(this)
        }
        initViews(savedInstanceState)
    }

    override fun onDestroy() {
        DialogUtils.dismissLoadingDialog()
        super.onDestroy()
        // The helper exists only if requestPermissions was called, and its listener is cleared as
        // the activity goes away.
        if (permissionsUtils != null) {
            permissionsUtils!!.clearListener()
        }
        if (useEventBus()) {
            EventBus.getDefault().unregister(this)
        }
        clearDisposables()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for requests made through requestPermissions go back to the same helper
        // instance, which is created lazily and reused.
        if (permissionsUtils != null) {
            permissionsUtils!!.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
        }
    }

    /**
     * Does nothing when addDisposable was never called, because the container is only created
     * there.
     */
    protected open fun clearDisposables() {
        if (this.disposables != null) {
            disposables!!.clear()
        }
    }

    fun requestPermissions(permissions: Array<String>, listener: PermissionsListener?) {
        if (this.permissionsUtils == null) {
            this.permissionsUtils = PermissionsUtils()
        }
        this.permissionsUtils!!.requestPermissions(this, permissions, listener)
    }

    override fun setRequestedOrientation(requestedOrientation: Int) {
        //8.0及以上先转换透明主题
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The conversion runs before the super call, so the orientation request is made after
            // the activity has been converted from translucent.
            Util.convertFromTranslucent(this)
        }
        super.setRequestedOrientation(requestedOrientation)
    }

    private var permissionsUtils: PermissionsUtils? = null
    private var disposables: CompositeDisposable? = null
}
