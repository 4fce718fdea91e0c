package com.caldanex.scanner

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import com.caldanex.scanner.app.ActivityLifecycleCallbacksImpl
import com.caldanex.scanner.config.UserUtil
import com.caldanex.scanner.entity.UserEntity
import com.caldanex.scanner.util.JsonUtil
import com.caldanex.scanner.util.PayListenerUtils
import com.caldanex.scanner.http.HttpManager
import com.caldanex.scanner.util.SpUtil
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowProcess
import org.robolectric.util.ReflectionHelpers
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
        // would not have an earlier App's preferences, HTTP client, pay listeners or started-activity count
        SpUtil::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(null, null)
        HttpManager.clearInstance()
        ReflectionHelpers.setStaticField(PayListenerUtils::class.java, "instance", null)
        ActivityLifecycleCallbacksImpl::class.java.getDeclaredField("startedCount").apply { isAccessible = true }.setInt(null, 0)
        // FileProvider caches its roots per authority in a static; each test has other app folders
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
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

    /** How many requests the stand-ins answered on [path]. */
    fun served(path: String): Int = JSONObject(standin("served")).getJSONObject("data").optInt(path)

    /**
     * Makes the device's user VIP by test code alone (the stand-ins never answer paid): the app's
     * own login and user refresh run, then the stored user is marked VIP.
     */
    fun becomeVip() {
        UserUtil.loginOrRefresh()
        waitFor("device login") { UserUtil.getUserInfoJson(app).isNotEmpty() }
        UserUtil.setUserData(JsonUtil.fromJson(UserUtil.getUserInfoJson(app), UserEntity::class.java).apply {
            is_vip = true
            vip_expired_at = "2099-12-31 23:59:59"
        })
    }

    /** The next intent [activity] started: a send of a content URI of the app's FileProvider; with the bytes read through it. */
    fun shared(activity: Activity): Pair<Intent, ByteArray> {
        var sent: Intent? = null
        waitFor("share intent") { shadowOf(activity).nextStartedActivity?.also { sent = it } != null }
        assertEquals(Intent.ACTION_SEND, sent!!.action)
        val uri = sent!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.caldanex.scanner.fileprovider", uri.authority)
        Robolectric.buildContentProvider(FileProvider::class.java)
            .create(app.packageManager.resolveContentProvider(uri.authority!!, PackageManager.GET_META_DATA))
        return sent!! to app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    }

    /** The texts a view tree shows, in order. */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }.filter { it.isNotBlank() }
}
