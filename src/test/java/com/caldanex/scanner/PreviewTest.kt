/*
 * Drives ScannerPreviewActivity over pages drawn by pageImage and checks its page counter,
 * rotation, crop round trip through CropActivity and reorder through SortActivity. open builds the
 * Intent the way the camera screen does. turnTo, shown and landscape read what the RecyclerView
 * actually displays, while data reads the adapter's ScannerInfoEntity list, so each check can
 * compare the model with the rendered bitmap. Results from CropActivity and SortActivity go back
 * through receiveResult after delivered has sent the Intents through a Parcel, so the preview only
 * gets copies of the entities.
 */
package com.caldanex.scanner

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.Parcel
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.caldanex.scanner.entity.ScannerInfoEntity
import com.caldanex.scanner.ui.activity.CropActivity
import com.caldanex.scanner.ui.activity.ScannerPreviewActivity
import com.caldanex.scanner.ui.activity.SortActivity
import com.caldanex.scanner.ui.adapter.ScannerPreviewAdapter
import kotlinx.android.synthetic.main.activity_scanner_preview.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration
import kotlin.math.abs

/** The preview's counter, rotate, crop and sort. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PreviewTest : AppTest() {

    /** The preview as MainActivity opens it: pages whose path and cropPath are the same file. */
    private fun open(vararg sizes: Pair<Int, Int>): ScannerPreviewActivity {
        // Files are named page0, page1, … by index, so a later open in the same test overwrites
        // the earlier pages' images.
        val pages = ArrayList(sizes.mapIndexed { i, (w, h) ->
            val path = pageImage(File(app.cacheDir, "page$i.png"), w, h).path
            ScannerInfoEntity(cropPath = path, path = path)
        })
        // Type 2 is the batch mode, so several pages can be shown and sorted.
        val intent = Intent(app, ScannerPreviewActivity::class.java).putExtra("type", 2).putExtra("data", pages)
        return Robolectric.buildActivity(ScannerPreviewActivity::class.java, intent).setup().get()
    }

    /**
     * Advances the main looper's clock by [ms] and runs everything due in that time, such as
     * animation frames and delayed posts.
     */
    private fun idle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun turnTo(preview: ScannerPreviewActivity, page: Int) {
        preview.rvImage.smoothScrollToPosition(page)
        // Each check first runs 50 ms of the main looper, so the smooth scroll animates; the page
        // counts as reached once scrolling has stopped.
        waitFor("page $page") { idle(); preview.rvImage.scrollState == RecyclerView.SCROLL_STATE_IDLE }
    }

    private fun data(preview: ScannerPreviewActivity) = (preview.rvImage.adapter as ScannerPreviewAdapter).data

    /** The width and height of the bitmap the page shows, once it shows one. */
    private fun shown(preview: ScannerPreviewActivity, page: Int): Pair<Int, Int>? {
        // Returns null while the page has no view holder, i.e. before it is laid out.
        val view = preview.rvImage.findViewHolderForAdapterPosition(page)?.itemView as ImageView?
        return (view?.drawable as? BitmapDrawable)?.bitmap?.let { it.width to it.height }
    }

    /**
     * Yields null while no bitmap is shown, so the waits compare with true or false explicitly
     * rather than treating null as portrait.
     */
    private fun landscape(preview: ScannerPreviewActivity, page: Int): Boolean? = shown(preview, page)?.let { it.first > it.second }

    /** An Intent as the started activity gets it from another process: its extras are copies. */
    private fun delivered(intent: Intent): Intent {
        // Writes the Intent to a Parcel and reads it back, so the receiver gets new objects rather
        // than the sender's instances.
        val parcel = Parcel.obtain()
        intent.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        // Without this class loader the ScannerInfoEntity parcelables in the extras could not be
        // read back.
        return Intent.CREATOR.createFromParcel(parcel).apply { setExtrasClassLoader(ScannerInfoEntity::class.java.classLoader) }
    }

    @Test
    fun counterFollowsThePageAndSortShowsForSeveralPages() {
        val preview = open(300 to 400, 400 to 300, 200 to 400)
        // The counter reads "current/total", counted from 1.
        assertEquals("1/3", preview.tvPageNumber.text.toString())
        assertEquals(View.VISIBLE, preview.tvRight.visibility)
        assertEquals("排序", preview.tvRight.text.toString())
        turnTo(preview, 2)
        assertEquals("3/3", preview.tvPageNumber.text.toString())
        turnTo(preview, 1)
        assertEquals("2/3", preview.tvPageNumber.text.toString())

        val single = open(300 to 400)
        assertEquals("1/1", single.tvPageNumber.text.toString())
        // With a single page there is nothing to sort, so the sort control is hidden.
        assertEquals(View.GONE, single.tvRight.visibility)
    }

    @Test
    fun rotateTurnsTheCurrentPage() {
        val preview = open(300 to 400, 300 to 400)
        turnTo(preview, 1)
        // The 300x400 page is portrait before it is turned.
        waitFor("page 2 shown") { landscape(preview, 1) == false }
        preview.tvSpinRight.performClick()
        waitFor("turned right") { landscape(preview, 1) == true }
        // Only the current page changes: turning right gives +90, and page 0 keeps 0.
        assertEquals(listOf(0, 90), data(preview).map { it.degree })
        preview.tvSpinLeft.performClick()
        // Turning left from 90 returns to 0, in both the data and the drawn bitmap.
        waitFor("turned back") { data(preview)[1].degree == 0 && landscape(preview, 1) == false }
        // Keeps this tap 600 ms apart from the previous one.
        Thread.sleep(600)
        preview.tvSpinLeft.performClick()
        waitFor("turned left") { landscape(preview, 1) == true }
        // A left turn from 0 gives -90, not 270.
        assertEquals(listOf(0, -90), data(preview).map { it.degree })
    }

    @Test
    fun cropReplacesTheRightPageWithTheTurnedCrop() {
        val preview = open(300 to 400, 400 to 600, 300 to 400)
        // copy() takes snapshots, so the checks after the crop compare against values from before
        // it.
        val original = data(preview).map { it.copy() }
        turnTo(preview, 1)
        preview.tvSpinRight.performClick()
        waitFor("turned") { data(preview)[1].degree == 90 }
        preview.tvCrop.performClick()
        val request = shadowOf(preview).nextStartedActivityForResult
        assertEquals(CropActivity::class.java.name, request.intent.component!!.className)
        assertEquals(original[1].path, request.intent.getStringExtra("path"))
        // The crop screen receives the uncropped path and the page's current degree.
        assertEquals(90, request.intent.getIntExtra("degree", 0))

        val crop = Robolectric.buildActivity(CropActivity::class.java, delivered(request.intent)).setup().get()
        crop.findViewById<View>(R.id.tvSave).performClick()
        waitFor("crop saved") { crop.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(crop).resultCode)
        // The result Intent is parceled too, as the crop screen's result would be when delivered.
        shadowOf(preview).receiveResult(request.intent, shadowOf(crop).resultCode, delivered(shadowOf(crop).resultIntent))

        val page = data(preview)[1]
        // The saved crop already has the turn applied, so the page's degree goes back to 0 while
        // path stays the original photo.
        assertEquals(0, page.degree)
        assertEquals(original[1].path, page.path)
        val saved = BitmapFactory.decodeFile(page.cropPath) // the 280x420 sheet in the 400x600 photo, turned
        // A 6 px tolerance on each side lets the found edges differ slightly from the drawn sheet.
        assertTrue("${saved.width}x${saved.height}", abs(saved.width - 420) <= 6 && abs(saved.height - 280) <= 6)
        // Data-class equality against the snapshots shows that pages 0 and 2 are untouched.
        assertEquals(listOf(original[0], original[2]), listOf(data(preview)[0], data(preview)[2]))
        waitFor("the cropped page shown") { landscape(preview, 1) == true }
    }

    /**
     * Every event of one gesture shares the same down time; the event time is the current uptime.
     */
    private fun touch(view: View, down: Long, action: Int, x: Float, y: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0))

    /** Opens the sort screen, long-presses the first page and drags it onto the second. */
    private fun sortFirstPageToSecond(preview: ScannerPreviewActivity): Pair<Intent, SortActivity> {
        preview.tvRight.performClick()
        val request = shadowOf(preview).nextStartedActivityForResult
        val sort = Robolectric.buildActivity(SortActivity::class.java, delivered(request.intent)).setup().get()
        val rv = sort.findViewById<RecyclerView>(R.id.rvSort)
        // Gives the sort list time to lay out its children before they are read.
        idle(500)
        val a = rv.getChildAt(0)
        val b = rv.getChildAt(1)
        val x = a.left + a.width / 2f
        val y = a.top + a.height / 2f
        val down = SystemClock.uptimeMillis()
        touch(rv, down, MotionEvent.ACTION_DOWN, x, y)
        // Holding past the long-press timeout, plus 100 ms, is what starts the drag.
        idle(ViewConfiguration.getLongPressTimeout() + 100L)
        for (i in 1..5) {
            // Five steps end 10 px past the second item's left edge: with items 100 px apart the
            // finger moves 22, 44, 66, 88, then 110 px.
            touch(rv, down, MotionEvent.ACTION_MOVE, x + (b.left - a.left + 10) * i / 5f, y)
            idle()
        }
        touch(rv, down, MotionEvent.ACTION_UP, x + b.left - a.left + 10, y)
        idle(500)
        return request.intent to sort
    }

    @Test
    fun sortDragsAPageAndConfirmReturnsTheNewOrder() {
        val preview = open(200 to 400, 300 to 400, 400 to 400)
        val (p0, p1, p2) = data(preview).map { it.path }
        // The turn applies to the current page, page 0, so its degree has to travel with it
        // through the sort.
        preview.tvSpinRight.performClick()
        waitFor("turned") { data(preview)[0].degree == 90 }
        val (request, sort) = sortFirstPageToSecond(preview)
        sort.findViewById<View>(R.id.tvRight).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(sort).resultCode)
        shadowOf(preview).receiveResult(request, Activity.RESULT_OK, delivered(shadowOf(sort).resultIntent))
        // The first two pages have swapped and the third has stayed put.
        assertEquals(listOf(p1, p0, p2), data(preview).map { it.path })
        turnTo(preview, 1)
        // The landscape bitmap at position 1 shows that the 90° turn moved with the page.
        waitFor("the turned page shown in its new place") { landscape(preview, 1) == true }

        Thread.sleep(600)
        val (again, cancelled) = sortFirstPageToSecond(preview)
        cancelled.findViewById<View>(R.id.tvCancel).performClick()
        assertTrue(cancelled.isFinishing)
        // A cancelled sort returns its result code and Intent unchanged, and the order stays as it
        // was.
        shadowOf(preview).receiveResult(again, shadowOf(cancelled).resultCode, shadowOf(cancelled).resultIntent)
        assertEquals(listOf(p1, p0, p2), data(preview).map { it.path })
    }
}
