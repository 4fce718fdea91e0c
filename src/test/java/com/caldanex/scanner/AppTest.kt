package com.caldanex.scanner

import android.Manifest
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.caldanex.scanner.app.ActivityLifecycleCallbacksImpl
import com.caldanex.scanner.http.HttpManager
import com.caldanex.scanner.util.SpUtil
import org.robolectric.RuntimeEnvironment
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowProcess
import java.net.URL

/**
 * Base of the tests: the app starts as Android starts it (App from the manifest, created when the
 * first activity is built), in a process named after the package, as on a device, so App.onCreate
 * takes its main-process branch. The stand-ins of stubs/ answer on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
abstract class AppTest {
    companion object {
        private val appProcess: Process by lazy {
            ProcessBuilder("bash", "-c", "exec -a com.caldanex.scanner cat").start()
        }
        val permissions = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA
        )

        /** A control call on the stand-ins (http://127.0.0.1/__standin/...). */
        fun standin(path: String): String = URL("http://127.0.0.1/__standin/$path").readText()
    }

    @Before
    fun appProcess() {
        ShadowProcess.setPid(appProcess.pid().toInt())
        // Robolectric keeps the app's classes (and their statics) from test to test; a new process
        // would not have an earlier App's preferences, HTTP client or started-activity count
        SpUtil::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(null, null)
        HttpManager.clearInstance()
        ActivityLifecycleCallbacksImpl::class.java.getDeclaredField("startedCount").apply { isAccessible = true }.setInt(null, 0)
    }

    val app: Application get() = RuntimeEnvironment.getApplication()

    fun grantPermissions() = shadowOf(app).grantPermissions(*permissions)

    /** A later run: consent stored and the permissions granted (App created first). */
    fun consent() {
        grantPermissions()
        SpUtil.putBoolean("userPrivacyFlag", true)
    }

    /** Runs the main looper until [done] holds; network and IO threads run for real meanwhile. */
    fun waitFor(what: String, timeoutMs: Long = 30000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** The texts a view tree shows, in order. */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }.filter { it.isNotBlank() }
}
