/*
 * Exercises MainActivity's camera screen under Robolectric with native graphics. frame() puts a
 * PNG drawn by pageImage into the ImageCapture.FRAME_PROPERTY system property, and the next shot
 * yields that image. Gallery picks run MatisseActivity against the Gallery provider registered
 * under MediaStore.AUTHORITY. The helpers run in order: startMain, then frame plus shoot or pick,
 * then preview, which takes the started ScannerPreviewActivity Intent whose "type" extra and
 * "data" pages the tests check. Gallery.images is a static list shared across tests, so each test
 * that fills it clears it first.
 */
package com.caldanex.scanner

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import androidx.camera.core.ImageCapture
import com.caldanex.scanner.config.Constant
import com.caldanex.scanner.entity.ScannerInfoEntity
import com.caldanex.scanner.ui.activity.MainActivity
import com.caldanex.scanner.ui.activity.ScannerPreviewActivity
import com.caldanex.scanner.ui.activity.SettingActivity
import com.zhihu.matisse.ui.MatisseActivity
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.util.Random
import javax.imageio.ImageIO

/** A page photo: a white sheet on a dark desk; [noise] makes the file large enough for Luban to compress. */
fun pageImage(file: File, w: Int, h: Int, noise: Boolean = false): File {
    val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.color = Color(40, 40, 40)
    g.fillRect(0, 0, w, h)
    g.color = Color.WHITE
    // The sheet has a 15% margin and covers 70% of each side: for 300x400 it starts at (45, 60)
    // and is 210x280.
    g.fillRect(w * 3 / 20, h * 3 / 20, w * 7 / 10, h * 7 / 10)
    g.dispose()
    // The seeded Random(1) gives the same noise on every run; only even rows are overwritten, so
    // odd rows keep the dark desk and white sheet.
    if (noise) Random(1).let { r -> for (y in 0 until h step 2) for (x in 0 until w) img.setRGB(x, y, r.nextInt()) }
    // Creates the cache subfolder so ImageIO.write has somewhere to put the file.
    file.parentFile.mkdirs()
    ImageIO.write(img, "png", file)
    return file
}

/** The device's gallery as the picker reads it (MediaStore images, newest first). */
class Gallery : ContentProvider() {
    companion object { val images = ArrayList<String>() }
    override fun onCreate() = true
    /**
     * Projection, selection and sort order are ignored: one DATA column is returned with the last
     * added path first, so after adding g1..g3 the picker's first row is g3.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(MediaStore.MediaColumns.DATA)).apply { images.reversed().forEach { addRow(arrayOf(it)) } }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

/** Main screen controls, photo capture and gallery pick. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreenTest : AppTest() {

    private fun startMain(): MainActivity {
        grantPermissions()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { waitFor("camera") { true } }
    }

    private fun shoot(main: MainActivity) {
        Thread.sleep(600) // the shutter takes one tap per 500 ms
        main.camera_capture_button.performClick()
        waitFor("the shot") { true }
    }

    private fun pick(main: MainActivity) {
        Thread.sleep(600)
        main.picture_select_iv.performClick()
        // If the tap started no activity for a result, pick returns without feeding anything back.
        val request = shadowOf(main).nextStartedActivityForResult ?: return
        // The picker is only created, not resumed; the result it has set by then is handed to
        // MainActivity as if it had finished.
        val picker = Robolectric.buildActivity(MatisseActivity::class.java, request.intent).create().get()
        shadowOf(main).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    }

    private fun preview(main: MainActivity): Intent {
        // Only peeks until a ScannerPreviewActivity is at the head of the started queue; the next
        // line then removes it.
        waitFor("the preview") { shadowOf(main).peekNextStartedActivity()?.component?.className == ScannerPreviewActivity::class.java.name }
        return shadowOf(main).nextStartedActivity
    }

    /**
     * The `!!` makes a missing "data" extra fail the test instead of returning null.
     */
    private fun pages(intent: Intent) = intent.getParcelableArrayListExtra<ScannerInfoEntity>("data")!!

    /**
     * Each call replaces the frame the next shot will produce, so a test can vary the size between
     * shots.
     */
    private fun frame(name: String, w: Int = 300, h: Int = 400, noise: Boolean = false) =
        System.setProperty(ImageCapture.FRAME_PROPERTY, pageImage(File(app.cacheDir, name), w, h, noise).path)

    @Test
    fun controlsSetModeIconsSettingsAndBack() {
        val main = startMain()
        val tabs = main.tab_layout
        // The tab labels are checked verbatim, in order.
        assertEquals(listOf("表格识别", "文字识别", "图片转PDF"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // Position 1 is selected at start, and a shot there opens the preview with type 1;
        // position 2 is the batch mode that opens it with type 2.
        assertEquals(1, tabs.selectedTabPosition)
        frame("pdf.png")
        tabs.getTabAt(2)!!.select()
        // Outside the batch mode, and in it before any shot, the confirm button stays hidden; it
        // shows once the batch holds a page.
        assertEquals(View.GONE, main.camera_confirm_tv.visibility)
        shoot(main)
        assertEquals(View.VISIBLE, main.camera_confirm_tv.visibility)
        assertEquals("1", main.picture_number_tv.text.toString())
        tabs.getTabAt(0)!!.select()
        assertEquals(View.GONE, main.camera_confirm_tv.visibility)

        // createdFromResId tells which mipmap the icon was last set from, so each click is checked
        // by its swapped resource.
        assertEquals(R.mipmap.camera_flash_close, shadowOf(main.flash_iv.drawable).createdFromResId)
        main.flash_iv.performClick()
        assertEquals(R.mipmap.camera_flash_open, shadowOf(main.flash_iv.drawable).createdFromResId)
        assertEquals(R.mipmap.camera_grid_line_open, shadowOf(main.grid_line_iv.drawable).createdFromResId)
        assertEquals(View.VISIBLE, main.grid_line_view.visibility)
        main.grid_line_iv.performClick()
        assertEquals(View.GONE, main.grid_line_view.visibility)
        assertEquals(R.mipmap.camera_grid_line_close, shadowOf(main.grid_line_iv.drawable).createdFromResId)

        main.ivSetting.performClick()
        assertEquals(SettingActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // The first back press only shows a toast and keeps the activity; the second one finishes
        // it.
        main.onBackPressed()
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun shotInTextModeOpensThePreviewWithTheCompressedPage() {
        val main = startMain()
        // The noisy 900x1200 frame is large enough to be compressed, yet the size check below
        // expects the saved .jpg to keep 900x1200.
        frame("text.png", 900, 1200, noise = true)
        shoot(main)
        val text = preview(main)
        assertEquals(1, text.getIntExtra("type", -1))
        val page = pages(text).single()
        // A fresh shot has no separate crop yet, so cropPath equals path.
        assertEquals(page.path, page.cropPath)
        assertTrue(page.path!!, page.path!!.startsWith(Constant.instance.imagesDir) && page.path!!.endsWith(".jpg"))
        val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeFile(page.path, it) }
        assertEquals(900 to 1200, size.outWidth to size.outHeight)
    }

    @Test
    fun shotsInPdfModeJoinTheBatchAndConfirmOpensAllPages() {
        val main = startMain()
        main.tab_layout.getTabAt(2)!!.select()
        frame("a.png", 300, 400)
        shoot(main)
        frame("b.png", 400, 300)
        shoot(main)
        assertEquals("2", main.picture_number_tv.text.toString())
        main.camera_confirm_tv.performClick()
        val pdf = preview(main)
        assertEquals(2, pdf.getIntExtra("type", -1))
        // Widths 300 and 400 tell the two shots apart and show the pages stay in shooting order.
        assertEquals(listOf(300, 400), pages(pdf).map { BitmapFactory.decodeFile(it.cropPath).width })
        // The counter is hidden again once confirm has handed the batch to the preview.
        assertEquals(View.GONE, main.picture_number_tv.visibility)
    }

    @Test
    fun pickInTextModeOpensThePreviewWithOneImage() {
        Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        Gallery.images.clear()
        for (i in 1..3) Gallery.images.add(pageImage(File(app.cacheDir, "g$i.png"), 200 + i, 300).path)
        val main = startMain()
        pick(main)
        val text = preview(main)
        assertEquals(1, text.getIntExtra("type", -1))
        assertEquals(203, BitmapFactory.decodeFile(pages(text).single().cropPath).width)
    }

    @Test
    fun pdfBatchTakesPicksUpToThirtyAndRefusesMore() {
        Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        Gallery.images.clear()
        // The 40 gallery images are 101..140 px wide, so each picked page can be identified by its
        // width.
        for (i in 1..40) Gallery.images.add(pageImage(File(app.cacheDir, "g$i.png"), 100 + i, 150).path)
        val main = startMain()
        main.tab_layout.getTabAt(2)!!.select()
        frame("shot.png", 90, 150)
        shoot(main)
        shoot(main)
        // Two shots plus one pick reach the limit of 30, so the pick added 28 images.
        pick(main)
        assertEquals("30", main.picture_number_tv.text.toString())
        shoot(main)
        assertEquals("已达上限", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        pick(main)
        assertEquals("已达上限", ShadowToast.getTextOfLatestToast())
        assertEquals("30", main.picture_number_tv.text.toString())
        main.camera_confirm_tv.performClick()
        val pdf = preview(main)
        assertEquals(2, pdf.getIntExtra("type", -1))
        val widths = pages(pdf).map { BitmapFactory.decodeFile(it.cropPath).width }
        // Two 90 px shots come first, then the 28 newest gallery images g40 down to g13, whose
        // widths run 140 down to 113.
        assertEquals(listOf(90, 90) + (140 downTo 113), widths)
    }
}
