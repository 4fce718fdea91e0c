/*
 * Scenarios around WelcomeActivity: a first run consenting through PermissionRequestDialog, and a
 * later run going straight to MainActivity. They also cover the privacy dialog reached by closing,
 * permissions denied for good, and a stored OCR account list kept when the server lists none. Each
 * builds the activity with setup() and drives the dialogs by clicking their views.
 */
package com.caldanex.scanner

import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.caldanex.scanner.config.Constant
import com.caldanex.scanner.config.UserUtil
import com.caldanex.scanner.ui.activity.MainActivity
import com.caldanex.scanner.ui.activity.WelcomeActivity
import com.caldanex.scanner.ui.dialog.PermissionRequestDialog
import com.caldanex.scanner.ui.dialog.UserPrivacyDialog
import com.caldanex.scanner.util.SpUtil
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Launch and consent. */
class LaunchTest : AppTest() {

    private fun welcome() = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()

    /**
     * single() throws unless exactly one PermissionRequestDialog is attached, so each click also
     * checks that the dialog is shown.
     */
    private fun WelcomeActivity.click(id: Int) =
        supportFragmentManager.fragments.filterIsInstance<PermissionRequestDialog>().single()
            .requireView().findViewById<TextView>(id).performClick()

    @Test
    fun firstRunConsentsThroughTheDialogAndOpensMain() {
        val welcome = welcome()
        // Granted before "open", so the permission request is answered as granted.
        grantPermissions()
        welcome.click(R.id.btn_open)
        waitFor("MainActivity") { shadowOf(welcome).nextStartedActivity?.component?.className == MainActivity::class.java.name }
        assertTrue(SpUtil.getBoolean("userPrivacyFlag"))
        // The three app folders exist once consent is given.
        for (dir in listOf(Constant.instance.imagesDir, Constant.instance.pdfDir, Constant.instance.txtDir))
            assertTrue(dir, File(dir).isDirectory)
        // The OCR account list is fetched and stored after consent.
        waitFor("account list") { !SpUtil.getString("baidu_account_list").isNullOrEmpty() }
        // granted at once (no pause): the device still logs in
        waitFor("device login and user") { UserUtil.instance.getUserInfoJson(app).isNotEmpty() }
    }

    @Test
    fun laterRunInitsLogsInClearsTempAndOpensMainWithoutDialog() {
        // Consent is stored before the activity is built, so no dialog appears and MainActivity is
        // already started when setup() returns.
        consent()
        // A leftover file in imagesDir that the later run must delete.
        val leftover = File(Constant.instance.imagesDir, "old.jpg").apply { parentFile!!.mkdirs(); writeText("x") }
        val welcome = welcome()
        assertTrue(welcome.supportFragmentManager.fragments.none { it is PermissionRequestDialog })
        assertEquals(MainActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component!!.className)
        assertTrue(welcome.isFinishing)
        assertFalse(leftover.exists())
        // user info needs the token header and the signed common parameters
        waitFor("device login and user") { UserUtil.instance.getUserInfoJson(app).isNotEmpty() }
        assertTrue(standin("state").contains(UserUtil.instance.getToken()))
    }

    @Test
    fun closeLeadsToThePrivacyDialogWhoseDisagreeExitsAndAgreeAsks() {
        // Disagree runs first: agreeing stores the flag, and a later run with the flag set shows
        // no dialog for click to find.
        for (agree in listOf(false, true)) {
            val welcome = welcome()
            welcome.click(R.id.close_tv)
            // Lets the privacy dialog's fragment be committed before it is looked up.
            shadowOf(Looper.getMainLooper()).idle()
            welcome.supportFragmentManager.fragments.filterIsInstance<UserPrivacyDialog>().single()
                .requireView().findViewById<TextView>(if (agree) R.id.tv_agree else R.id.tv_disagree).performClick()
            assertEquals(agree, SpUtil.getBoolean("userPrivacyFlag"))
            assertEquals(!agree, welcome.isFinishing)
            // Agreeing requests exactly the base permissions; disagreeing requests none, so the
            // last request stays null.
            assertEquals(if (agree) permissions.toList() else null,
                shadowOf(welcome).lastRequestedPermission?.requestedPermissions?.toList())
        }
    }

    @Test
    fun permissionDeniedForGoodOffersSettingsOrExit() {
        val welcome = welcome()
        welcome.click(R.id.btn_open)
        val request = shadowOf(welcome).lastRequestedPermission
        // Every requested permission is denied, with no rationale to show.
        val denied = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
        // The denial is delivered twice. Positive opens the app's details settings and keeps the
        // activity; negative then makes it finish.
        for (button in listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)) {
            // no rationale to show: denied for good
            welcome.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            if (button == DialogInterface.BUTTON_POSITIVE) {
                assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(welcome).nextStartedActivity.action)
                assertFalse(welcome.isFinishing)
            }
        }
        assertTrue(welcome.isFinishing)
    }

    @Test
    fun emptyAccountListKeepsTheStoredOne() {
        // Reading app creates the lazily loaded Application before SpUtil is used.
        app
        SpUtil.putString("baidu_account_list", "[{\"client_id\":\"kept\"}]")
        standin("accounts?listed=0")
        val listed = served("/online/account_config.json")
        // the requests run in turn on the main looper, so setup() ends with every answer handled
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        try {
            welcome()
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            RxJavaPlugins.reset()
            standin("accounts?listed=1")
        }
        // Exactly one fetch was made, and the stored list is left unchanged.
        assertEquals(listed + 1, served("/online/account_config.json"))
        assertEquals("[{\"client_id\":\"kept\"}]", SpUtil.getString("baidu_account_list"))
    }
}
