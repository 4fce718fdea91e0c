/*
 * Holds pending analytics records as text in one private app file, with each record followed by
 * "###". appendLog adds to the end of the file. readLog returns the whole content and then
 * truncates the file. Both methods are synchronized on the object, so an append cannot land
 * between the read and the clear.
 */
package com.caldanex.scanner.datareport

import android.content.Context
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter

object DataReportSaveUtil {
    /**
     * Opening without MODE_APPEND truncates the file, leaving it empty.
     */
    private fun clearLog(context: Context) {
        var writer: OutputStreamWriter? = null
        try {
            val outputStream = context.openFileOutput("lqgDataReportLog", Context.MODE_PRIVATE)
            writer = OutputStreamWriter(outputStream)
            writer.write("")
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                writer?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    @Synchronized
    fun readLog(context: Context): String {
        var reader: BufferedReader? = null
        val content = StringBuilder()
        try {
            val inputStream = context.openFileInput("lqgDataReportLog")
            reader = BufferedReader(InputStreamReader(inputStream))
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                content.append(line)
            }
        } catch (e: IOException) {
            // 读取失败时返回已读到的内容
        } finally {
            try {
                reader?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        // The file is cleared even if reading stopped partway.
        clearLog(context)
        return content.toString()
    }


    @Synchronized
    fun appendLog(context: Context?, log: String?) {
        if (context == null) {
            return
        }
        val appContext = context.applicationContext
        var writer: OutputStreamWriter? = null
        try {
            val outputStream = appContext.openFileOutput(
                "lqgDataReportLog",
                Context.MODE_PRIVATE or Context.MODE_APPEND
            )
            writer = OutputStreamWriter(outputStream)
            writer.write(log)
            // The separator follows every record, which reportData relies on when splitting.
            writer.write("###")
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                writer?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
}
