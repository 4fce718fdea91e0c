/*
 * Gathers Android helpers for date and relative-time text, bitmap scaling, compression and saving,
 * unit conversion, package and network queries, measuring list heights, and reflective calls to
 * hidden Activity methods. Most helpers stand alone, but a few chain: compressImageAndSave calls
 * compressImageFile, which samples the file and passes it to compressBitmapToMaxSize, and then
 * saveStreamToFile writes the bytes. Within the object, the only mutable field is
 * lastFastClickTime, which both fast-click checks share. isSafeDomain fills the trust list in
 * LocalValue the first time it needs it. formatTime and formatShortDateTime pin the zone to GMT+8,
 * while formatMillis, getTodayDate and parseDateToMillis use the device's default zone.
 */
package com.caldanex.scanner.util

import android.app.Activity
import android.app.ActivityOptions
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.NinePatchDrawable
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.Toast
import com.caldanex.scanner.config.Constant
import com.caldanex.scanner.config.LocalValue
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.lang.ref.SoftReference
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.text.DecimalFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern
import java.util.zip.GZIPOutputStream

object Util {
    /**
     * Patterns for SimpleDateFormat. isSameDay compares on DATE_FORMAT, and formatShortDateTime
     * formats with SLASH_MINUTE_FORMAT.
     */
    const val DATETIME_FORMAT: String = "yyyy-MM-dd HH:mm:ss"
    const val DATETIME_MINUTE_FORMAT: String = "yyyy-MM-dd HH:mm"
    const val DATE_FORMAT: String = "yyyy-MM-dd"
    const val SLASH_DATETIME_FORMAT: String = "yyyy/MM/dd HH:mm:ss"
    const val SLASH_MINUTE_FORMAT: String = "yyyy/M/d HH:mm"
    const val SHORT_YEAR_DATE_FORMAT: String = "yy-MM-dd"
    const val TIME_FORMAT: String = "HH:mm"
    const val CHINESE_DATETIME_FORMAT: String = "yyyy年MM月dd日 HH:mm"
    const val CHINESE_DATE_FORMAT: String = "yyyy年MM月dd日"
    const val CHINESE_MONTH_DAY_TIME_FORMAT: String = "MM月dd日 HH:mm"
    const val MONTH_DAY_TIME_FORMAT: String = "MM/dd HH:mm"
    const val COMPACT_MONTH_DAY_FORMAT: String = "MMdd"
    const val MONTH_DAY_FORMAT: String = "MM-dd"

    /**
     * Matches a single character in the range U+4E00 to U+9FA5. containsChinese uses find, so one
     * such character anywhere in the input is enough.
     */
    private const val CHINESE_CHAR_REGEX = "[\u4E00-\u9FA5]"

    /**
     * The pattern is fixed to Locale.US, so day and month names come out in English whatever the
     * device locale is.
     */
    private val HTTP_DATE_FORMAT: SimpleDateFormat =
        SimpleDateFormat("EEE', 'dd' 'MMM' 'yyyy' 'HH:mm:ss' 'Z", Locale.US)
    /**
     * Epoch millis of the last click that isFastClick or isFastClickWithin let through. Both
     * methods read and write this one field, so a click accepted by either one also throttles the
     * other, across the whole process.
     */
    private var lastFastClickTime = 0L

    /**
     * Each row holds a threshold in seconds and a unit label, in ascending order.
     * formatRelativeTime divides the gap by the row just before the first threshold the gap falls
     * below. A month counts as 30 days and a year as 365.
     */
    private val RELATIVE_TIME_UNITS: Array<Array<Any>> = arrayOf(
        arrayOf(1, "秒"),
        arrayOf(60, "分钟"),
        arrayOf(3600, "小时"),
        arrayOf(86400, "天"),
        arrayOf(604800, "周"),
        arrayOf(2592000, "个月"),
        arrayOf(31536000, "年")
    )

    /**
     * The same table, cut off after hours. With it, the two-argument formatRelativeTime switches
     * to an absolute date once the gap reaches 3600 seconds.
     */
    private val RELATIVE_TIME_UNITS_UP_TO_HOURS: Array<Array<Any>> = arrayOf(
        arrayOf<Any>(1, "秒"),
        arrayOf<Any>(60, "分钟"),
        arrayOf<Any>(3600, "小时")
    )

    /**
     * 将缩放窗口设回正常大小
     */
    fun convertFromTranslucent(activity: Activity?) {

        try {

            // Looks up the hidden method by reflection. Any failure is caught and ignored, so the
            // call does nothing in that case; this includes a null activity or a platform where
            // the method is absent.
            val method = Activity::class.java.getDeclaredMethod("convertFromTranslucent")
            method.isAccessible = true
            method.invoke(activity)
        } catch (t: Throwable) {
        }

    }

    /**
     * d is in epoch seconds. Past times get the 前 suffix and future times get 后; a difference of
     * exactly 0 seconds returns 刚刚. Within the same UTC day the result is in hours, or in minutes
     * when under an hour; otherwise it is a count of days.
     */
    fun formatTimeAgo(d: Int): String {
        val calendar = Calendar.getInstance()
        val ts = d - (System.currentTimeMillis() / 1000).toInt()
        if (ts == 0) {
            return "刚刚"
        }
        var tsString = ""
        val suffix = if (ts < 0) "前" else "后"
        val timestamp = d.toLong()
        // Compares UTC day numbers, not elapsed 24-hour spans. Both values are divided down to
        // days since the epoch, now from millis and d from seconds. For example, 23:59 UTC
        // yesterday against 00:01 UTC today gives 1, so the text is 1天 plus the suffix.
        val dayOffset = Math.abs(
            calendar.timeInMillis / 86400000 - timestamp / 86400
        ).toInt()
        if (dayOffset == 0) {
            val hourOffset = Math.abs(ts) / 3600
            if (hourOffset == 0) {
                // Under an hour, minutes are floored but never shown as 0. For example, 30 seconds
                // ago gives 1分钟前, and 150 seconds ago gives 2分钟前.
                val minuteOffset = Math.max(Math.abs(ts) / 60, 1)
                tsString = minuteOffset.toString() + "分钟"

            } else {
                tsString = hourOffset.toString() + "小时"
            }

        } else if (dayOffset >= 1) {
            tsString = dayOffset.toString() + "天"
        }
        tsString += suffix
        return tsString
    }

    /**
     * Applies the width ratio to both axes, so the aspect ratio is kept. For example, 400x300 with
     * w=200 gives a factor of 0.5 and a 200x150 result, with filtering on. When w already equals
     * the width, createBitmap may hand back the source bitmap itself.
     */
    fun scaleBitmapToWidth(bitmap: Bitmap, w: Int): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val scaleWidth = w.toFloat() / width
        val matrix = Matrix()
        matrix.postScale(scaleWidth, scaleWidth)
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true)
    }

    /**
     * Reads the label of the calling package from its ApplicationInfo, using the application
     * context's PackageManager.
     */
    fun getAppName(context: Context): String {
        var packageManager: PackageManager? = null
        var applicationInfo: ApplicationInfo? = null
        try {
            packageManager = context.applicationContext
                .packageManager
            applicationInfo = packageManager.getApplicationInfo(
                context.packageName, 0
            )
        } catch (e: PackageManager.NameNotFoundException) {
            applicationInfo = null
        }

        return packageManager!!
            .getApplicationLabel(applicationInfo!!) as String
    }

    /**
     * Scales the download to 144 px wide and paints it onto a white 144x144 canvas at 72x72. The
     * value returned is the drawable's own bitmap, the scaled one. A network or URL failure, or
     * content that is not an image, returns null.
     */
    fun downloadThumbnail(url: String?): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.doInput = true
            conn.connect()
            // The stream is closed by use before disconnect. decodeStream yields null for content
            // it cannot decode, and the check below turns that into a null result.
            val raw = conn.inputStream.use { BitmapFactory.decodeStream(it) }
            conn.disconnect()
            if (raw == null) {
                return null
            }
            // The factor makes the width exactly 144 and lets the height follow. For example, a
            // 288x200 source becomes 144x100.
            val scale = 144.0f / raw.width
            val matrix = Matrix()
            matrix.postScale(scale, scale)
            val scaled = Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, matrix, true)
            bitmap = Bitmap.createBitmap(144, 144, Bitmap.Config.ARGB_8888)

            val canvas = Canvas()
            canvas.setBitmap(bitmap)
            canvas.drawColor(Color.WHITE)

            val drawable = BitmapDrawable(scaled)
            drawable.setBounds(0, 0, 72, 72)
            drawable.draw(canvas)
            bitmap = drawable.bitmap
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return bitmap
    }

    /**
     * Builds a filled GradientDrawable of the given size with rounded corners and an optional
     * border. The two colours are read from resource ids.
     */
    fun createRoundedBackground(
        context: Context,
        width: Int,
        height: Int,
        borderWidth: Int,
        borderId: Int,
        fillId: Int
    ): Drawable {
        val borderColor = context.resources.getColor(borderId)
        val fillColor = context.resources.getColor(fillId)
        val normalDrawable = GradientDrawable()
        normalDrawable.setSize(width, height)
        normalDrawable.setColor(fillColor)
        normalDrawable.cornerRadius = width.toFloat()
        // Each of the eight values (x and y for four corners) is half the width. cornerRadii takes
        // precedence over the single cornerRadius set just above.
        normalDrawable.cornerRadii = floatArrayOf(
            width.toFloat() / 2,
            width.toFloat() / 2,
            width.toFloat() / 2, width.toFloat() / 2,
            width.toFloat() / 2,
            width.toFloat() / 2,
            width.toFloat() / 2, width.toFloat() / 2
        )
        // A border width of 0 leaves the shape with no stroke, although the border colour has
        // already been resolved.
        if (borderWidth != 0) {
            normalDrawable.setStroke(borderWidth, borderColor)
        }
        return normalDrawable
    }

    /**
     * Writes the bitmap as a JPEG at quality 50 into imagesDir, named after the current millis.
     * Because the path is built by plain concatenation, imagesDir has to end with a separator. Two
     * calls in the same millisecond write to the same name, and the second call truncates the
     * first file.
     */
    fun saveBitmapToFile(bitmap: Bitmap): File {
        val dir = File(Constant.instance.imagesDir)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val logFilePath = Constant.instance.imagesDir + System.currentTimeMillis() + ".jpg"
        val logFile = File(logFilePath)
        if (!logFile.exists()) {
            try {
                logFile.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        try {
            FileOutputStream(logFilePath).use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream)
            }
        } catch (e: Exception) {
            e.printStackTrace()

        }
        // Errors are only printed. The File is returned either way, so it may be empty or may not
        // exist.
        return logFile
    }

    /**
     * Counts whole UTC days since the epoch, truncated. For example, 90,000 seconds after the
     * epoch is day 1.
     */
    fun getDaysSinceEpoch(): Int {
        return (System.currentTimeMillis() / 1000 / 60 / 60 / 24).toInt()
    }

    /**
     * Works like saveBitmapToFile, but writes the stream's bytes unchanged. The .jpg name is used
     * whatever the bytes hold.
     */
    fun saveStreamToFile(bos: ByteArrayOutputStream): File {
        val dir = File(Constant.instance.imagesDir)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val logFilePath = Constant.instance.imagesDir + System.currentTimeMillis() + ".jpg"
        val logFile = File(logFilePath)
        if (!logFile.exists()) {
            try {
                logFile.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        try {
            FileOutputStream(logFilePath).use { outputStream ->
                outputStream.write(bos.toByteArray())
            }
        } catch (e: Exception) {
            e.printStackTrace()

        }
        return logFile
    }

    /**
     * Truncates to whole days. For example, 90,000,000 ms (25 hours) gives 1, and anything under
     * 86,400,000 gives 0.
     */
    fun getDaysFromMillis(duration: Long): Int {
        return (duration / 1000 / 60 / 60 / 24).toInt()
    }

    /**
     * 弹出或隐藏软键盘
     */
    fun toggleSoftKeyboard(context: Context) {
        val inputManager = context
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // toggleSoftInput shows the keyboard when it is hidden and hides it when it is shown.
        // HIDE_NOT_ALWAYS is passed as the hide flag.
        inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    fun getTodayDate(): String {
        // Uses the device's default zone and locale, unlike formatTime, which pins GMT+8.
        val sf = SimpleDateFormat("yyyy-MM-dd")
        return sf.format(Date())
    }

    fun spToPx(context: Context, spValue: Int): Int {
        // Adding 0.5 before truncating rounds non-negative values to the nearest pixel. For
        // example, 14 sp at a scaledDensity of 2.75 is 38.5, plus 0.5 gives 39.
        val fontScale = context.resources.displayMetrics.scaledDensity
        return (spValue * fontScale + 0.5f).toInt()
    }

    /**
     * Parses in the device's default zone. Only ParseException is caught and turned into 0, which
     * cannot be told apart from the epoch. An invalid pattern or null arguments throw to the
     * caller.
     */
    fun parseDateToMillis(dateStr: String?, format: String?): Long {
        try {
            val cal = Calendar.getInstance()
            val fmt = SimpleDateFormat(format)
            val date = fmt.parse(dateStr)
            cal.time = date
            return cal.timeInMillis
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return 0
    }

    fun openAppByPackage(context: Context, packageName: String?) {
        // A null packageName shows the empty-name toast. Any exception from starting the launch
        // intent shows the not-installed toast, including the one that follows when no launch
        // intent exists.
        packageName?.let {
            try {
                val intent = context.packageManager.getLaunchIntentForPackage(packageName)
                context.startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(context, "没有安装", Toast.LENGTH_LONG).show()
            }
        } ?: Toast.makeText(context, "包名为空，无法打开", Toast.LENGTH_LONG).show()
    }

    fun getScreenResolution(context: Context): String {
        // Returns width*height in pixels from the current display metrics, for example 1080*2340.
        // The values follow the current orientation.
        return getScreenWidth(context).toString() + "*" + getScreenHeight(context)
    }

    /**
     * d is in epoch seconds, and gaps under 60 seconds return 刚刚. As an example, for a gap of 5400
     * seconds in the past, the rows 60 and 3600 are passed, 86400 is the first threshold above the
     * gap, and the previous row 3600 gives floor(1.5)=1, so the text is 1小时前. From 31,536,000
     * seconds upward the result is an absolute date.
     */
    fun formatRelativeTime(d: Int): String {
        val currentTime = (System.currentTimeMillis() / 1000).toInt()
        val difference = d - currentTime
        if (Math.abs(difference) < 60) {
            return "刚刚"
        }
        val gap = Math.abs(difference)
        val timeCtx = if (difference < 0) "前" else "后"
        var text = ""
        var previous: Array<Any>? = null
        val units = RELATIVE_TIME_UNITS
        val unitCount = units.size
        var index = 0
        while (index < unitCount) {
            val unit = units[index]
            if (gap < unit[0] as Int) {
                val cnt = Math.floor(gap / (previous!![0] as Int).toDouble()).toInt()
                // %1$s prints the integer count, and the unit label follows it directly, as in
                // 3分钟.
                text = text + String.format("%1\$s" + previous[1] as String, cnt)
                text += timeCtx
                break
            }

            ++index
            if (index == RELATIVE_TIME_UNITS.size) {
                // Once every row has been passed, the date is formatted in GMT+8 with no 前 or 后
                // suffix. Making 1000 a Long turns the product into a Long, so d*1000 cannot
                // overflow Int.
                text = formatTime(d * 1000.toLong(), "yyyy-MM-dd")
                break
            }
            previous = unit
        }
        return text
    }


    /**
     * Returns the text after the last dot. With no dot, lastIndexOf is -1 and the whole name comes
     * back. For example, a.tar.gz gives gz, and a name ending in a dot gives an empty string.
     */
    fun getFileExtension(fileName: String): String {
        if (fileName.isEmpty())
            return ""
        val index: Int = fileName.lastIndexOf('.')
        return fileName.substring(index + 1)

    }

    /**
     * Uses the same algorithm on the table that ends at hours. A gap of 45 minutes gives 45分钟前,
     * while any gap of an hour or more is formatted with dateFormat in GMT+8.
     */
    fun formatRelativeTime(d: Int, dateFormat: String?): String {
        val currentTime = (System.currentTimeMillis() / 1000).toInt()
        val difference = d - currentTime
        if (Math.abs(difference) < 60) {
            return "刚刚"
        }
        val gap = Math.abs(difference)
        val timeCtx = if (difference < 0) "前" else "后"
        var text = ""
        var previous: Array<Any>? = null
        val units = RELATIVE_TIME_UNITS_UP_TO_HOURS
        val unitCount = units.size
        var index = 0
        while (index < unitCount) {
            val unit = units[index]
            if (gap < unit[0] as Int) {
                val cnt = Math.floor(gap / (previous!![0] as Int).toDouble()).toInt()
                text = text + String.format("%1\$s" + previous[1] as String, cnt)
                text += timeCtx
                break
            }

            ++index
            if (index == RELATIVE_TIME_UNITS_UP_TO_HOURS.size) {
                text = formatTime(d * 1000.toLong(), dateFormat)
                break
            }
            previous = unit
        }
        return text
    }

    /**
     * Drops the last dot and everything after it. For example, a.b.c becomes a.b, a leading-dot
     * name becomes empty, and text with no dot, null or empty is returned unchanged.
     */
    fun trimAfterDot(text: String?): String? {
        var text: String? = text
        if (text != null && text.isNotEmpty()) {
            val index = text.lastIndexOf('.')
            if (index > -1 && index < text.length) {
                text = text.substring(0, index)
            }
        }
        return text
    }

    fun formatTime(timeInMillis: Long, formatStr: String?): String {
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // threads. The zone is fixed to GMT+8 instead of the device's zone.
        val sdf = SimpleDateFormat(formatStr)
        val date = Date(timeInMillis)
        sdf.timeZone = TimeZone.getTimeZone("GMT+8")
        return sdf.format(date)
    }

    /**
     * maxSize is passed on as the KB limit for compressBitmapToMaxSize, not as a width.
     */
    fun compressImageFile(srcPath: String?, maxSize: Int, destWidth: Int, destHight: Int):
            ByteArrayOutputStream? {
        val newOpts = BitmapFactory.Options()
        //只读取图片尺寸
        newOpts.inJustDecodeBounds = true
        // The bounds-only decode returns no bitmap and only fills outWidth and outHeight. For an
        // unreadable file these stay at -1, so be remains 1, the real decode below returns null,
        // and the method then returns null.
        BitmapFactory.decodeFile(srcPath, newOpts)
        newOpts.inJustDecodeBounds = false
        val w = newOpts.outWidth
        val h = newOpts.outHeight
        //缩放比，表示新的图片大小为原始图片大小的几分之一，1表示不缩放
        var be = 1
        // The sampling ratio is truncated to an integer: 3000x2000 with destWidth 1000 gives 3. A
        // square image matches neither branch and is not sampled. The decoder applies inSampleSize
        // using powers of two, so 3 acts as 2.
        if (w > h && w > destWidth) {
            //如果宽度大的话根据宽度固定大小缩放
            be = (w / destWidth.toFloat()).toInt()
        } else if (w < h && h > destHight) {
            //如果高度高的话根据高度固定大小缩放
            be = (newOpts.outHeight / destHight.toFloat()).toInt()
        }
        //设置缩放比例,这个数字越大，图片大小越小.
        newOpts.inSampleSize = if (be > 0) be else 1
        //inSampleSize ==2表示图片宽高都为原来的二分之一，即图片为原来的四分之一
        val bitmap = BitmapFactory.decodeFile(srcPath, newOpts)
        // maxSize is forwarded as a KB limit for the JPEG quality loop.
        return compressBitmapToMaxSize(bitmap, maxSize)
    }

    /**
     * Sets a 6-second connect timeout; no read timeout is set. A decode failure or any exception,
     * including a malformed URL, gives null.
     */
    fun downloadBitmap(url: String?): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 6000
            conn.doInput = true
            conn.useCaches = false
            //连接
            bitmap = conn.inputStream.use { inputStream -> BitmapFactory.decodeStream(inputStream) }
            conn.disconnect()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return bitmap
    }

    /**
     * Returns 1 when the active network reports isConnected, and 0 when there is no active network
     * or it is not connected.
     */
    fun getNetworkState(context: Context): Int {
        val connManager = context
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // 获取代表联网状态的NetworkInfo对象
        val networkInfo = connManager.activeNetworkInfo
        return if (null != networkInfo && networkInfo.isConnected) {
            1
        } else {
            0
        }
    }

    /**
     * Compares only the first three characters after trimming. The first prefix list maps to 0,
     * the second to 1, and anything else to 2; for example, " 18912345678" gives 189, which is 0.
     * Input shorter than three characters throws from substring.
     */
    fun getPhoneOperator(phone: String): Int {
        val telecomPrefixes = arrayOf("133", "153", "180", "181", "189")
        val unicomPrefixes = arrayOf("130", "131", "132", "145", "155", "156", "185", "186")
        val prefix = phone.trim { it <= ' ' }.substring(0, 3)
        for (temp in telecomPrefixes) {
            if (prefix == temp) return 0
        }
        for (temp in unicomPrefixes) {
            if (prefix == temp) return 1
        }
        return 2
    }

    /**
     * 获取进程号对应的进程名
     *
     * @param pid 进程号
     * @return 进程名
     */
    fun getProcessName(pid: Int): String? {
        var reader: BufferedReader? = null
        try {
            // cmdline separates fields with NUL and ends with one. Trimming characters up to the
            // space character also strips those NUL bytes from the ends. Any failure returns null
            // after the reader is closed.
            reader = BufferedReader(FileReader("/proc/$pid/cmdline"))
            var processName = reader.readLine()
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim { it <= ' ' }
            }
            return processName
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        } finally {
            try {
                if (reader != null) {
                    reader.close()
                }
            } catch (exception: IOException) {
                exception.printStackTrace()
            }

        }
        return null
    }

    fun getScreenHeight(aty: Context): Int {
        var dm = DisplayMetrics()
        val resources = aty.resources
        // The DisplayMetrics created above is replaced by the resources' own metrics, and that is
        // where the value comes from.
        dm = resources.displayMetrics
        return dm.heightPixels
    }

    fun getScreenWidth(aty: Context): Int {
        var dm = DisplayMetrics()
        val resources = aty.resources
        dm = resources.displayMetrics
        return dm.widthPixels
    }

    fun getStatusBarHeight(context: Context): Int {
        // Looks up the framework dimension by name. It returns 0 when the platform does not define
        // that identifier.
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            context.resources.getDimensionPixelSize(resourceId)
        } else 0
    }

    /**
     * Takes seconds and formats as HH:MM:SS, leaving out the hour part when it is zero. For
     * example, 3725 gives 01:02:05 and 125 gives 02:05. Hours of 100 or more print all their
     * digits.
     */
    fun formatDuration(duration: Int): String {
        val hour = if (duration >= 3600) duration / 3600 else 0
        val minut = if (duration >= 60) (duration - hour * 3600) / 60 else 0
        val second = duration - hour * 3600 - minut * 60

        var str = ""
        if (hour > 0) {
            str += (if (hour < 10) "0$hour" else hour.toString()) + ":"
        }

        str += (if (minut < 10) "0$minut" else minut.toString()) + ":"

        str += if (second < 10) "0$second" else second.toString()

        return str
    }

    fun getVersionName(context: Context): String {
        var versionName = ""
        try {
            val versionInfo = context.packageManager
                .getPackageInfo(context.packageName, 0)
            // The result is prefixed with V, as in V1.2.3. On failure it is the empty string.
            versionName = "V" + versionInfo.versionName
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return versionName
    }

    fun getVersionCode(context: Context): Int {
        var code = 0
        try {
            val versionInfo = context.packageManager
                .getPackageInfo(context.packageName, 0)
            // Reads the int versionCode. On any failure it is 0, which isInAuditChannel also
            // compares against.
            code = versionInfo.versionCode
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return code
    }

    fun openAppSettings(context: Activity) {
        // Opens this package's app-details settings screen, with FLAG_ACTIVITY_CLEAR_TOP set.
        val localIntent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
        localIntent.data = Uri.parse("package:" + context.packageName)
        localIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        context.startActivity(localIntent)
    }

    /**
     * Resolves the default handler for the intent. When several apps match and none is set as
     * default, the platform returns its own chooser entry from the android package, so false means
     * no single app was picked. A null intent, or no match at all, throws from the !! checks.
     */
    fun isResolvedToThirdParty(context: Context, intent: Intent?): Boolean {
        val pm = context.packageManager
        val info = pm.resolveActivity(intent!!, PackageManager.MATCH_DEFAULT_ONLY)
        val sysPackage = "android"
        return sysPackage != info!!.activityInfo.packageName

    }

    fun hideSoftInput(context: Context, view: View) {
        val inputManager = context
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the view's window token, so the view must be attached to a window for the keyboard
        // to be hidden.
        inputManager.hideSoftInputFromWindow(
            view.windowToken,
            0
        )
    }

    /**
     * Sets the grid's height to the total of its rows, plus the spacing between rows, and clears
     * its margins. outsidePaddingDp and verticalSpacingDp are used as raw pixel counts. columnNum
     * must be positive, and the layout params must be MarginLayoutParams.
     */
    fun setGridViewHeight(
        context: Context, gridView: GridView,
        outsidePaddingDp: Int, columnNum: Int, verticalSpacingDp: Int
    ) {
        /* 获取GridView对应的Adapter */
        val listAdapter = gridView.adapter as? ListAdapter ?: // pre-condition
                return

        val newSpacing = verticalSpacingDp
        var totalHeight = 0
        // Rounds the row count up. For example, 7 items in 3 columns gives 2 + 1 = 3 rows.
        val rowCount = listAdapter.count / columnNum + if (listAdapter.count % columnNum != 0) 1 else 0
        for (i in 0 until rowCount) {
            // Measures the item views at positions 0 up to rowCount-1, one per row. Each is given
            // the screen width minus twice the outside padding.
            val listItem = listAdapter.getView(i, null, gridView)
            val widthSpec = View.MeasureSpec.makeMeasureSpec(
                getScreenWidth(context) - outsidePaddingDp * 2,
                View.MeasureSpec.EXACTLY
            )
            listItem.measure(
                widthSpec,
                View.MeasureSpec.makeMeasureSpec(widthSpec, View.MeasureSpec.UNSPECIFIED)
            )

            totalHeight += listItem.measuredHeight
        }

        // 获取GridView的布局参数
        val params = gridView.layoutParams

        // The height is the sum of the measured rows plus spacing times (rows - 1). For example,
        // three rows of 100 with spacing 10 gives 320.
        params.height = totalHeight + newSpacing * (rowCount - 1)
        // 清除边距
        val lpp = params as ViewGroup.MarginLayoutParams
        lpp.setMargins(0, 0, 0, 0)

        // 设置GridView的布局参数
        gridView.layoutParams = params
    }

    /**
     * Two nulls are equal, and null against non-null is not. Otherwise the comparison ignores
     * case.
     */
    fun equalsIgnoreCaseNullable(nullableString: String?, str: String?): Boolean {
        return if (nullableString != null) {
            nullableString.equals(str, ignoreCase = true)
        } else str == null
    }

    /**
     * 动态更改ListView的高度，使得适用于ScrollView内嵌ListView<br />
     * 用法，在ListView绘制完毕后，调用setOnLayoutListener中调用改方法,如<br />
     * <br></br>
     * <pre>
     * {@code listView1.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
     * @Override public void onLayoutChange(View v, int left, int top,
     * int right, int bottom,int oldLeft, int oldTop, int oldRight, int oldBottom) {
     * Util.setListViewHeightByChildren(listView1);}}); }
    </pre> *
     *
     * @param listView ListView
     * @return 设置完成后ListView的高度
     */
    fun setListViewHeightByChildren(listView: ListView): Int {
        val listAdapter = listView.adapter as? ListAdapter ?: // pre-condition
                return 0

        var totalHeight = 0
        for (i in 0 until listAdapter.count) {
            // listAdapter.getCount()返回数据项的数目
            val listItem = listAdapter.getView(i, null, listView)
            val width = View.MeasureSpec.makeMeasureSpec(
                getScreenWidth(listView.context),
                View.MeasureSpec.EXACTLY
            )
            val height = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.UNSPECIFIED)
            if (listItem != null) {
                // measure(0, 0) leaves both dimensions unspecified, so each item reports its
                // wrap-content size whatever the list width is.
                listItem.measure(0, 0) // 计算子项View 的宽高

                totalHeight += listItem.measuredHeight // 统计所有子项的总高度
            }
        }

        // 获取ListView的布局参数
        val params = listView.layoutParams
        /*
		 * params.height设置ListView完全显示需要的高度 listView.getDividerHeight()获取子项间分隔符占用的高度
		 * params.height最后得到整个ListView完全显示需要的高度
		 */

        params.height = totalHeight + listView.dividerHeight * (listAdapter.count - 1)

        // 设置listView的布局参数
        listView.layoutParams = params
        return params.height
    }

    /**
     * Builds a VIEW intent with the package-archive MIME type and a URI from
     * FileProvider7.getFileUri, then applies FileProvider7.addGrantFlags. NEW_TASK lets a
     * non-Activity context start it. localFile must not be null.
     */
    fun installApk(context: Context, localFile: File?) {
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.setDataAndType(
            FileProvider7.getFileUri(context, localFile!!),
            "application/vnd.android.package-archive"
        )
        FileProvider7.addGrantFlags(intent, false)
        context.startActivity(intent)
    }


    /**
     * 根据宽度值动态更改ListView的高度，使得适用于ScrollView内嵌ListView
     *
     * @param listView     ListView
     * @param width 指定的宽度
     * @return 设置完成后ListView的高度
     */
    fun setListViewHeightWithWidth(listView: ListView, width: Int): Int {
        val listAdapter = listView.adapter
        val params = listView.layoutParams

        if (listAdapter == null) {
            // pre-condition
            return 0
        }

        var totalHeight = 0
        for (i in 0 until listAdapter.count) {
            // listAdapter.getCount()返回数据项的数目
            val listItem = listAdapter.getView(i, null, listView)
            val wSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
            val hSpec = View.MeasureSpec.makeMeasureSpec(wSpec, View.MeasureSpec.UNSPECIFIED)
            if (listItem != null) {
                listItem.measure(wSpec, hSpec) // 计算子项View 的宽高

                totalHeight += listItem.measuredHeight // 统计所有子项的总高度
            }
        }

        /*
		 * params.height设置ListView完全显示需要的高度 listView.getDividerHeight()获取子项间分隔符占用的高度
		 * params.height最后得到整个ListView完全显示需要的高度
		 */
        params.height = totalHeight + listView.dividerHeight * (listAdapter.count - 1)

        // 设置listView的布局参数
        listView.layoutParams = params
        return params.height
    }

    /**
     * Returns true only when the archive parses and yields a non-empty package name. isNullOrEmpty
     * also rejects the literal text null, and any parse exception is swallowed, leaving false.
     */
    fun isApkParsable(context: Context, path: String?): Boolean {
        var packageName = ""
        if (isNullOrEmpty(path)) {
            return false
        }
        try {
            val packageManager = context.packageManager
            val packageInfo = packageManager.getPackageArchiveInfo(path!!, PackageManager.GET_ACTIVITIES)
            packageName = if (packageInfo != null) packageInfo.applicationInfo.packageName else ""
        } catch (e: Exception) {
        }

        return !TextUtils.isEmpty(packageName)
    }

    fun bitmapToPngBytes(bm: Bitmap): ByteArray {
        val baos = ByteArrayOutputStream()
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos)
        return baos.toByteArray()
    }

    /**
     * Returns true if at least one character in the range is present. For example, "abc中" is true
     * and "abc" is false. Null, empty and the literal null return false.
     */
    fun containsChinese(str: String?): Boolean {
        if (isNullOrEmpty(str)) {
            return false
        }
        val pat = Pattern.compile(CHINESE_CHAR_REGEX)
        val mat = pat.matcher(str)
        return mat.find()
    }

    fun bytesToBitmap(b: ByteArray?): Bitmap? {
        val opt = BitmapFactory.Options()
        opt.inSampleSize = 1 // 图片的大小设置
        val input = ByteArrayInputStream(b)
        var bmp: Bitmap? = null
        var softRef: SoftReference<Bitmap?>
        // The SoftReference is read straight away into bmp, so the caller receives an ordinary
        // strong reference. The result is null when the bytes are not a decodable image.
        softRef = SoftReference(BitmapFactory.decodeStream(input, null, opt))
        bmp = softRef.get()
        try {
            input.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return bmp
    }

    /**
     * The literal text null also counts as empty, but whitespace-only text such as "  " does not.
     */
    fun isNullOrEmpty(str: String?): Boolean {
        return str == null || str.isEmpty()
                || "null" == str
    }

    fun hasApplicationInfo(context: Context, packageName: String?): Boolean {
        var state = false
        if (packageName != null && "" != packageName) {
            try {
                context.packageManager
                    .getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES)
                state = true
            } catch (e: PackageManager.NameNotFoundException) {
            }

        }
        return state
    }

    fun isXiaomiOrOppoDevice(): Boolean {
        // Checks whether Build.MANUFACTURER contains either of the two exact strings,
        // case-sensitively.
        return Build.MANUFACTURER.contains("Xiaomi") || Build.MANUFACTURER
            .contains("OPPO")
    }

    fun isPackageInstalled(context: Context, pkgName: String?): Boolean {
        try {
            // Any exception, including NameNotFoundException, falls through to false. A null name
            // also gives false.
            if (pkgName != null && context.packageManager.getPackageInfo(pkgName, 0) != null)
                return true
        } catch (e: Exception) {

        }

        return false
    }

    fun isNetworkAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        var netInfo: NetworkInfo? = null
        netInfo = cm.activeNetworkInfo
        // Checks isAvailable, not isConnected, so it can report true where getNetworkState reports
        // 0.
        return if (netInfo != null) {
            netInfo.isAvailable
        } else false
    }

    /**
     * 判断表格行是否在可见范围内
     *
     * @param view ：目标view对象
     */
    fun isViewVisible(context: Context, view: View?): Boolean {
        if (view != null) {
            val scrollBounds = Rect(
                0, 0, getScreenWidth(context),
                getScreenHeight(context)
            )
            val location = IntArray(2)
            view.getLocationInWindow(location)
            // getLocalVisibleRect overwrites scrollBounds with the visible part of the view in its
            // own coordinates. It returns true if any part is on screen, so the screen-sized
            // starting values do not limit the test.
            return view.getLocalVisibleRect(scrollBounds)
        }
        return false
    }

    fun isNetworkOnline(context: Context): Boolean {
        // Returns the same result as isNetworkAvailable.
        return isNetworkAvailable(context)
    }

    /**
     * Returns null for a null drawable, or for a BitmapDrawable whose bitmap is missing or
     * recycled. Any other drawable type is passed back without being checked.
     */
    fun ensureValidDrawable(drawable: Drawable?): Drawable? {
        if (drawable == null) {
            return null
        }
        if (drawable is BitmapDrawable) {
            val bitmap = drawable.bitmap
            if (null == bitmap || bitmap.isRecycled) {
                return null
            }
        }
        return drawable
    }

    fun isWifiConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = manager.activeNetworkInfo ?: return false
        // Only looks at the type of the active network, not whether it is connected.
        return activeNetwork.type == ConnectivityManager.TYPE_WIFI
    }

    fun clearWebCache(context: Context) {
        try {
            // deleteDatabase returns false when the database is absent, so missing files do not
            // stop the directory cleanup below.
            context.deleteDatabase("webview.db")
            context.deleteDatabase("webviewCache.db")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val appCacheDir = File(context.filesDir.absolutePath + "/webcache")
        // Both cache paths are logged at error level before they are deleted.
        Timber.e("appCacheDir path=" + appCacheDir.absolutePath)

        val webviewCacheDir = File(context.cacheDir.absolutePath + "/webviewCache")

        Timber.e("webviewCacheDir path=" + webviewCacheDir.absolutePath)

        if (webviewCacheDir.exists()) {
            deleteFile(webviewCacheDir)
        }
        if (appCacheDir.exists()) {
            deleteFile(appCacheDir)
        }
    }

    fun isNumeric(str: String?): Boolean {
        // A full match on ASCII digits only. For example, "123" is true, while "-1", "1.5" and "
        // 1" are false. Null and empty are rejected before the regex runs.
        return if (TextUtils.isEmpty(str)) {
            false
        } else Pattern.compile("[0-9]*").matcher(str!!).matches()
    }

    /**
     * Returns true within 500 ms of the last accepted click, without moving the timestamp. So if a
     * click is accepted at t=0, one at 300 is blocked, and one at 600 is accepted and becomes the
     * new reference.
     */
    fun isFastClick(): Boolean {
        var flag = true
        val current = System.currentTimeMillis()
        if (current - lastFastClickTime < 500) {
            flag = true
        } else {
            lastFastClickTime = current
            flag = false
        }
        return flag
    }

    fun isQQInstalled(context: Context): Boolean {
        val pm = context.packageManager
        // Scans every installed package for one hard-coded package name, stopping at the first
        // exact match.
        val installedPackages = pm.getInstalledPackages(0)

        for (i in 0 until installedPackages.size) {
            if ("com.tencent.mobileqq" == installedPackages[i].packageName) {
                return true
            }
        }
        return false
    }

    /**
     * Same as isFastClick, but with a window chosen by the caller. The timestamp is shared with
     * isFastClick.
     */
    fun isFastClickWithin(millis: Long): Boolean {
        var flag = true
        val current = System.currentTimeMillis()
        if (current - lastFastClickTime < millis) {
            flag = true
        } else {
            lastFastClickTime = current
            flag = false
        }
        return flag
    }

    /**
     * An empty or null setting returns true. Otherwise the result is true only if some entry in
     * app_audit_ad_setting.channel equals the context's channel and version_code equals
     * getVersionCode. For example, channel ["a","b"] with version_code 12 matches channel b at
     * version 12. Malformed JSON, missing keys or no match return false.
     */
    fun isInAuditChannel(context: Context, appAuditSetting: String?): Boolean {
        if (!TextUtils.isEmpty(appAuditSetting)) {
            try {
                val remoteSetting = JSONObject(appAuditSetting!!)
                if (remoteSetting.has("app_audit_ad_setting")) {
                    val appAuditAdSetting = remoteSetting.optJSONObject("app_audit_ad_setting")
                    if (appAuditAdSetting != null && appAuditAdSetting.has("channel")) {
                        val channels = appAuditAdSetting.optJSONArray("channel")
                        // optInt gives 0 when version_code is absent, and that matches only when
                        // getVersionCode also returned 0.
                        val version = appAuditAdSetting.optInt("version_code")
                        if (channels != null) {
                            if (channels.length() > 0) {
                                for (i in 0 until channels.length()) {
                                    val channel = channels.optString(i)
                                    if (UmengUtil.getChannel(context) == channel) {
                                        if (Util.getVersionCode(context) == version) {
                                            return true
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (e: JSONException) {
            }

            return false
        }
        return true
    }

    @Throws(IOException::class)
    fun gzipCompress(strSource: String?): ByteArray? {
        // Null or empty input returns null, not an empty gzip stream.
        if (strSource == null || strSource.isEmpty()) return null
        val bos = ByteArrayOutputStream()
        val gzip = GZIPOutputStream(bos)
        // Encodes with the platform default charset.
        gzip.write(strSource.toByteArray())
        // close writes the gzip trailer, and this must happen before toByteArray, or the returned
        // bytes would be incomplete.
        gzip.close()
        return bos.toByteArray()
    }

    fun isSystemApp(context: Context, applicationID: String?): Boolean {
        var isSysApp = false
        var packageInfo: PackageInfo? = null
        try {
            // A null id throws inside the try, and that is caught as a Throwable. A missing
            // package is caught the same way, and either case gives false.
            packageInfo = context.packageManager.getPackageInfo(applicationID!!, 0)
        } catch (ignore: Throwable) {
        }

        if (packageInfo != null) {
            // FLAG_SYSTEM is bit 0, so comparing the masked value with 1 is the same as testing it
            // for non-zero. Updated system apps also count as system apps here.
            isSysApp = packageInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM == 1
            val isSysUpd = packageInfo.applicationInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP != 0
            isSysApp = isSysApp or isSysUpd
        }
        return isSysApp
    }

    /**
     * Re-encodes as JPEG from quality 100 down in steps of 5 until the output is at most
     * maxSizeInKB, or down to quality 0 if it never fits. The size is measured in whole KB, rounded
     * down, so 1023 bytes counts as 0 KB. A null image returns null.
     */
    fun compressBitmapToMaxSize(image: Bitmap?, maxSizeInKB: Int): ByteArrayOutputStream? {
        if (image != null) {
            val baos = ByteArrayOutputStream()
            var options = 100
            image.compress(Bitmap.CompressFormat.JPEG, options, baos)
            // The JPEG is encoded at most 21 times, at qualities 100, 95 and so on down to 0. The
            // size is divided down to whole KB before it is compared.
            while (baos.toByteArray().size / 1024 > maxSizeInKB && options > 0) {
                // reset empties the buffer, so it holds only the latest encoding and not all of
                // them appended together.
                baos.reset()
                options = options - 5
                image.compress(Bitmap.CompressFormat.JPEG, options, baos)
            }
            return baos
        }
        return null
    }

    /**
     * Any sqlite_master row whose tbl_name matches counts. That includes the table's own row and
     * the rows for its indexes and triggers, which all name the same table. If querySafely fails
     * and returns null, the result is false.
     */
    fun isTableExists(tableName: String, db: SQLiteDatabase): Boolean {
        var cursor: Cursor? = null
        var count = 0
        // 转义单引号，避免表名拼接进 SQL 时被注入
        cursor = querySafely(
            "sqlite_master", null, "(tbl_name='" + tableName.replace("'", "''") + "')", "1", db, null, null
        )
        if (cursor != null && !cursor.isClosed) {
            count = cursor.count
            cursor.close()
        }
        return count > 0
    }

    /**
     * Returns the saved file's path. When compression gives null, for example because the source
     * is unreadable, it returns the original path.
     */
    fun compressImageAndSave(path: String?, maxSize: Int, destWidth: Int, destHight: Int): String? {
        val baos = compressImageFile(path, maxSize, destWidth, destHight)
        if (baos != null) {
            val file = saveStreamToFile(baos)
            if (file != null) {
                return file.getPath()
            }
        }
        return path
    }

    /**
     * timeStamp is in seconds, and both sides are compared as yyyy-MM-dd in GMT+8. For example,
     * 23:30 against 00:10 on the next GMT+8 day is false, even though only 40 minutes passed.
     */
    fun isSameDay(timeStamp: Long): Boolean {
        val srcTime = formatTime(timeStamp * 1000,
            DATE_FORMAT
        )
        val currentTime = formatTime(System.currentTimeMillis(),
            DATE_FORMAT
        )
        return srcTime == currentTime
    }

    /**
     * 将缩放窗口设置为填满窗口
     */
    fun convertToTranslucent(activity: Activity) {
        // From API 21 the hidden method is called with the activity's ActivityOptions; before
        // that, the one-argument version is used.
        if (Build.VERSION.SDK_INT >= 21) {
            convertToTranslucentWithOptions(activity)
        } else {
            convertToTranslucentLegacy(activity)
        }
    }

    /**
     * Appends key, as given, to a fixed link that is already percent-encoded, and fires the intent
     * using only data, with no action set. It returns false when the app is missing (after showing
     * a toast) or when starting fails.
     */
    fun openQqCard(context: Context, key: String): Boolean {
        if (hasApplicationInfo(context, "com.tencent.mobileqq")) {
            val intent = Intent()
            val sb = StringBuilder()
            sb.append("mqqopensdkapi://bizAgent/qm/qr?url=")
            sb.append("http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D$key")
            intent.data = Uri.parse(sb.toString())
            try {
                context.startActivity(intent)
            } catch (e: Exception) {
                return false
            }
            return true
        } else {
            Toast.makeText(context, "本机未安装QQ应用", Toast.LENGTH_SHORT).show()
        }
        return false
    }

    // 通过反射带上 ActivityOptions 调用隐藏的 convertToTranslucent
    private fun convertToTranslucentWithOptions(activity: Activity) {
        try {
            val getActivityOptions = Activity::class.java.getDeclaredMethod("getActivityOptions")
            getActivityOptions.isAccessible = true
            val options = getActivityOptions.invoke(activity)
            val classArray = Activity::class.java.declaredClasses
            var translucentConversionListenerClazz: Class<*>? = null
            for (clazz in classArray) {
                // No break, so if several nested classes match, the last match is used. If none
                // matches, the null parameter type makes the method lookup fail, and that failure
                // lands in the catch.
                if (clazz.simpleName.contains("TranslucentConversionListener")) {
                    translucentConversionListenerClazz = clazz
                }
            }
            val method = Activity::class.java.getDeclaredMethod(
                "convertToTranslucent",
                translucentConversionListenerClazz,
                ActivityOptions::class.java
            )
            method.isAccessible = true
            method.invoke(activity, null, options)
        } catch (t: Throwable) {
        }

    }

    /**
     * The pre-API-21 path: the same class search, then the one-argument convertToTranslucent with
     * a null listener. Failures are swallowed.
     */
    fun convertToTranslucentLegacy(activity: Activity?) {
        try {
            val classArray = Activity::class.java.declaredClasses
            var translucentConversionListenerClazz: Class<*>? = null
            for (clazz in classArray) {
                if (clazz.simpleName.contains("TranslucentConversionListener")) {
                    translucentConversionListenerClazz = clazz
                }
            }
            val method = Activity::class.java.getDeclaredMethod(
                "convertToTranslucent",
                translucentConversionListenerClazz
            )
            method.isAccessible = true
            method.invoke(activity, null)
        } catch (t: Throwable) {
        }

    }

    /**
     * A null list returns null and an empty list returns "". Items are not escaped, so ["a","b,c"]
     * gives "a,b,c".
     */
    fun joinWithComma(list: List<String>?): String? {
        if (list == null) {
            return null
        }
        val builder = StringBuilder()
        var first = true
        for (item in list) {
            if (first) {
                first = false
            } else {
                builder.append(",")
            }
            builder.append(item)
        }
        return builder.toString()
    }

    fun matchesRegex(value: String?, regex: String?): Boolean {
        // Compiles the pattern on every call and requires a full match. So a\.com.* matches
        // a.com/x, but a\.com alone does not match a.com/x. A null regex or value throws.
        return Pattern.compile(regex).matcher(value).matches()

    }

    fun copyToClipboard(context: Context, value: String?) {
        val cm = context
            .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip is labelled text. The value replaces whatever the primary clip held before.
        val cdata = ClipData.newPlainText("text", value)
        cm.setPrimaryClip(cdata)
    }

    /**
     * qqNum is inserted into the URI without encoding. Unlike openQqCard, exceptions from
     * startActivity are not caught here.
     */
    fun openQqChat(context: Context, qqNum: String) {
        if (hasApplicationInfo(context, "com.tencent.mobileqq")) {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=$qqNum&version=1")
            )
            context.startActivity(intent)
        } else {
            Toast.makeText(context, "本机未安装QQ应用", Toast.LENGTH_SHORT).show()
        }
    }

    fun isSafeDomain(mContext: Context?, url: String?): Boolean {
        // The cached list is loaded lazily from the safe_domain preference. If that JSON is
        // invalid, the cache stays null, so the load is tried again on the next call.
        if (LocalValue.instance.trustDomains == null) {
            val oldSetting = SpUtil.getString("safe_domain")
            if (!Util.isNullOrEmpty(oldSetting)) {
                try {
                    LocalValue.instance.trustDomains = JSONArray(oldSetting)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        }
        var isSafe = false
        if (LocalValue.instance.trustDomains != null) {
            // Each entry is a full-match regex, and the loop stops at the first match. No list, or
            // an empty list, gives false. A bad regex throws out of this method, because only
            // JSONException is caught.
            for (i in 0 until LocalValue.instance.trustDomains!!.length()) {
                try {
                    isSafe = Util.matchesRegex(
                        url, LocalValue.instance.trustDomains!!.getString(i)
                    )
                    if (isSafe) {
                        break
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        }
        return isSafe
    }

    /**
     * Deletes depth-first, removing children before their directory, since a directory can only be
     * deleted once it is empty. A path that does not exist is just logged.
     */
    fun deleteFile(file: File) {
        Log.i("TAG", "delete file path=" + file.absolutePath)
        if (file.exists()) {
            if (file.isFile) {
                file.delete()
            } else if (file.isDirectory) {
                val files = file.listFiles()
                for (i in files.indices) {
                    deleteFile(files[i])
                }
            }
            file.delete()
        } else {
            Timber.e("delete file no exists " + file.absolutePath)
        }
    }

    fun querySafely(
        table: String?, columns: Array<String>?, selection: String?, limit: String?, db: SQLiteDatabase,
        orderBy: String?, having: String?
    ): Cursor? {
        var cursor: Cursor? = null
        try {

            // SQLiteDatabase.query takes selectionArgs and groupBy as null here, and having comes
            // before orderBy and limit.
            cursor = db.query(
                table, columns, selection, null, null, having, orderBy, limit
            )

            // Moves to the first row so the caller can read it directly; the caller owns the
            // cursor and must close it. If an exception is only printed, the result may be null,
            // or a cursor left open if the failure came after the query.
            cursor!!.moveToFirst()
        } catch (e: Exception) {

            e.printStackTrace()
        }

        return cursor
    }

    /**
     * dp转px
     */
    fun dpToPx(context: Context, dpValue: Float): Int {
        // Rounds by adding 0.5. For example, 10 dp at a density of 2.625 is 26.25, plus 0.5 gives
        // 26.
        val scale = context.resources.displayMetrics.density
        return (dpValue * scale + 0.5f).toInt()
    }

    /**
     * px转dp
     */
    fun pxToDp(context: Context, pxValue: Float): Int {
        val density = context.resources.displayMetrics.density
        // Truncates with no rounding, unlike dpToPx. For example, 100 px at a density of 3.0 gives
        // 33.
        return (pxValue / density).toInt()
    }

    /**
     * Null or the literal null gives "0". Values over 10000 get one decimal and a w suffix; for
     * example, 15300 gives 1.5w. Exactly 10000 is returned unchanged, and non-numeric text throws
     * NumberFormatException.
     */
    fun formatCount(number: String?): String {
        var number: String? = number
        if (number == null || "null" == number) {
            return "0"
        }
        val num = java.lang.Long.parseLong(number)
        if (num > 10000) {
            val df = DecimalFormat("#.0")
            number = df.format(num.toDouble() / 10000) + "w"
        }
        return number
    }

    /**
     * px转sp
     */
    fun pxToSp(context: Context, pxValue: Float): Int {
        val fontScale = context.resources.displayMetrics.scaledDensity
        // Rounds by adding 0.5, using scaledDensity so that the user's font scale is included.
        return (pxValue / fontScale + 0.5f).toInt()
    }

    /**
     * For a BitmapDrawable, returns its own bitmap rather than a copy. A NinePatchDrawable is
     * drawn at its intrinsic size, using RGB_565 only when it is opaque, and its bounds are reset.
     * Any other type gives null.
     */
    fun drawableToBitmap(drawable: Drawable): Bitmap? {
        var bitmap: Bitmap? = null
        if (drawable is BitmapDrawable) {
            bitmap = drawable.bitmap
        } else if (drawable is NinePatchDrawable) {
            bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                if (drawable.getOpacity() != PixelFormat.OPAQUE)
                    Bitmap.Config.ARGB_8888
                else
                    Bitmap.Config.RGB_565
            )
            val canvas = Canvas(bitmap!!)
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight())
            drawable.draw(canvas)
        }
        return bitmap
    }

    /**
     * 回收位图
     */
    fun recycleBitmap(bm: Bitmap?) {
        if (bm != null && !bm.isRecycled) {
            // After recycle, drawing or reading this bitmap anywhere throws, so every holder of it
            // must stop using it.
            bm.recycle()
        }
    }

    /**
     * timestamp is in seconds and the zone is GMT+8. Month and day are not zero-padded, while
     * hours and minutes are.
     */
    fun formatShortDateTime(timestamp: Long): String {
        val sdf = SimpleDateFormat(SLASH_MINUTE_FORMAT)
        val date = Date(timestamp * 1000)
        sdf.timeZone = TimeZone.getTimeZone("GMT+8")
        return sdf.format(date)
    }

    /**
     * 回收drawable
     */
    fun recycleDrawable(drawable: BitmapDrawable?) {
        if (drawable != null) {
            val bitmap = drawable.bitmap
            recycleBitmap(bitmap)
        }
    }

    /**
     * The arguments come in the opposite order to formatTime, and this method uses the device's
     * default zone instead of GMT+8.
     */
    fun formatMillis(formatStr: String?, timeInMillis: Long): String {
        val sdf = SimpleDateFormat(formatStr)
        return sdf.format(Date(timeInMillis))
    }

    /**
     * 回收ImageView里面所引用的drawable
     */
    fun recycleImageViewDrawable(iv: ImageView?) {
        if (iv != null) {
            // The ImageView must currently hold a BitmapDrawable. The unchecked cast throws
            // otherwise, including when it holds no drawable.
            val drawable = iv.drawable as BitmapDrawable
            recycleDrawable(drawable)
        }
    }

    fun getPercentage(total: Long, value: Long): Double {
        // A total of -1 gives 0.0. Otherwise the result is on a 0 to 100 scale; for example, 250
        // of 1000 gives 25.0. A total of 0 produces an infinite or NaN double rather than an
        // exception.
        return if (total == -1L) 0.0 else 100 * (value.toDouble() / total)
    }

}
