/*
 * Shows a finished PDF and lets the user rename or share it. start passes the path as the
 * "pdfPath" extra. initViews turns it into pdfFile, which loadPdf renders and the listeners read.
 * A successful rename replaces pdfFile, so a later export shares the renamed file. Pages get a
 * rotated text watermark unless the user is a VIP.
 */
package com.caldanex.scanner.ui.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.text.TextUtils
import com.caldanex.scanner.R
import com.caldanex.scanner.app.BaseActivity
import com.caldanex.scanner.config.UserUtil
import com.caldanex.scanner.datareport.DataReportUtil
import com.caldanex.scanner.ui.dialog.EditFileNameDialog
import com.caldanex.scanner.ui.dialog.ShareDialog
import com.caldanex.scanner.util.Util
import com.caldanex.scanner.util.dp
import com.caldanex.scanner.util.safeClick
import com.caldanex.scanner.util.showShareDialog
import kotlinx.android.synthetic.main.activity_image_to_pdf_result.*
import java.io.File

/**
 * @description 图片转pdf界面
 *
 */
class ImageToPdfResultActivity : BaseActivity() {

    /**
     * Null until initViews runs; replaced only after a successful rename.
     */
    private var pdfFile: File? = null

    private fun initListeners() {
        back_iv.safeClick {
            finish()
        }
        result_title_tv.safeClick {
            // Shows the name without its extension; pdfFile is always set in initViews before
            // listeners exist.
            val fileName = Util.trimAfterDot(pdfFile!!.name)!!
            // The new name is substituted for the trimmed name inside the full file name using
            // String.replace, which replaces every occurrence. The file stays in the same parent
            // directory.
            val dialog = EditFileNameDialog.newInstance(fileName)
                .setItemClickListener { newName ->
                    val f = renameFile(
                        pdfFile!!.absolutePath,
                        File(pdfFile!!.parentFile, pdfFile!!.name.replace(
                            Util.trimAfterDot(pdfFile!!.name)!!,
                            newName!!
                        )).absolutePath
                    )
                    // The displayed name and pdfFile change only when the file was renamed.
                    if (f != null) {
                        pdfFile = f
                        result_title_tv.text = Util.trimAfterDot(pdfFile!!.name)!!
                    }
                }
            dialog.show(supportFragmentManager, "edit_file_name")

            DataReportUtil.reportEventFull("app_pdf_result_edit_name_click", "app_pdf_result_page")
        }

        export_tv.safeClick {
            // Reads pdfFile at click time, so it shares whichever path is current after any
            // rename.
            val shareDialog = ShareDialog.Builder()
                .setScannerMode(2)
                .setFilePath(pdfFile!!.absolutePath)
                .build()
            showShareDialog(shareDialog)
            DataReportUtil.reportEventFull("app_pdf_result_export_click", "app_pdf_result_page")
        }
    }

    private fun loadPdf() {
        val textPaint = Paint()
        textPaint.apply {
            // 24.dp converts to a pixel size for the watermark text.
            textSize = 24.dp
            color = Color.RED
        }

        // Pages scroll vertically with 15 spacing. The page counter is 1-based, so page 0 of 5
        // reads "1/5". Load errors are only printed.
        pdf_view.fromFile(pdfFile)
            .defaultPage(0)
            .enableSwipe(true)
            .spacing(15)
            .onDraw { canvas, pageWidth, pageHeight, displayedPage ->
                // watermark for non-VIP users
                if (!UserUtil.instance.isVip()) {
                    // The canvas is rotated 45 degrees about the page centre before the text is
                    // drawn. The text starts 48dp left of that centre.
                    canvas.rotate(45f, pageWidth / 2f, pageHeight / 2f)
                    canvas.drawText("文件扫描大师", pageWidth / 2f - 48.dp, pageHeight / 2f, textPaint)
                }
            }
            .swipeHorizontal(false)
            .onPageChange { page, pageCount ->
                page_number_tv.text = "${page.plus(1)}/$pageCount"
            }
            .enableAnnotationRendering(true)
            .onLongPress { }
            .onError { t ->
                t.printStackTrace()
            }
            .load()
    }

    /**
     * Returns null for empty paths or when the rename fails.
     */
    private fun renameFile(oldPath: String?, newPath: String?): File? {
        // Either path being empty stops the rename before any file is touched.
        if (TextUtils.isEmpty(oldPath)) {
            return null
        }
        if (TextUtils.isEmpty(newPath)) {
            return null
        }
        val oldFile = File(oldPath!!)
        val newFile = File(newPath!!)
        // File.renameTo reports failure as false, which becomes null here, and the caller then
        // leaves its state unchanged.
        return if (oldFile.renameTo(newFile)) newFile else null
    }


    companion object {
        fun start(
            context: Context,
            pdfPath: String
        ) {
            val intent = Intent(
                context,
                ImageToPdfResultActivity::class.java
            )
            // This key must match the one initViews reads.
            intent.putExtra("pdfPath", pdfPath)
            context.startActivity(intent)
        }
    }

    override fun initViews(bundle: Bundle?) {
        // Throws if the activity is started without the extra; start always supplies it.
        val pdfPath = intent.getStringExtra("pdfPath")!!
        pdfFile = File(pdfPath)
        // pdfFile is assigned before loading and before listeners exist, and both of them read it.
        loadPdf()
        initListeners()
    }

    override fun getLayoutId(bundle: Bundle?): Int {
        return R.layout.activity_image_to_pdf_result
    }
}
