/*
 * Shows a full-width dialog at the bottom of the screen that lets the user pick an export format
 * for a scanned file and send it to a share target. The Builder packs the mode and the path into
 * the fragment arguments. onViewCreated reads them in setupFormatViews before setupClickListeners
 * wires the buttons, so both fields are set before any click reaches shareInFormat. Each share
 * button checks VIP status and sends non-VIP users to the VIP web page instead. In mode 1 the text
 * file may first be turned into a PDF or a Word file inside an Observable, and the path it emits
 * goes to startShareIntent; other modes share the file unchanged.
 */
package com.caldanex.scanner.ui.dialog

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.itextpdf.text.Document
import com.itextpdf.text.Paragraph
import com.itextpdf.text.pdf.PdfWriter
import com.caldanex.scanner.R
import com.caldanex.scanner.app.App
import com.caldanex.scanner.config.Constant
import com.caldanex.scanner.config.LocalValue
import com.caldanex.scanner.config.UserUtil
import com.caldanex.scanner.datareport.DataReportConstants
import com.caldanex.scanner.datareport.DataReportUtil
import com.caldanex.scanner.ui.activity.WebViewActivity
import com.caldanex.scanner.util.FileProvider7
import com.caldanex.scanner.util.FileUtil
import com.caldanex.scanner.util.RxUtils
import com.caldanex.scanner.util.ToastUtil
import com.caldanex.scanner.util.Util
import com.caldanex.scanner.util.setSafeClickListener
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.dialog_share.*
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import org.apache.poi.hwpf.HWPFDocument

/**
 * Also serves as the click listener for the four per-format VIP icons, which all end up in
 * onClick.
 */
class ShareDialog : BaseDialogFragment(), View.OnClickListener {

    // 0：excel，1：txt/word/pdf，2：pdf
    private var scannerMode = 1
    /**
     * Path of the file to share, filled from the arguments in setupFormatViews; the PDF and Word
     * exports also read their source text from it.
     */
    private var filePath = ""


    /**
     * target is passed unchanged to startShareIntent and to the report event; the click handlers
     * pass 1, 2 and 0. In mode 1 the checked radio button decides: txt shares the source file
     * directly, while word and pdf convert it first. If no listed button is checked, nothing is
     * shared or reported.
     */
    private fun shareInFormat(target: Int) {
        // 非1模式直接分享原文件
        if (scannerMode != 1) {
            startShareIntent(target, filePath)
            //上报用户分享文件的格式  word txt excel pdf
            DataReportUtil.reportEventFull(
                DataReportConstants.getShareEvent(target),
                "app_share_dialog",
                if (scannerMode == 2) "pdf" else "excel"
            )
            return
        }
        val radioGroup = shareRg
        when (radioGroup.checkedRadioButtonId) {
            txtButton.id -> {
                startShareIntent(target, filePath)
                //上报用户分享文件的格式  word txt excel pdf
                DataReportUtil.reportEventFull(
                    DataReportConstants.getShareEvent(target),
                    "app_share_dialog",
                    "txt"
                )
            }

            woldButton.id -> {
                exportWord(target)
                //上报用户分享文件的格式  word txt excel pdf
                DataReportUtil.reportEventFull(
                    DataReportConstants.getShareEvent(target),
                    "app_share_dialog",
                    "word"
                )
            }

            pdfButton.id -> {
                // The event is reported as soon as exportPdf returns, even if the conversion
                // fails, because errors go to the observer's onError and never reach this point.
                exportPdf(target)
                //上报用户分享文件的格式  word txt excel pdf
                DataReportUtil.reportEventFull(
                    DataReportConstants.getShareEvent(target),
                    "app_share_dialog",
                    "pdf"
                )
            }
        }
    }

    private fun setupFormatViews() {
        // The Builder always puts both keys, and the !! on filePath depends on that; a dialog
        // created without arguments makes requireArguments throw.
        scannerMode = requireArguments().getInt("scannerMode")
        filePath = requireArguments().getString("filePath")!!
        // Makes only the rows of the current mode visible and pre-checks one button in them; a
        // mode outside 0 to 2 leaves the layout as inflated.
        when (scannerMode) {
            1 -> {
                txtLl.visibility = View.VISIBLE
                woldLl.visibility = View.VISIBLE
                pdfLl.visibility = View.VISIBLE
                txtButton.isChecked = true


            }

            0 -> {

                excelLl.visibility = View.VISIBLE
                excelButton.isChecked = true
            }

            2 -> {

                pdfLl.visibility = View.VISIBLE
                pdfButton.isChecked = true
            }
        }
    }

    private fun setupClickListeners() {
        // 关闭按钮
        close_iv.setSafeClickListener {
            DataReportUtil.reportEventFull(
                "app_share_dialog_close_click", "app_share_dialog"
            )
            dismiss()
        }

        // 水印图标（点击跳转VIP页面）
        watermark_iv.setSafeClickListener {
            WebViewActivity.openUrl(requireContext(), LocalValue.vipUrl)
            DataReportUtil.reportEventFull(
                "app_share_dialog_watermark_click", "app_share_dialog"
            )
        }

        // 分享到微信
        wechat_share_tv.setSafeClickListener {
            // The install check runs before the VIP check, so a missing app gives the toast even
            // for non-VIP users.
            if (!Util.isPackageInstalled(requireContext(), "com.tencent.mm")) {
                ToastUtil.showToastText("请先安装微信")
                return@setSafeClickListener
            }
            if (UserUtil.isVip()) {
                // Target 1 makes startShareIntent aim the intent at one fixed activity instead of
                // showing a chooser.
                shareInFormat(
                    1
                )
            } else {
                WebViewActivity.openUrl(
                    requireContext(),
                    LocalValue.vipUrl
                )
            }

        }
        // 分享到QQ
        qq_share_tv.setSafeClickListener {
            if (!Util.isPackageInstalled(requireContext(), "com.tencent.mobileqq")) {
                ToastUtil.showToastText("请先安装QQ")
                return@setSafeClickListener
            }
            if (UserUtil.isVip()) {
                shareInFormat(
                    2
                )
            } else {
                WebViewActivity.openUrl(
                    requireContext(),
                    LocalValue.vipUrl
                )
            }

        }
        // 其他方式分享
        more_share_tv.setSafeClickListener {
            // There is no install check on this path, because target 0 leaves the intent without a
            // class and the system picks the receiver.
            if (UserUtil.isVip()) {
                shareInFormat(
                    0
                )
            } else {
                WebViewActivity.openUrl(
                    requireContext(),
                    LocalValue.vipUrl
                )
            }

        }

        // The badge icons share this fragment's onClick, which only opens the VIP page.
        txtVipIv.setOnClickListener(this)
        wordVipIv.setOnClickListener(this)
        excelVipIv.setOnClickListener(this)
        pdfVipIv.setOnClickListener(this)
    }

    private fun startShareIntent(shareTarget: Int, filePath: String) {
        val intent = Intent() //分享出去

        intent.action = Intent.ACTION_SEND

        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        // FileProvider7.getFileUri turns the path into the Uri that the receiving app reads
        // through EXTRA_STREAM.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider7.getFileUri(requireContext(), File(filePath)))

        // The wildcard type lets any receiver accept the stream, whatever format was exported.
        intent.type = "*/*"

        // 1：微信，2：QQ，其他：系统选择
        if (shareTarget == 1) {
            val name = "com.tencent.mm"
            // setClassName makes the intent explicit, so the named activity gets the file
            // directly.
            intent.setClassName(name, "${name}.ui.tools.ShareImgUI")
        } else if (shareTarget == 2) {
            val name = "com.tencent.mobileqq"
            intent.setClassName(name, "${name}.activity.JumpActivity")
        }
        startActivity(intent)
    }

    /**
     * 导出为PDF
     */
    private fun exportPdf(shareTarget: Int) {
        // Writes a PDF into Constant.pdfDir, named from Util.trimAfterDot of the source file's
        // name plus ".pdf", and emits its absolute path.
        var source = Observable.create(ObservableOnSubscribe<String> {
            val file = File(Constant.pdfDir)
            if (!file.exists()) file.mkdirs()

            val txtFile = File(filePath)

            val pdfFile = File(file, Util.trimAfterDot(txtFile.name) + ".pdf")

            // createNewFile returns false without error if the file already exists;
            // FileOutputStream then truncates it, so an earlier export with the same name is
            // overwritten.
            pdfFile.createNewFile()

            FileOutputStream(pdfFile).use { pdfWriter ->

                val document = Document()

                // The writer has to be attached before document.open so that the content added
                // afterwards goes into pdfWriter.
                PdfWriter.getInstance(document, pdfWriter)

                document.open()

                val readFileText = FileUtil.readFileAsString(File(filePath))

                // The whole text of the file is added as a single Paragraph.
                document.add(Paragraph(readFileText))

                // close flushes the PDF into the stream; it runs inside use, so the file stream is
                // closed only after that flush.
                document.close()
            }

            // Observable.create routes any exception thrown above to onError, which shows the
            // failure toast.
            it.onNext(pdfFile.absolutePath)
        })

        source.compose(RxUtils.mainThread()).subscribe(object : Observer<String> {
            override fun onError(e: Throwable) {
                e.printStackTrace()
                ToastUtil.showToastText("导出失败")
            }

            override fun onSubscribe(d: Disposable) {

            }

            override fun onNext(s: String) {
                startShareIntent(shareTarget, s)
            }

            override fun onComplete() {
            }

        })
    }

    /**
     * 导出为Word
     */
    private fun exportWord(shareTarget: Int) {
        val templateName = "template.doc"
        // The asset stream is opened on the calling thread, before the Observable runs. It is
        // consumed only if the template copy is missing, and closed either way.
        val templateStream = App.context.assets.open(templateName)
        Observable.create(ObservableOnSubscribe<String> { emitter ->
            val wordDir = File(Constant.wordDir)
            if (!wordDir.exists()) wordDir.mkdirs()

            val wordTemplateFile = File(wordDir, templateName)
            templateStream.use {
                // A copy already in wordDir is reused unchanged; the asset is copied only when the
                // copy is missing.
                if (!wordTemplateFile.exists()) {
                    FileUtil.copyStreamToFile(wordTemplateFile, it, false)
                }
            }

            // Named the same way as the PDF, but with ".doc"; an existing file of that name is
            // overwritten in replaceTextInWord.
            val wordFile = File(wordDir, Util.trimAfterDot(File(filePath).name) + ".doc")

            val readFileToString = FileUtil.readFileAsString(File(filePath))
            val map: MutableMap<String, String> = HashMap()
            // The backslash escapes the dollar sign, so the key is the literal $QYMC$ marker,
            // which the whole text of the source file replaces.
            map["\$QYMC\$"] = readFileToString

            replaceTextInWord(wordTemplateFile, wordFile, map)

            // A failure in replaceTextInWord reaches onError instead of this path.
            emitter.onNext(wordFile.absolutePath)
        }).compose(RxUtils.mainThread()).subscribe(object : Observer<String> {
            override fun onSubscribe(d: Disposable) {

            }

            override fun onNext(s: String) {
                startShareIntent(shareTarget, s)
            }

            override fun onError(e: Throwable) {
                ToastUtil.showToastText("导出失败")
            }

            override fun onComplete() {
            }
        })
    }

    /**
     * 替换Word中的文本
     */
    private fun replaceTextInWord(templateFile: File, targetFile: File, replacements: Map<String, String>) {
        try {
            // HWPFDocument reads the whole template before the input stream closes, so edits stay
            // in memory and the template copy is never changed.
            val doc = FileInputStream(templateFile).use { HWPFDocument(it) }

            val range = doc.range

            for ((key, value) in replacements) {
                range.replaceText(key, value)
            }

            // 提取输出流为字节流
            val outputStream = ByteArrayOutputStream()
            // append is false, so the target file is truncated and rewritten on each export.
            FileOutputStream(targetFile, false).use { fileOutputStream ->

                doc.write(outputStream)

                // The document is first written to memory and then to the file in a single write
                // call.
                fileOutputStream.write(outputStream.toByteArray())
            }

            // 关闭流
            outputStream.close()
        } catch (e: IOException) {
            e.printStackTrace()
            // Both catch blocks rethrow after logging, so exportWord's observer reaches onError
            // and shows the toast.
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A bottom enter and exit animation, matching the bottom gravity set in onStart.
        setAnimationStyle(R.style.AnimationBottomEnterBottomExit)
        return inflater.inflate(R.layout.dialog_share, container, false)
    }


    override fun onStart() {
        super.onStart()
        // Set in onStart, when the dialog's window exists.
        setWidthRatio(1f)
        setGravity(Gravity.BOTTOM)

        // VIP status is checked again on every onStart, so the watermark text is refreshed when
        // the user comes back from the VIP page.
        if (UserUtil.isVip()) {
            watermark_iv.setImageResource(R.mipmap.share_no_watermark)
            content_title_tv.text = "您的文件已去除app水印"
        } else {
            watermark_iv.setImageResource(R.mipmap.share_have_watermark)
            content_title_tv.text = "您的文件将带有app水印"
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run after setupFormatViews, because the handlers it installs read scannerMode and
        // filePath.
        setupFormatViews()
        // 设置点击事件
        setupClickListeners()

        DataReportUtil.reportEventFull("app_share_dialog_show", "app_share_dialog")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The defaults match the fragment's own: mode 1 and an empty path. The values travel in the
     * arguments Bundle, which survives fragment re-creation; values set on the fragment's fields
     * would not.
     */
    class Builder {

        private var scannerMode = 1
        private var filePath = ""

        fun setScannerMode(scannerMode: Int): Builder {
            this.scannerMode = scannerMode
            return this
        }

        fun setFilePath(filePath: String): Builder {
            this.filePath = filePath
            return this
        }

        fun build(): ShareDialog {
            val dialog = ShareDialog()
            val bundle = Bundle()
            bundle.putInt("scannerMode", scannerMode)
            bundle.putString("filePath", filePath)
            dialog.arguments = bundle
            return dialog
        }
    }

    override fun onClick(v: View?) {
        // Util.isFastClick drops rapid repeat taps, so the VIP page is not opened twice by one
        // double tap.
        if (Util.isFastClick()) return
        WebViewActivity.openUrl(requireContext(), LocalValue.vipUrl)
    }
}
