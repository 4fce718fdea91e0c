/*
 * Drives the update check on MainActivity through configs set with standin and inspects the dialog
 * it shows. startForcedDownload grants every permission in permissions except external storage,
 * mounts storage and sets a newer, forced version. It then checks the dialog, taps update, answers
 * the storage request by hand and checks that the progress view is showing. The @After step resets
 * RxJava and sets the config back to the app's own version, so later tests start with no update.
 * The tests cover a downloaded file that is refused, a download host that cannot be reached, and
 * configs that must show nothing.
 */
package com.caldanex.scanner

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.caldanex.scanner.config.Constant
import com.caldanex.scanner.ui.activity.MainActivity
import com.caldanex.scanner.util.Util
import com.caldanex.scanner.view.CircleProgressView
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The update check on the main screen. */
class UpdateCheckTest : AppTest() {

    @After
    fun noUpdate() {
        RxJavaPlugins.reset()
        // The config names the app's own version code, force=0, minimum OS 19 and an empty url, so
        // the next test does not find a newer version waiting.
        standin("update?versionCode=${Util.getVersionCode(app)}&force=0&minUpdateOsVersion=19&url=")
    }

    /** A forced update to the next version: the dialog, its update button, the storage answer; the download is under way. */
    private fun startForcedDownload(): Triple<MainActivity, android.app.Dialog, View> {
        // Storage is held back so that tapping update has to ask for it.
        shadowOf(app).grantPermissions(*permissions.filter { it != Manifest.permission.WRITE_EXTERNAL_STORAGE }.toTypedArray())
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Version code plus one with force=1; for example, an app at 5 is offered 5+1=6 as a
        // forced update.
        standin("update?versionCode=${Util.getVersionCode(app) + 1}&force=1")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("update dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        val view = dialog.window!!.decorView
        assertEquals("1. 修复已知问题\n2. 提升识别速度", view.findViewById<TextView>(R.id.version_desc_tv).text.toString())
        // A forced update hides the close button, so the dialog cannot be dismissed from the test.
        assertEquals(View.GONE, view.findViewById<View>(R.id.dialog_close_tv).visibility)

        view.findViewById<View>(R.id.start_update_btn).performClick()
        // storage is asked for first; the download starts once the answer comes back
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        // Robolectric records the permission request as a started activity; taking it off here
        // leaves the queue empty for the first test's assertNull on started activities.
        shadowOf(main).nextStartedActivity // the permission request itself
        // Granting first makes later permission checks agree with the granted result that is
        // passed in by hand on the next line.
        grantPermissions()
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.update_progress_rl).visibility)
        return Triple(main, dialog, view)
    }

    @Test
    fun aForcedNewerVersionDownloadsAndRefusesAFileNotSignedLikeTheApp() {
        val code = Util.getVersionCode(app)
        val (main, dialog, view) = startForcedDownload()
        // The download gets up to 60000 ms; this toast text is the same one the unreachable-host
        // test waits for.
        waitFor("refusal toast", 60000) { ShadowToast.getTextOfLatestToast() == "\u4e0b\u8f7d\u5b89\u88c5\u5305\u5931\u8d25" }
        // Progress at 100 shows the whole file came down before it was refused.
        assertEquals(100, view.findViewById<CircleProgressView>(R.id.circleProgressbar).progress)
        // No apk under this name may remain in Constant.apkDir after the refusal.
        assertFalse(File(Constant.apkDir, app.getString(R.string.app_name) + "_1.$code.apk").exists())
        // No activity was started, so no install was launched.
        assertNull(shadowOf(main).nextStartedActivity)
        // a forced update keeps its dialog up
        assertTrue(dialog.isShowing)
    }

    @Test
    fun aDownloadThatCannotConnectOffersTheUpdateAgain() {
        // The url is set first; startForcedDownload then sets the version and force. The .invalid
        // top-level domain never resolves, so the connection fails.
        standin("update?url=https://no-such-host.invalid/update.apk")
        val (_, dialog, view) = startForcedDownload()
        waitFor("failure toast", 60000) { ShadowToast.getTextOfLatestToast() == "\u4e0b\u8f7d\u5b89\u88c5\u5305\u5931\u8d25" }
        // After the failure the description section comes back, offering the update again, while
        // the progress section hides.
        waitFor("description again") { view.findViewById<View>(R.id.update_desc_ll).visibility == View.VISIBLE }
        assertEquals(View.GONE, view.findViewById<View>(R.id.update_progress_rl).visibility)
        assertTrue(dialog.isShowing)
    }

    @Test
    fun theSameVersionOrAnUnmetOsShowsNothing() {
        grantPermissions()
        // the config request runs on the main thread, so it is done when the looper is idle
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        // Two cases: the same version code; and a newer code whose minimum OS is one above the
        // device's SDK_INT.
        for (config in listOf("versionCode=${Util.getVersionCode(app)}",
                "versionCode=${Util.getVersionCode(app) + 1}&minUpdateOsVersion=${Build.VERSION.SDK_INT + 1}")) {
            standin("update?$config")
            // The fetch count before the start, so the later assertion expects exactly one fetch
            // per MainActivity start.
            val asked = served("/online/update_config.json")
            val main = Robolectric.buildActivity(MainActivity::class.java).setup()
            // Idling more than once lets tasks posted by earlier tasks run as well.
            repeat(3) { shadowOf(Looper.getMainLooper()).idle() }
            assertEquals(config, asked + 1, served("/online/update_config.json"))
            // config is passed as the assertion message, so a failure shows which case broke.
            assertNull(config, ShadowDialog.getLatestDialog())
            assertNull(config, ShadowToast.getTextOfLatestToast())
            // The activity is destroyed before the next case starts a fresh MainActivity.
            main.pause().stop().destroy()
        }
    }
}
