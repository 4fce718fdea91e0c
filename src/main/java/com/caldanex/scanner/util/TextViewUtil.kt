/*
 * Converts and formats strings, and styles TextView text. The string helpers convert full-width
 * characters, insert thousands separators, trim and split. The TextView helpers read the current
 * text as a plain string, lay one or two spans over a character range and set the result back.
 */
package com.caldanex.scanner.util

import android.graphics.Paint
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.widget.TextView
import java.util.Arrays
import java.util.regex.Pattern

/**
 * 对TextView的封装
 */

object TextViewUtil {

    /**
     * Maps the full-width space to an ASCII space and moves each char in 65281..65374 down by
     * 65248, so 65281 becomes 33. Other chars are kept as they are.
     */
    fun toHalfWidth(input: String): String {
        val c = input.toCharArray()
        for (i in c.indices) {
            if (c[i].toInt() == 12288) { //全角空格
                c[i] = 32.toChar()
                continue
            }

            if (c[i].toInt() in 65281..65374) {
                c[i] = (c[i].toInt() - 65248).toChar()
            }
        }
        return String(c)
    }

    /**
     * Works on the reversed string so groups of three are cut from the right. "1234567" reverses
     * to "7654321", builds "765,432,1" and reverses back to "1,234,567". With "123456" the
     * trailing comma after "321" is dropped, giving "123,456". An empty input returns empty.
     */
    fun addThousandsSeparator(str: String): String {
        val temp = str.reversed()
        if (temp == "0") {
            return temp
        }
        var df = ""
        for (i in 0 until temp.length step 3) {
            if (i + 3 <= temp.length) {
                df += temp.substring(i, i + 3)
                df += ","
            } else {
                df += temp.substring(i, temp.length)
                break
            }
        }

        if (df.endsWith(",")) {
            df = df.substring(0, df.length - 1)
        }
        return df.reversed()
    }

    fun clearPaintFlags(tv: TextView) {
        // Replaces every paint flag with 0, so all flags set on this paint, including any
        // underline flag, are cleared together.
        tv.paint.flags = 0
    }

    fun normalizeText(str: String): String {
        var str = str
        str = str.replace("【".toRegex(), "[")
        str = str.replace("】".toRegex(), "]")
        str = str.replace("！".toRegex(), "!")
        str = str.replace("：".toRegex(), ":")
        str = str.replace("（".toRegex(), "(")
        str = str.replace("）".toRegex(), ")")

        val p = Pattern.compile("[『』]")
        val m = p.matcher(str)
        str = m.replaceAll("")

        // Strips chars at or below the space char from both ends. start moves right until the
        // first printable char sets done, then end moves left. An empty or all-blank string yields
        // an empty result.
        val len = str.length
        var start = 0
        var end = len - 1
        val value = str.toCharArray()
        var done = false

        while (start <= end) {
            val index = if (done) end else start

            if (value[index] <= ' ') {
                if (done) {
                    end--
                } else {
                    start++
                }
            } else if (done) {
                break
            } else {
                done = true
            }
        }
        return str.substring(start, end + 1)
    }

    /**
     * Like the other span setters below, this rebuilds the text from toString(), so spans already
     * on the TextView are dropped. start and end must lie within the text or setSpan throws.
     */
    fun setUnderlineAndColor(tv: TextView, start: Int, end: Int, color: Int) {
        val str = tv.text.toString()
        val ss = SpannableString(str)
        val underlineSpan = UnderlineSpan()
        ss.setSpan(underlineSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val span = ForegroundColorSpan(color)
        ss.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        tv.text = ss
    }

    fun setBold(tv: TextView, start: Int, end: Int) {
        val str = tv.text.toString()
        val ss = SpannableString(str)
        val styleSpan = StyleSpan(Typeface.BOLD)
        ss.setSpan(styleSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        tv.text = ss
    }

    fun setColor(tv: TextView, start: Int, end: Int, color: Int) {
        val str = tv.text.toString()
        val ss = SpannableString(str)
        val span = ForegroundColorSpan(color)
        ss.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        tv.text = ss
    }

    fun setAbsoluteSize(tv: TextView, start: Int, end: Int, size: Int) {
        val str = tv.text.toString()
        val ss = SpannableString(str)
        val span = AbsoluteSizeSpan(size)
        ss.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        tv.text = ss
    }

    fun setBoldAbsoluteSize(tv: TextView, start: Int, end: Int, size: Int) {
        val str = tv.text.toString()
        val ss = SpannableString(str)
        val span = AbsoluteSizeSpan(size, false)
        ss.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val styleSpan = StyleSpan(Typeface.BOLD)
        ss.setSpan(styleSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        tv.text = ss
    }

    fun setSizeAndColor(tv: TextView, start: Int, end: Int, size: Int, color: Int) {
        val str = tv.text.toString()
        val ss = SpannableString(str)
        val span = AbsoluteSizeSpan(size, false)
        ss.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val spanColor = ForegroundColorSpan(color)
        ss.setSpan(spanColor, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        tv.text = ss
    }

    fun setUnderline(tv: TextView) {
        setUnderlineFrom(tv, 0)
    }

    fun setUnderlineFrom(tv: TextView, start: Int) {
        if (tv.text != null) {
            val str = tv.text.toString()
            val ss = SpannableString(str)
            val underlineSpan = UnderlineSpan()
            ss.setSpan(underlineSpan, start, str.length, 0)
            tv.text = ss
            ss.setSpan(UnderlineSpan(), start, str.length, 0)
        } else {
            // With no text, underlining goes through the paint flags instead, and this assignment
            // replaces any flags already set.
            tv.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        }
    }

    /**
     * Trailing empty parts are dropped, so "a,b,," gives [a, b] and an empty string gives an empty
     * list. The returned list is fixed-size.
     */
    fun splitCommaList(str: String): List<String> {
        val parts = str.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        return Arrays.asList(*parts)
    }
}
