/*
 * Checks the share dialog that opens from the text result screen's export button. dialog() builds
 * the screen from one page whose only word is text, sets or clears VIP state, registers the given
 * packages with the shadow package manager, clicks export and returns the fragment tagged
 * "ShareDialog". share() checks a format radio button, taps a target and returns the intent and
 * file bytes that shared(screen) reports. The tests check each format's target and read the bytes
 * back with POI or iText. They also check the toasts when WeChat or QQ is missing and check that a
 * non-VIP user is sent to the VIP web page.
 */
package com.caldanex.scanner

import android.content.Intent
import android.content.pm.PackageInfo
import android.widget.RadioButton
import android.widget.TextView
import com.caldanex.scanner.config.LocalValue
import com.caldanex.scanner.config.UserUtil
import com.caldanex.scanner.entity.TextResultEntity
import com.caldanex.scanner.entity.WordIdxEntity
import com.caldanex.scanner.entity.WordsEntity
import com.caldanex.scanner.ui.activity.ScannerTextResultActivity
import com.caldanex.scanner.ui.activity.WebViewActivity
import com.caldanex.scanner.ui.dialog.ShareDialog
import com.itextpdf.text.pdf.PdfReader
import com.itextpdf.text.pdf.parser.PdfTextExtractor
import org.apache.poi.hwpf.HWPFDocument
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The share dialog as the text result screen opens it (mode 1: txt, Word, PDF). */
class ShareTest : AppTest() {
    /**
     * The single word of the one result page; every share test looks for this exact string in the
     * exported bytes.
     */
    private val text = "Invoice 2024 total 315"
    private lateinit var screen: ScannerTextResultActivity

    /** The text result screen's export writes the text file and opens the dialog on it. */
    private fun dialog(vip: Boolean, vararg installed: String): ShareDialog {
        // The one paragraph lists word index 0, which is the only entry of words_result, so the
        // page text is just the text string.
        val page = TextResultEntity(paragraphs_result = listOf(WordIdxEntity(mutableListOf(0))), words_result = listOf(WordsEntity(text)))
        screen = Robolectric.buildActivity(ScannerTextResultActivity::class.java,
            Intent(app, ScannerTextResultActivity::class.java).putExtra("data", arrayListOf(page))).setup().get()
        // VIP state is set after setup but before the export click, so whatever the click builds
        // sees it; null user data stands for a user who is not VIP.
        if (vip) becomeVip() else UserUtil.setUserData(null)
        // Packages are registered before any target is tapped, so an installed-app check on a tap
        // finds them; with none given, WeChat and QQ look absent.
        for (p in installed) shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = p })
        screen.findViewById<TextView>(R.id.tvExport).performClick()
        // The click need not add the fragment at once, so the test polls until the tag can be
        // found before it casts.
        waitFor("share dialog") { screen.supportFragmentManager.findFragmentByTag("ShareDialog") != null }
        return screen.supportFragmentManager.findFragmentByTag("ShareDialog") as ShareDialog
    }

    private fun ShareDialog.tap(id: Int) = requireView().findViewById<TextView>(id).performClick()

    private fun ShareDialog.share(format: Int, target: Int): Pair<Intent, ByteArray> {
        // Checking the radio button directly picks the format without a click, and the format must
        // be set before the target is tapped.
        requireView().findViewById<RadioButton>(format).isChecked = true
        tap(target)
        return shared(screen)
    }

    @Test
    fun txtGoesToWechatWhenInstalled() {
        val d = dialog(true, "com.tencent.mm")
        // A VIP user gets this title text; the non-VIP test expects a different one for the same
        // view.
        assertEquals("您的文件已去除app水印", d.requireView().findViewById<TextView>(R.id.content_title_tv).text.toString())
        val (intent, bytes) = d.share(R.id.txtButton, R.id.wechat_share_tv)
        // With WeChat installed, the intent names WeChat's ShareImgUI activity outright rather
        // than leaving the choice to the system.
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", intent.component!!.className)
        // trim allows for whitespace such as a line break around the text in the written file.
        assertEquals(text, String(bytes).trim())
    }

    @Test
    fun wordFillsTheTemplateAndGoesToQqWhenInstalled() {
        val (intent, bytes) = dialog(true, "com.tencent.mobileqq").share(R.id.woldButton, R.id.qq_share_tv)
        assertEquals("com.tencent.mobileqq", intent.component!!.packageName)
        // The bytes must parse as a legacy .doc through HWPF; the text must be present and the
        // template placeholder $QYMC$ gone, which shows the template was filled in.
        val doc = HWPFDocument(bytes.inputStream()).range.text()
        assertTrue(doc, doc.contains(text) && !doc.contains("\$QYMC\$"))
    }

    @Test
    fun pdfHoldsTheTextAndGoesToTheSystemShare() {
        val (intent, bytes) = dialog(true).share(R.id.pdfButton, R.id.more_share_tv)
        // A null component means an implicit intent, which Android resolves or offers in its
        // chooser.
        assertNull(intent.component)
        assertTrue(PdfTextExtractor.getTextFromPage(PdfReader(bytes), 1).contains(text))
    }

    @Test
    fun wechatAndQqNotInstalledOnlyToast() {
        val d = dialog(true)
        d.tap(R.id.wechat_share_tv)
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast())
        d.tap(R.id.qq_share_tv)
        assertEquals("请先安装QQ", ShadowToast.getTextOfLatestToast())
        // Neither tap may start an activity: a toast is the only effect.
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun nonVipSharesNothingAndEveryButtonOpensTheVipPage() {
        val d = dialog(false, "com.tencent.mm", "com.tencent.mobileqq")
        assertEquals("您的文件将带有app水印", d.requireView().findViewById<TextView>(R.id.content_title_tv).text.toString())
        // Each of the five views is clicked in turn, and nextStartedActivity takes one started
        // intent off the queue, so every iteration checks the start caused by its own click.
        for (id in listOf(R.id.wechat_share_tv, R.id.qq_share_tv, R.id.more_share_tv, R.id.watermark_iv, R.id.txtVipIv)) {
            d.requireView().findViewById<android.view.View>(id).performClick()
            val next = shadowOf(screen).nextStartedActivity
            assertEquals(WebViewActivity::class.java.name, next?.component?.className)
            assertEquals(LocalValue.vipUrl, next.getStringExtra("url"))
        }
    }
}
