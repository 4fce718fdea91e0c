package com.caldanex.scanner.util

import android.content.res.Resources

/**
 * dp to px at the display's density, rounded to the nearest pixel.
 */
object DensityUtil {

    fun dpToPx(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

    fun dpToPx(dp: Int): Int = dpToPx(dp.toFloat())
}
