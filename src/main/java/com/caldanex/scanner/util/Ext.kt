/*
 * Extension helpers for views, dialogs and URIs: turning a URI into a file path, converting dp to
 * px, setting click listeners, showing dialog fragments, changing visibility and loading images
 * with Glide. The debounced click helpers (click, safeClick, singleClick, setSafeClickListener,
 * setOnClick) all go through clickWithDelay. That function installs a GuardedClickListener, which
 * keeps its own last-click time, so each view is debounced separately.
 */
package com.caldanex.scanner.util

import android.content.ContentResolver
import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide

/**
 * Scheme-less and file URIs return their path as is. A content URI returns the DATA column of its
 * first row. The result is null when the query gives no cursor, no rows or no such column, and for
 * any other scheme.
 */
fun Uri.getRealFilePath(context: Context): String? {
  var path: String? = null
  when (scheme) {
    null -> path = this.path
    ContentResolver.SCHEME_FILE -> path = this.path
    ContentResolver.SCHEME_CONTENT -> context.contentResolver.query(
      this,
      arrayOf(MediaStore.Images.ImageColumns.DATA),
      null, null, null
    )?.run {
      if (moveToFirst()) {
        val columnIndex = getColumnIndex(MediaStore.Images.ImageColumns.DATA)
        if (columnIndex > -1) {
          path = getString(columnIndex)
        }
      }
      close()
    }
  }
  return path
}

fun Float.dpToPx(): Float{
  return this * Resources.getSystem().displayMetrics.density
}

/**
 * Hands the work to DensityUtil, whereas the Float overload multiplies by the system display
 * density itself.
 */
fun Int.dpToPx(): Int {
  return DensityUtil.dpToPx(this)
}

fun DialogFragment.dismissDialog(){
  dismiss()
}

fun View.onClick(listener: View.OnClickListener): View {
  this.setOnClickListener(listener)
  return this
}

/**
 * Replaces any listener already set on the view, and returns the view so calls can be chained.
 */
fun View.onClick(method:()->Unit):View{
  this.setOnClickListener(object : View.OnClickListener {
    override fun onClick(v: View?) {
      method()
    }
  })
  return this
}

fun AppCompatActivity.showDialog(dialog: DialogFragment){
  dialog.show(supportFragmentManager, "TAG");
}

fun Fragment.showDialog(dialog: DialogFragment){
  // When the fragment has no fragment manager, the dialog is not shown and nothing is reported.
  if (fragmentManager != null){
    dialog.show(fragmentManager!!, "TAG")
  }
}

fun View.visible(visible: Boolean): View {
  // Uses GONE rather than INVISIBLE, so a hidden view also gives up its layout space.
  visibility = if (visible) View.VISIBLE else View.GONE
  return this
}

/**
 * 使用Glide加载图片
 */
fun ImageView.loadImage(url: String){
  this.loadImage(url,0)
}

fun ImageView.loadImage(url: String, @DrawableRes resId: Int) {
  Glide.with(this)
    .load(url)
    .placeholder(resId)
    .into(this)
}

/**
 * Click listener that drops taps coming within [interval] ms of the last accepted one on the same
 * view, so a double tap does not run the action twice.
 */
private class GuardedClickListener(private val interval: Long, private val action: (View) -> Unit) : View.OnClickListener {
  /**
   * Starts at 0, so the first tap always runs. A dropped tap does not update this time: with a 500
   * ms interval, taps at t, t+300 and t+600 run, are dropped, and run.
   */
  private var lastClickTime = 0L

  override fun onClick(v: View) {
    val now = System.currentTimeMillis()
    if (now - lastClickTime < interval) return
    lastClickTime = now
    action(v)
  }
}

private const val CLICK_INTERVAL = 500L

fun <T : View> T.clickWithDelay(delay: Long = CLICK_INTERVAL, block: (T) -> Unit) {
  // The cast holds because the listener is only set on this view, so the clicked view is always
  // this T.
  @Suppress("UNCHECKED_CAST")
  setOnClickListener(GuardedClickListener(delay) { block(it as T) })
}

fun <T : View> T.click(block: (T) -> Unit) = clickWithDelay(CLICK_INTERVAL, block)

fun <T : View> T.safeClick(block: (T) -> Unit) = clickWithDelay(CLICK_INTERVAL, block)

fun <T : View> T.singleClick(block: (T) -> Unit) = clickWithDelay(CLICK_INTERVAL, block)

fun <T : View> T.setSafeClickListener(block: (T) -> Unit) = clickWithDelay(CLICK_INTERVAL, block)

/** Guarded click on a view that may be missing from the layout (then nothing is set). */
fun setOnClick(view: View?, block: (View) -> Unit) {
  view?.clickWithDelay(CLICK_INTERVAL, block)
}

/** dp to px at the display's density, as a Float for paint sizes and coordinates */
val Int.dp: Float
  get() = toFloat().dpToPx()

/** dp to whole px, for sizes taken as Int */
fun dp(value: Int): Int = value.dpToPx()

/**
 * This extension and the two-argument showShareDialog below would compile to the same static JVM
 * signature, so this one gets a separate JVM name.
 */
@JvmName("showShareDialogOn")
fun FragmentActivity.showShareDialog(dialog: DialogFragment) {
  dialog.show(supportFragmentManager, "ShareDialog")
}

fun showShareDialog(activity: FragmentActivity, dialog: DialogFragment) = activity.showShareDialog(dialog)

