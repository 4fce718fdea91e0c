/*
 * Rotates a bitmap by a multiple of 90 degrees into a new RGB_565 bitmap, so any alpha channel is
 * lost.
 */
package com.caldanex.scanner.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint

object ImageUtil {

  fun rotateBitmap(bm: Bitmap, degrees: Int): Bitmap {
    var degrees = degrees
    // Brings the angle into 0..359, so -90 becomes 270 and 450 becomes 90. For 0, or any angle
    // that is not a multiple of 90, the input bitmap is returned unchanged.
    degrees = if (degrees < 0) degrees % 360 + 360 else degrees % 360
    var width = bm.width
    var height = bm.height
    val matrix = Matrix()
    var dx = width / 2f
    var dy = height / 2f
    matrix.setRotate(degrees.toFloat(), dx, dy)
    when (degrees) {
      90 -> {
        dx = height.toFloat()
        dy = 0f
        val tmp = width
        width = height
        height = tmp
      }
      180 -> {
        dx = width.toFloat()
        dy = height.toFloat()
      }
      270 -> {
        dx = 0f
        dy = width.toFloat()
        val tmp = height
        height = width
        width = tmp
      }
      else -> return bm
    }
    val f = FloatArray(9)
    matrix.getValues(f)
    // Shifts the rotated image so the source's (0,0) corner lands at (dx, dy), which keeps the
    // whole image inside the output. For example, a 100x50 bitmap turned 90 degrees gives a 50x100
    // result with that corner at (50, 0).
    matrix.postTranslate(dx - f[Matrix.MTRANS_X], dy - f[Matrix.MTRANS_Y])
    val result = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
    val canvas = Canvas(result)
    val paint = Paint()
    canvas.drawBitmap(bm, matrix, paint)
    return result
  }
}
