package com.caldanex.scanner

import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.caldanex.scanner.config.Constant
import com.caldanex.scanner.ui.activity.MainActivity
import com.caldanex.scanner.ui.activity.WelcomeActivity
import com.caldanex.scanner.ui.dialog.PermissionRequestDialog
import com.caldanex.scanner.util.SpUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** J1: launch and consent. */
class LaunchTest : AppTest() {

    @Test
    fun firstRunConsentsThroughTheDialogAndOpensMain() {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        val dialog = welcome.supportFragmentManager.fragments.filterIsInstance<PermissionRequestDialog>().single()
        grantPermissions()
        dialog.requireView().findViewById<TextView>(R.id.btn_open).performClick()
        waitFor("MainActivity") { shadowOf(welcome).nextStartedActivity?.component?.className == MainActivity::class.java.name }
        assertTrue(SpUtil.getBoolean2("userPrivacyFlag"))
        for (dir in listOf(Constant.instance.imagesDir, Constant.instance.pdfDir, Constant.instance.txtDir))
            assertTrue(dir, File(dir).isDirectory)
        waitFor("account list") { !SpUtil.getString2("baidu_account_list").isNullOrEmpty() }
    }
}
