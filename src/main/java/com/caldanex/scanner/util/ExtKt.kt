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
import com.bumptech.glide.Glide

/**
 * Returns null for schemes other than file or content, or when the content query yields no row or
 * no DATA column.
 */
fun Uri.getRealFilePath(context: Context): String? {
  var path: String? = null
  when (scheme) {
    // A Uri with no scheme is taken as a plain file path.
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
      // Closed after reading, whether or not a row was found.
      close()
    }
  }
  return path
}

fun Float.dpToPx(): Float{
  // Scales by the system display density, e.g. 10f at density 3.0 gives 30f.
  return this * Resources.getSystem().displayMetrics.density
}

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
  // When the fragment is not attached, the dialog is silently not shown.
  if (fragmentManager != null){
    dialog.show(fragmentManager!!, "TAG")
  }
}

fun View.visible(visible: Boolean): View {
  // Hidden views use GONE, so they also give up their layout space.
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
