/*
 * Runs text and table recognition end to end. launch logs the device in and waits until the OCR
 * account list is stored; page renders text into PNGs under Constant.imagesDir; next opens
 * ScannerPreviewActivity and taps next; opened waits up to 180 s for the result screen and builds
 * it from the started Intent. Text results arrive as TextResultEntity pages, tables as one
 * GridResultEntity with an .xls under Constant.excelDir. Tests that change server state through
 * standin (reset, disable accounts) undo it in finally blocks, since later tests meet the same
 * server; rename and shareDialog find their dialog fragments by tag.
 */
package com.caldanex.scanner

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.caldanex.scanner.config.Constant
import com.caldanex.scanner.config.LocalValue
import com.caldanex.scanner.config.UserUtil
import com.caldanex.scanner.entity.GridResultEntity
import com.caldanex.scanner.entity.ScannerIdEntity
import com.caldanex.scanner.entity.ScannerInfoEntity
import com.caldanex.scanner.entity.TextResultEntity
import com.caldanex.scanner.ui.activity.ScannerGridResultActivity
import com.caldanex.scanner.ui.activity.ScannerPreviewActivity
import com.caldanex.scanner.ui.activity.ScannerTextResultActivity
import com.caldanex.scanner.ui.activity.WebViewActivity
import com.caldanex.scanner.ui.activity.WelcomeActivity
import com.caldanex.scanner.ui.dialog.EditFileNameDialog
import com.caldanex.scanner.ui.dialog.ShareDialog
import com.caldanex.scanner.util.JsonUtil
import com.caldanex.scanner.util.SpUtil
import com.caldanex.scanner.view.SuperFileView2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Text and table recognition from the preview against the OCR stand-in, and their result screens. */
class RecognitionTest : AppTest() {

    /** A later run (consent and permissions given): device login and OCR accounts stored; storage mounted. */
    private fun launch() {
        consent()
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        Robolectric.buildActivity(WelcomeActivity::class.java).setup()
        // Both must hold: the stored account list is non-empty and the welcome screen has started
        // its next activity; this gets up to 60 s.
        waitFor("OCR accounts and MainActivity", 60000) {
            SpUtil.getString("baidu_account_list").isNotEmpty() && shadowOf(app).peekNextStartedActivity() != null
        }
        // Clears the started queue, so later peeks see only activities the test itself starts.
        shadowOf(app).clearNextStartedActivities()
    }

    /** A white page with each line of [rows] (cells split by '|', 360 px apart) in a large font, as a PNG. */
    private fun page(name: String, vararg rows: String, turned: Boolean = false): ScannerInfoEntity {
        // Height grows by 110 px per row: 4 rows give 560 px; the baseline of row r is at 120 +
        // 110r, and cell c starts at x = 60 + 360c, so the third cell starts at 780.
        var img = BufferedImage(1400, 120 + 110 * rows.size, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply {
            color = Color.WHITE; fillRect(0, 0, img.width, img.height); color = Color.BLACK
            font = Font(Font.SANS_SERIF, Font.BOLD, 56)
            setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            rows.forEachIndexed { r, row -> row.split('|').forEachIndexed { c, s -> drawString(s, 60 + 360 * c, 120 + 110 * r) } }
        }
        // Pixel (x, y) moves to (y, width-1-x), turning the page a quarter counterclockwise with
        // width and height swapped.
        if (turned) img = BufferedImage(img.height, img.width, BufferedImage.TYPE_INT_RGB).also { t ->
            for (x in 0 until img.width) for (y in 0 until img.height) t.setRGB(y, img.width - 1 - x, img.getRGB(x, y))
        }
        val f = File(Constant.imagesDir, "$name.png").apply { parentFile!!.mkdirs() }
        ImageIO.write(img, "png", f)
        // Only the turned page is given 90, which the recognition must undo to read its words.
        return ScannerInfoEntity(f.path, f.path, f.name, if (turned) 90 else 0)
    }

    /** The preview as MainActivity opens it ("type", "data"), with "next" tapped. */
    private fun next(type: Int, vararg pages: ScannerInfoEntity): Activity {
        val intent = Intent(app, ScannerPreviewActivity::class.java).putExtra("type", type).putExtra("data", arrayListOf(*pages))
        val preview = Robolectric.buildActivity(ScannerPreviewActivity::class.java, intent).setup().get()
        preview.findViewById<View>(R.id.tvNext).performClick()
        // The loading dialog must be up as soon as next is tapped.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        return preview
    }

    /** Waits for the preview to open [cls] (the loading dialog closed) and builds it with that Intent. */
    private fun <T : Activity> opened(preview: Activity, cls: Class<T>): T {
        // Peeks so the Intent stays queued until it is taken and its class checked below.
        waitFor(cls.simpleName, 180000) { shadowOf(preview).peekNextStartedActivity() != null }
        val intent = shadowOf(preview).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        // By the time the result screen starts, the loading dialog has been closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /**
     * Splits on any whitespace run and drops empty pieces, so line breaks and spacing do not
     * affect the comparison.
     */
    private fun words(s: String) = s.split(Regex("\\s+")).filter { it.isNotEmpty() }

    /** Taps the title, checks [name] is refused if empty, types it and confirms. */
    private fun rename(screen: FragmentActivity, name: String) {
        screen.findViewById<View>(R.id.tvTitle).performClick()
        // Runs the main looper so the dialog fragment is added before it is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val dialog = screen.supportFragmentManager.findFragmentByTag("edit_file_name") as EditFileNameDialog
        val field = dialog.requireView().findViewById<EditText>(R.id.etContent)
        // An empty name is produced through the clear button, which must empty the field, instead
        // of by setting "".
        if (name.isEmpty()) {
            field.setText("something")
            dialog.requireView().findViewById<View>(R.id.ivClear).performClick()
            assertEquals("", field.text.toString())
        } else field.setText(name)
        dialog.requireView().findViewById<View>(R.id.btnConfirm).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun shareDialog(screen: FragmentActivity): ShareDialog {
        waitFor("ShareDialog") { screen.supportFragmentManager.findFragmentByTag("ShareDialog") != null }
        return screen.supportFragmentManager.findFragmentByTag("ShareDialog") as ShareDialog
    }

    @Test
    fun textPagesAreRecognizedInPageOrderWithTheirParagraphs() {
        launch()
        // The two blank rows split page 1 into two paragraphs, which the line checks below rely
        // on.
        val preview = next(1, page("p1", "QUICK BROWN FOXES", "", "", "HELLO SCANNER WORLD"),
            page("p2", "SECOND PAGE TURNED", turned = true))
        val result = opened(preview, ScannerTextResultActivity::class.java)
        val pages = result.intent.getParcelableArrayListExtra<TextResultEntity>("data")!!
        // The turned page comes back second, in page order, with its words upright.
        assertEquals(listOf("SECOND", "PAGE", "TURNED"), words(pages[1].words_result!!.joinToString(" ") { it.words!! }))
        val shown = texts(result.findViewById<RecyclerView>(R.id.rvText).getChildAt(0)).single()
        assertEquals(listOf("QUICK", "BROWN", "FOXES", "HELLO", "SCANNER", "WORLD"), words(shown))
        // One shown line per paragraph the service found.
        assertEquals(pages[0].paragraphs_result.size, shown.lines().size)
        assertTrue(shown.lines().size > 1)
    }

    @Test
    fun copyNeedsVipRenameAndExportWriteTheNamedTextFile() {
        standin("reset") // a device that has not paid, whatever earlier tests did
        launch()
        // Copying depends on VIP status, so the user must be loaded first.
        waitFor("user") { UserUtil.getUserInfoJson(app).isNotEmpty() }
        val result = opened(next(1, page("p", "EXPORT THIS TEXT")), ScannerTextResultActivity::class.java)
        // Without VIP, copying opens the VIP web page instead of filling the clipboard.
        result.findViewById<View>(R.id.tvCopy).performClick()
        val vipPage = shadowOf(result).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, vipPage.component!!.className)
        assertEquals(LocalValue.vipUrl, vipPage.getStringExtra("url"))

        val clip = try {
            becomeVip()
            Thread.sleep(600)
            result.findViewById<View>(R.id.tvCopy).performClick()
            (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        } finally {
            standin("reset") // the stand-in forgets the paid device: later tests meet a user who is not VIP
            // Also drops the user data UserUtil holds, along with the reset on the server.
            UserUtil.setUserData(null)
        }
        assertEquals(listOf("EXPORT", "THIS", "TEXT"), words(clip))
        rename(result, "My Notes")
        assertEquals("My Notes", result.findViewById<TextView>(R.id.tvTitle).text.toString())
        result.findViewById<View>(R.id.tvExport).performClick()
        val share = shareDialog(result)
        val file = File(Constant.txtDir, "My Notes.txt")
        // scannerMode is 1 for text results; the table test expects 0.
        assertEquals(1, share.requireArguments().getInt("scannerMode"))
        assertEquals(file.path, share.requireArguments().getString("filePath"))
        // The exported file holds exactly the text that was copied.
        assertEquals(clip, file.readText())
    }

    @Test
    fun aRefusedAccountMovesToTheNextAndNoneLeftEndsInAToast() {
        launch()
        val ids = JsonUtil.parseList(SpUtil.getString("baidu_account_list"), ScannerIdEntity::class.java).map { it.client_id!! }
        try {
            // With only the first account refused, recognition must still succeed on another.
            standin("accounts?disable=${ids[0]}")
            val preview = next(1, page("p", "NEXT ACCOUNT WORKS"))
            opened(preview, ScannerTextResultActivity::class.java)
            // Refuses every stored account, so the second attempt has none left.
            ids.forEach { standin("accounts?disable=$it") }
            preview.findViewById<View>(R.id.tvNext).performClick()
            waitFor("toast", 60000) { ShadowToast.getTextOfLatestToast() == "识别失败，请稍后重试" }
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
            // No result screen is started after the failure.
            assertTrue(shadowOf(preview).nextStartedActivity == null)
        } finally {
            // Runs even if an assertion fails, so later tests still have working accounts.
            ids.forEach { standin("accounts?enable=$it") }
        }
    }

    @Test
    fun aPageTheServiceCannotReadIsLeftOut() {
        launch()
        // An 8x8 black image is one the service cannot read.
        val tiny = File(Constant.imagesDir, "tiny.png").also { it.parentFile!!.mkdirs(); ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
        val preview = next(1, ScannerInfoEntity(tiny.path, tiny.path, tiny.name), page("p", "ONLY THIS PAGE"))
        val pages = opened(preview, ScannerTextResultActivity::class.java).intent.getParcelableArrayListExtra<TextResultEntity>("data")!!
        // The unreadable page is dropped, not turned into an empty entry, so only the second
        // page's text remains.
        assertEquals(listOf("ONLY THIS PAGE"), pages.map { it.words_result!!.joinToString(" ") { w -> w.words!! } })
    }

    @Test
    fun aTableBecomesASpreadsheetThatIsShownRenamedAndShared() {
        launch()
        // Three rows of three cells: a header and two data rows.
        val preview = next(0, page("t", "NAME|CITY|COLOR", "ALICE|PARIS|GREEN", "BOB|LONDON|BLUE"))
        val grid = opened(preview, ScannerGridResultActivity::class.java)
        val info = grid.intent.getParcelableArrayListExtra<GridResultEntity>("data")!!.single()
        val xls = File(info.file_path!!)
        // The spreadsheet lies in Constant.excelDir, named after file_name plus ".xls".
        assertEquals(File(Constant.excelDir, info.file_name + ".xls"), xls)
        // The file view yields the cells row by row, left to right.
        assertEquals(listOf("NAME", "CITY", "COLOR", "ALICE", "PARIS", "GREEN", "BOB", "LONDON", "BLUE"),
            texts(grid.findViewById<SuperFileView2>(R.id.fileView)))
        grid.findViewById<View>(R.id.btnExport).performClick()
        val share = shareDialog(grid)
        assertEquals(0, share.requireArguments().getInt("scannerMode"))
        assertEquals(xls.path, share.requireArguments().getString("filePath"))
    }

    @Test
    fun renameRefusesAnEmptyNameAndMovesTheFileKeepingItsExtension() {
        launch()
        // The content is irrelevant; only the file's existence and name are checked.
        val xls = File(Constant.excelDir, "old.xls").apply { parentFile!!.mkdirs(); writeText("x") }
        val intent = Intent(app, ScannerGridResultActivity::class.java)
            .putExtra("data", arrayListOf(GridResultEntity(file_path = xls.path, file_name = "old")))
        val grid = Robolectric.buildActivity(ScannerGridResultActivity::class.java, intent).setup().get()
        rename(grid, "")
        assertEquals("文件名不能为空", ShadowToast.getTextOfLatestToast())
        // The refused empty name leaves the file where it was.
        assertTrue(xls.exists())
        // Keeps the next confirm tap 600 ms apart from the previous one.
        Thread.sleep(600)
        val dialog = grid.supportFragmentManager.findFragmentByTag("edit_file_name") as EditFileNameDialog
        // The surrounding spaces are trimmed: " Sales 2024 " becomes Sales 2024.xls.
        dialog.requireView().findViewById<EditText>(R.id.etContent).setText(" Sales 2024 ")
        dialog.requireView().findViewById<View>(R.id.btnConfirm).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The file is moved, not copied: the old name no longer exists.
        assertFalse(xls.exists())
        assertTrue(File(Constant.excelDir, "Sales 2024.xls").exists())
        grid.findViewById<View>(R.id.btnExport).performClick()
        // Sharing uses the renamed path.
        assertEquals(File(Constant.excelDir, "Sales 2024.xls").path, shareDialog(grid).requireArguments().getString("filePath"))
    }
}
