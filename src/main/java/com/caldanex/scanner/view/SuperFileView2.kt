/*
 * Renders an .xls workbook as a grid of TextViews inside nested vertical and horizontal scroll
 * views. show() only fires the registered listener, which is expected to answer with displayFile.
 * displayFile replaces whatever the view held, reads every sheet with POI, and on any exception
 * shows a centered error text instead. onStopDisplay empties the view again.
 */
package com.caldanex.scanner.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import com.caldanex.scanner.util.DensityUtil
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.ss.usermodel.DataFormatter
import timber.log.Timber
import java.io.File
import java.io.FileInputStream

/**
 * Shows a spreadsheet (.xls) as a grid of cells. The host calls show(); the view asks the host
 * for the file through the OnGetFilePath listener, and the host answers with displayFile(file).
 * The cells of each sheet are read with Apache POI into a scrollable table (X5's TbsReaderView
 * cannot run here).
 */
class SuperFileView2 @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Stays null until setOnGetFilePathListener is called; while it is null, show() does nothing.
     */
    private var onGetFilePathListener: ((SuperFileView2) -> Unit)? = null

    fun setOnGetFilePathListener(listener: (SuperFileView2) -> Unit) {
        onGetFilePathListener = listener
    }

    fun show() {
        onGetFilePathListener?.invoke(this)
    }

    fun displayFile(file: File) {
        // Clears the earlier table or error text, so repeated calls replace the content instead of
        // stacking it.
        removeAllViews()
        // The grey background, the 1 px padding and each cell's 1 px right and bottom margin make
        // the background show as 1 px lines around and between cells.
        val table = TableLayout(context).apply {
            setBackgroundColor(Color.parseColor("#D0D0D0"))
            setPadding(1, 1, 1, 1)
        }
        try {
            // use closes both the stream and the workbook even when reading throws; the exception
            // is then handled by the catch below.
            FileInputStream(file).use { input ->
                HSSFWorkbook(input).use { workbook ->
                    val formatter = DataFormatter()
                    for (s in 0 until workbook.numberOfSheets) {
                        val sheet = workbook.getSheetAt(s)
                        // Sheet names appear only when there is more than one sheet, as header
                        // cells added straight to the table rather than inside a TableRow.
                        if (workbook.numberOfSheets > 1) table.addView(cell(sheet.sheetName, true))
                        for (r in sheet.firstRowNum..sheet.lastRowNum) {
                            // getRow returns null for a row that holds nothing, so empty rows are
                            // left out rather than drawn blank.
                            val row = sheet.getRow(r) ?: continue
                            val tableRow = TableRow(context)
                            // lastCellNum is one past the last cell's index, or -1 for a row
                            // without cells, which maxOf turns into 0 columns. Example: cells at 0
                            // and 3 give 4 columns, and indexes 1 and 2 become empty strings so
                            // the columns stay aligned.
                            for (c in 0 until maxOf(row.lastCellNum.toInt(), 0)) {
                                // DataFormatter gives the text as the cell's format displays it,
                                // not the raw stored value.
                                tableRow.addView(cell(row.getCell(c)?.let { formatter.formatCellValue(it) } ?: "", false))
                            }
                            table.addView(tableRow)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure, such as a missing file or one HSSF cannot parse, discards the partly
            // filled table and fills the view with the error text.
            Timber.e(e, "cannot read ${file.absolutePath}")
            addView(TextView(context).apply { text = "文件读取失败"; gravity = Gravity.CENTER },
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            return
        }
        // Scroll views are attached only after the whole file was read: a vertical outer one and a
        // horizontal inner one, so wide tables scroll both ways.
        val horizontal = HorizontalScrollView(context).apply { addView(table) }
        addView(ScrollView(context).apply { addView(horizontal) })
    }

    /**
     * Header cells get a grey background and body cells a white one. Both have 8 dp horizontal and
     * 4 dp vertical padding, and a 240 dp maximum width that wraps long text.
     */
    private fun cell(value: String, header: Boolean): TextView {
        val padding = DensityUtil.dpToPx(8)
        return TextView(context).apply {
            text = value
            setTextColor(Color.parseColor("#333333"))
            setBackgroundColor(if (header) Color.parseColor("#F2F2F2") else Color.WHITE)
            setPadding(padding, padding / 2, padding, padding / 2)
            maxWidth = DensityUtil.dpToPx(240)
            layoutParams = TableRow.LayoutParams().apply { setMargins(0, 0, 1, 1) }
        }
    }

    /** Drops the shown table (the file is closed as soon as it has been read). */
    fun onStopDisplay() {
        removeAllViews()
    }
}
