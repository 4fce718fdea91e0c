/*
 * Hosts a dialog and gives subclasses helpers that change its window after the dialog exists:
 * size, gravity, dim, animation and padding. Each helper edits the window's attributes and writes
 * them back. onStart makes the background and any platform title divider transparent, and
 * onDismiss forwards to one optional listener. Views are found through a map that findCachedView
 * fills and that onDestroyView empties, so lookups made in a new view hierarchy never return views
 * from a destroyed one.
 */
package com.caldanex.scanner.ui.dialog

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

open class BaseDialogFragment : DialogFragment() {

    /**
     * Holds at most one listener; each call to setDismissListener replaces the previous one.
     */
    private var dismissListener: DialogInterface.OnDismissListener? = null

    fun setDismissListener(dismissListener: DialogInterface.OnDismissListener): BaseDialogFragment {
        this.dismissListener = dismissListener
        return this
    }

    fun setFullscreen() {
        dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    /**
     * Does nothing until the dialog exists. A dimAmount of 0 means no dimming. Assigning the
     * attributes back is what applies the edited copy to the window.
     */
    fun setDimAmount(dimAmount: Float) {
        if (dialog != null) {
            val window = dialog!!.window
            val lp = window?.attributes
            lp?.dimAmount = dimAmount
            window?.attributes = lp
        }
    }

    /**
     * The decor view padding is cleared first, so MATCH_PARENT on both axes fills the screen
     * instead of leaving that padding around the content.
     */
    fun fillScreen() {
        if (dialog == null) {
            return
        }

        val window = dialog!!.window
        window!!.decorView.setPadding(0, 0, 0, 0)
        val layoutParams = window.attributes
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
        window.attributes = layoutParams
    }

    fun wrapWidthFillHeight() {
        if (dialog == null) {
            return
        }

        val window = dialog!!.window
        window!!.decorView.setPadding(0, 0, 0, 0)
        val layoutParams = window.attributes
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
        window.attributes = layoutParams
    }

    fun fillWidthWrapHeight() {
        if (dialog == null) {
            return
        }
        val window = dialog!!.window
        window!!.decorView.setPadding(0, 0, 0, 0)
        val layoutParams = window.attributes
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.attributes = layoutParams
    }

    fun setGravity(gravity: Int) {
        if (dialog == null) {
            return
        }
        val window = dialog!!.window
        val layoutParams = window?.attributes
        layoutParams?.gravity = gravity
        window?.attributes = layoutParams
    }

    /**
     * Needs the dialog and its window to exist, as they do in onStart. For example, a display 1080
     * pixels wide and a ratio of 0.85 give a width of 918 pixels, and the height wraps the
     * content.
     */
    fun setWidthRatio(ratio: Float) {
        val window = dialog!!.window
        window!!.decorView.setPadding(0, 0, 0, 0)
        val layoutParams = window.attributes
        layoutParams.width = (resources.displayMetrics.widthPixels * ratio).toInt()
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.attributes = layoutParams
    }

    /**
     * Scales both axes from the display size; for example, 0.5 of a 2400-pixel height gives 1200
     * pixels. Like setWidthRatio, it needs the dialog to exist.
     */
    fun setSizeRatio(widthRatio: Float, heightRatio: Float) {
        val window = dialog!!.window
        window!!.decorView.setPadding(0, 0, 0, 0)
        val layoutParams = window.attributes
        layoutParams.width = (resources.displayMetrics.widthPixels * widthRatio).toInt()
        layoutParams.height = (resources.displayMetrics.heightPixels * heightRatio).toInt()
        window.attributes = layoutParams
    }

    /**
     * Accepts pixel sizes or the WindowManager.LayoutParams constants, and does nothing while the
     * dialog or its window is null.
     */
    fun setSize(width: Int, height: Int) {
        val window = dialog?.window
        window?.decorView?.setPadding(0, 0, 0, 0)
        val layoutParams = window?.attributes
        layoutParams?.width = width
        layoutParams?.height = height
        window?.attributes = layoutParams
    }

    fun clearDimAmount() {
        if (dialog != null) {
            val window = dialog!!.window
            val lp = window?.attributes
            lp?.dimAmount = 0f
            window?.attributes = lp
        }
    }

    fun setAnimationStyle(resId: Int) {
        if (dialog != null) {
            val window = dialog!!.window
            window?.setWindowAnimations(resId)
        }
    }

    /**
     * The listener runs after the base class has handled the dismissal and receives the same
     * DialogInterface.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        this.dismissListener?.let {
            it.onDismiss(dialog)
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.apply {
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Looks up the platform title divider by its resource name; if a view with that id is
            // found, it is made transparent, and otherwise nothing changes.
            val dividerId = this@BaseDialogFragment.context!!.resources.getIdentifier("android:id/titleDivider", null, null)
            val divider = this.findViewById<View>(dividerId)
            divider?.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    /**
     * Any RuntimeException from the base call is swallowed, so the caller sees no error and the
     * dialog may simply not appear; showNow handles it the same way.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            super.show(manager, tag)
        } catch (ignore: RuntimeException) {
        }
    }

    override fun showNow(manager: FragmentManager, tag: String?) {
        try {
            super.showNow(manager, tag)
        } catch (ignore: RuntimeException) {
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Emptying the cache here stops findCachedView from returning views of the destroyed
        // hierarchy when the view is created again.
        clearViewCache()
    }

    private var viewCache: HashMap<Int, View?>? = null

    open fun clearViewCache() {
        viewCache?.let { it.clear() }
    }

    /**
     * 缓存 findViewById 返回的 View 对象，避免多次查找
     *
     * 注意：必须确保 clearViewCache 方法被调用
     *
     */

    open fun findCachedView(id: Int): View? {
        if (this.viewCache == null) {
            this.viewCache = HashMap()
        }
        var view: View? = this.viewCache!![id]
        if (view == null) {
            // Returns null without caching when there is no root view yet or no view has the id,
            // so such misses are searched again on the next call.
            view = this.view?.let { it.findViewById<View>(id) } ?: return null
            this.viewCache!![id] = view
        }
        return view
    }

}
