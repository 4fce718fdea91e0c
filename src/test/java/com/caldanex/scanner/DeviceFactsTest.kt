package com.caldanex.scanner

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import com.caldanex.scanner.ui.activity.WelcomeActivity
import com.caldanex.scanner.ui.dialog.PermissionRequestDialog
import com.caldanex.scanner.util.SpUtil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowLocationManager

/** The device's location fix and OAID. */
@Config(shadows = [DeviceFactsTest.NetworkLocationOn::class])
class DeviceFactsTest : AppTest() {

    /** Robolectric's network location provider starts off; on this device it is on, as on most phones. */
    @Implements(LocationManager::class)
    class NetworkLocationOn : ShadowLocationManager() {
        @Implementation
        override fun isProviderEnabled(provider: String): Boolean {
            // The first query for the network provider switches it on, so every check the app
            // makes sees it enabled; other providers keep Robolectric's own state.
            if (provider == LocationManager.NETWORK_PROVIDER) setProviderEnabled(provider, true)
            return super.isProviderEnabled(provider)
        }
    }

    @Test
    fun locationFixAndOaidReachTheReportAndTheCommonParameters() {
        // the device before the app starts: an ANDROID_ID (the MSA stand-in derives the OAID from it), location allowed
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "3f9a61c2d7e84b05")
        // Granted through UiAutomation before the activity is built, so the app's first permission
        // check already passes; coarse location is added to the base set for the location request.
        for (p in permissions + Manifest.permission.ACCESS_COARSE_LOCATION)
            ShadowInstrumentation.getInstrumentation().uiAutomation.grantRuntimePermission("com.caldanex.scanner", p)
        val controller = Robolectric.buildActivity(WelcomeActivity::class.java).setup()
        // Read right after setup(), with no waiting, so the OAID must be stored synchronously
        // during the activity's start.
        val oaid = SpUtil.getString("oaid")
        assertTrue(oaid.isNotEmpty())

        val fix = Location(LocationManager.NETWORK_PROVIDER).apply { longitude = 121.4737; latitude = 31.2304 }
        // simulateLocation delivers the fix to the registered listeners; idle() then runs the
        // main-looper work that stores it, compared with zero tolerance.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(31.2304, JSONObject(SpUtil.getString("locationData")).getDouble("lat"), 0.0)

        // first run: the dialog's events are logged; "open", then the app goes to the background and reports
        controller.get().supportFragmentManager.fragments.filterIsInstance<PermissionRequestDialog>().single()
            .requireView().findViewById<TextView>(R.id.btn_open).performClick()
        // Pausing and stopping puts the app in the background, which starts the report.
        controller.pause().stop()
        waitFor("report with the fix") {
            // In each batch's rc array, index 3 must hold the OAID and the last two entries the
            // longitude, then the latitude of the fix.
            val batches = JSONObject(standin("reports")).getJSONArray("data")
            (0 until batches.length()).map { batches.getJSONObject(it).getJSONObject("batch").getJSONArray("rc") }
                .any { it.getString(3) == oaid && it.getDouble(it.length() - 2) == 121.4737 && it.getDouble(it.length() - 1) == 31.2304 }
        }
        // Some device-data post must carry the same OAID in its params.
        waitFor("device data with the OAID") {
            val posts = JSONObject(standin("device-data")).getJSONArray("data")
            (0 until posts.length()).any { posts.getJSONObject(it).getJSONObject("params").optString("oaid") == oaid }
        }
    }
}
