/*
 * Drives image to PDF end to end. Test images drawn with java.awt go to ScannerPreviewActivity in
 * type 2, and "next" is clicked. The result screen is built on the intent that was started, and
 * its pdfPath extra gives the file that iText's PdfReader checks. The tests cover page count and
 * sizes, the watermark depending on VIP, and renaming plus export through the share dialog.
 */
package com.caldanex.scanner

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.widget.EditText
import android.widget.TextView
import com.caldanex.scanner.config.Constant
import com.caldanex.scanner.config.UserUtil
import com.caldanex.scanner.entity.ScannerInfoEntity
import com.caldanex.scanner.ui.activity.ImageToPdfResultActivity
import com.caldanex.scanner.ui.activity.ScannerPreviewActivity
import com.caldanex.scanner.ui.dialog.EditFileNameDialog
import com.caldanex.scanner.ui.dialog.ShareDialog
import com.github.barteksc.pdfviewer.PDFView
import com.itextpdf.text.pdf.PdfReader
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Image to PDF from the preview in PDF mode, and its result screen. */
class ImageToPdfTest : AppTest() {
    /**
     * A fresh folder per test, deleted afterwards.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * A white image with the text in black bold type sized w/5 at (w/10, h/2). The file is named
     * after the text, so texts must differ within one test, since newFile refuses an existing
     * name.
     */
    private fun page(w: Int, h: Int, text: String) = tmp.newFile("$text.png").also {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply {
            paint = java.awt.Color.WHITE; fillRect(0, 0, w, h)
            paint = java.awt.Color.BLACK; font = Font(Font.SANS_SERIF, Font.BOLD, w / 5); drawString(text, w / 10, h / 2)
        }
        ImageIO.write(img, "png", it)
    }.absolutePath

    /** The preview as MainActivity opens it in PDF mode; "next" opens the result screen, which is built on that intent. */
    private fun convert(vararg pages: String, turnFirst: Boolean = false): ImageToPdfResultActivity {
        // Each image serves as both the cropped and the original path of its page.
        val list = ArrayList(pages.map { ScannerInfoEntity(cropPath = it, path = it) })
        val preview = Robolectric.buildActivity(ScannerPreviewActivity::class.java,
            Intent(app, ScannerPreviewActivity::class.java).putExtra("type", 2).putExtra("data", list)).setup().get()
        // Clears the stored user after the preview started, so the conversion runs without a VIP
        // user.
        UserUtil.setUserData(null)
        if (turnFirst) {
            // Turns the first page, then waits for the latest dialog to close; the long timeouts
            // cover image work running on real threads.
            preview.findViewById<TextView>(R.id.tvSpinRight).performClick()
            waitFor("rotated page", 60000) { !ShadowDialog.getLatestDialog().isShowing }
        }
        preview.findViewById<TextView>(R.id.tvNext).performClick()
        var started: Intent? = null
        // nextStartedActivity hands each intent out once, so it is kept in started.
        waitFor("result screen", 90000) { shadowOf(preview).nextStartedActivity?.also { started = it } != null }
        // No dialog may still be showing once the result screen is started.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        return Robolectric.buildActivity(ImageToPdfResultActivity::class.java, started).setup().get()
    }

    private fun pdf(result: ImageToPdfResultActivity) = File(result.intent.getStringExtra("pdfPath")!!)

    /**
     * Draws the PDFView at its laid-out size and scans every pixel for strong red (red above 200,
     * green and blue below 80). The pages are black on white, so any such pixel comes from
     * something the app added.
     */
    private fun hasRedPixels(result: ImageToPdfResultActivity): Boolean {
        val view = result.findViewById<PDFView>(R.id.pdf_view)
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val px = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        return px.any { Color.red(it) > 200 && Color.green(it) < 80 && Color.blue(it) < 80 }
    }

    @Test
    fun threeImagesGiveAThreePagePdfEachPage720Wide() {
        // Expected sizes: 1000x1440 turned by 90 degrees is 1440x1000, which at 720 wide becomes
        // 720x500. 1440x2000 gives 720x1000, and 360x480 is scaled up to 720x960.
        val result = convert(page(1000, 1440, "one"), page(1440, 2000, "two"), page(360, 480, "three"), turnFirst = true)
        val file = pdf(result)
        // Canonical paths, so differing spellings of the same folder still match.
        assertEquals(File(Constant.pdfDir).canonicalPath, file.parentFile!!.canonicalPath)
        val reader = PdfReader(file.absolutePath)
        assertEquals(3, reader.numberOfPages)
        // the first page turned by 90 degrees, each scaled to 720 px wide, the page sized to it
        assertEquals(listOf(720f to 500f, 720f to 1000f, 720f to 960f),
            (1..3).map { reader.getPageSize(it).let { s -> s.width to s.height } })
        reader.close()
        // The page label shows the first of three pages.
        assertEquals("1/3", result.findViewById<TextView>(R.id.page_number_tv).text.toString())
    }

    @Test
    fun watermarkOnlyForNonVip() {
        val result = convert(page(720, 1000, "mark"))
        assertTrue("non-VIP page carries the watermark", hasRedPixels(result))
        becomeVip()
        // A second result screen on the same intent, so only the user's VIP state differs from the
        // first.
        val vip = Robolectric.buildActivity(ImageToPdfResultActivity::class.java, result.intent).setup().get()
        assertFalse("VIP page has no watermark", hasRedPixels(vip))
    }

    @Test
    fun renameMovesTheFileAndExportSharesIt() {
        val result = convert(page(720, 720, "name"))
        val old = pdf(result)
        // Tapping the title opens the rename dialog under the tag edit_file_name; confirming
        // renames the file in the same folder.
        result.findViewById<TextView>(R.id.result_title_tv).performClick()
        waitFor("rename dialog") { result.supportFragmentManager.findFragmentByTag("edit_file_name") != null }
        val dialog = result.supportFragmentManager.findFragmentByTag("edit_file_name") as EditFileNameDialog
        dialog.requireView().findViewById<EditText>(R.id.etContent).setText("合同")
        dialog.requireView().findViewById<TextView>(R.id.btnConfirm).performClick()
        waitFor("renamed") { result.findViewById<TextView>(R.id.result_title_tv).text.toString() == "合同" }
        val renamed = File(old.parentFile, "合同.pdf")
        // The old file must be gone and the renamed one still a valid one-page PDF.
        assertFalse(old.exists())
        assertEquals(1, PdfReader(renamed.absolutePath).numberOfPages)

        // export: the share dialog in mode 2 shares the PDF as it is
        becomeVip()
        result.findViewById<TextView>(R.id.export_tv).performClick()
        waitFor("share dialog") { result.supportFragmentManager.findFragmentByTag("ShareDialog") != null }
        val dialog2 = result.supportFragmentManager.findFragmentByTag("ShareDialog") as ShareDialog
        // The export opens the share dialog with scannerMode 2.
        assertEquals(2, dialog2.requireArguments().getInt("scannerMode"))
        dialog2.requireView().findViewById<TextView>(R.id.more_share_tv).performClick()
        // The bytes read back through the FileProvider URI must equal the renamed file exactly.
        assertArrayEquals(renamed.readBytes(), shared(result).second)
    }
}
