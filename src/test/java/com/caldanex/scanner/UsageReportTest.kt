/*
 * Tests usage reporting from MainActivity. Before each test, the started-activity count is set
 * back to 0 by reflection, and the DataReportManager singleton is dropped after its heartbeat is
 * disposed. RxJava's computation scheduler is then pointed at clock, so the heartbeat fires only
 * when the test advances it. standin("reports") and standin("device-data") give back what was
 * posted. batches() takes each report's batch, and records() drops the first element of each rd
 * row. The tests check that events go up with the 60-second heartbeat and on going to the
 * background, that device info follows once, and that an empty log sends nothing.
 */
package com.caldanex.scanner

import android.os.Looper
import com.caldanex.scanner.app.ActivityLifecycleCallbacksImpl
import com.caldanex.scanner.datareport.DataReportManager
import com.caldanex.scanner.ui.activity.MainActivity
import io.reactivex.disposables.Disposable
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import android.view.View
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.TimeUnit

/** Usage reporting. The heartbeat's interval runs on a test scheduler that the test moves on. */
class UsageReportTest : AppTest() {
    /**
     * A TestScheduler's time moves only through advanceTimeBy, so the heartbeat interval fires
     * exactly when the test moves it.
     */
    private val clock = TestScheduler()

    /**
     * Opens a private declared field by reflection; with a null receiver, get and set act on
     * statics.
     */
    private fun field(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }

    @Before
    fun freshProcess() {
        // Robolectric keeps the app's statics between tests; a new process has no activity
        // started and no report manager (nor its heartbeat).
        field(ActivityLifecycleCallbacksImpl::class.java, "startedCount").setInt(null, 0)
        val manager = field(DataReportManager::class.java, "instance")
        (manager.get(null)?.let { field(DataReportManager::class.java, "heartbeatDisposable").get(it) } as Disposable?)?.dispose()
        manager.set(null, null)
        // This must happen before any activity starts, so that the manager created later builds
        // its interval on clock.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        standin("reset")
        grantPermissions()
    }

    @After
    fun plainRx() = RxJavaPlugins.reset()

    private fun batches(): List<JSONObject> = JSONObject(standin("reports")).getJSONArray("data")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it).getJSONObject("batch") } }

    private fun devicePosts() = JSONObject(standin("device-data")).getJSONArray("data").length()

    private fun records(batch: JSONObject): List<List<Any>> = batch.getJSONArray("rd")
        .let { rd -> (0 until rd.length()).map { i -> rd.getJSONArray(i).let { r -> (1 until r.length()).map { r.get(it) } } } }

    private val logFile get() = File(app.filesDir, "lqgDataReportLog")

    @Test
    fun screenEventsGoUpWithTheHeartbeatAndWhenTheAppGoesToTheBackground() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().findViewById<View>(R.id.flash_iv).performClick()
        // Sixty seconds on clock yields exactly one batch, as the wait that follows requires.
        clock.advanceTimeBy(60, TimeUnit.SECONDS)
        waitFor("heartbeat batch") { batches().size == 1 }
        val first = batches()[0]
        // Three records, in order: one the test did not click for, the flash click, and the
        // heartbeat record itself.
        assertEquals(listOf(
            listOf("app_main_scanner_text_click", "", "", "app_main_page", ""),
            listOf("app_main_flash_click", "", "", "app_main_page", ""),
            listOf("app_heartbeat", "", "", "", "")), records(first))
        // The rc array has 26 entries, and the batch carries v = 1.
        assertEquals(26, first.getJSONArray("rc").length())
        assertEquals(1, first.getInt("v"))
        // in the foreground the device info waits a minute from the manager's start
        assertEquals(0, devicePosts())

        main.get().findViewById<View>(R.id.grid_line_iv).performClick()
        // Pausing and stopping the activity sends the remaining grid-line event as a second batch,
        // and the device info is posted after that.
        main.pause().stop()
        waitFor("final batch") { batches().size == 2 }
        assertEquals(listOf(listOf("app_main_grid_line_click", "", "", "app_main_page", "")), records(batches()[1]))
        waitFor("device info") { devicePosts() == 1 }
        // Once everything is sent, the report log file is left empty.
        assertEquals("", logFile.readText())
    }

    @Test
    fun anEmptyLogSendsNothingInTheBackground() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        clock.advanceTimeBy(60, TimeUnit.SECONDS)
        waitFor("heartbeat batch") { batches().size == 1 }
        main.pause().stop()
        // the heartbeat is stopped with the app in the background
        clock.advanceTimeBy(120, TimeUnit.SECONDS)
        // For three real seconds the main looper is idled every 50 ms, so anything that would post
        // has time to, before the counts are checked.
        val end = System.currentTimeMillis() + 3000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertEquals(1, batches().size)
        // Going to the background after an empty log also sends no device info.
        assertEquals(0, devicePosts())
    }
}
