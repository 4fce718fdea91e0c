/*
 * Settings screen with a back button, a label showing the app's version name, and three rows that
 * each open a web page in WebViewActivity: the VIP page, the privacy policy and the user
 * agreement. All wiring happens once, when the base class calls initViews.
 */
package com.caldanex.scanner.ui.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.caldanex.scanner.R
import com.caldanex.scanner.app.BaseActivity
import com.caldanex.scanner.config.LocalValue
import com.caldanex.scanner.util.Util
import com.caldanex.scanner.util.setOnClick

class SettingActivity : BaseActivity() {

    @SuppressLint("SetTextI18n")
    private fun initViews() {
        setOnClick(findViewById<ImageView>(R.id.ivBack)) {
            finish()
        }
        setOnClick(findViewById<ConstraintLayout>(R.id.clVip)) {
            WebViewActivity.openUrl(this, LocalValue.vipUrl)
        }
        setOnClick(findViewById<ConstraintLayout>(R.id.clPrivacy)) {
            WebViewActivity.openUrl(this, LocalValue.privacyPolicyUrl)
        }
        setOnClick(findViewById<ConstraintLayout>(R.id.clProtocol)) {
            WebViewActivity.openUrl(this, LocalValue.userAgreementUrl)
        }
        findViewById<TextView>(R.id.tvVersion).text = "版本 ${Util.getVersionName(this)}"
    }

    override fun getLayoutId(savedInstanceState: Bundle?): Int {
        return R.layout.activity_setting
    }

    /**
     * Delegates to the private no-argument initViews, which sets up every click handler and the
     * version text.
     */
    override fun initViews(savedInstanceState: Bundle?) {
        initViews()
    }
}
