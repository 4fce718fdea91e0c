package com.caldanex.scanner.ui.dialog

import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.caldanex.scanner.R
import com.caldanex.scanner.config.LocalValue
import com.caldanex.scanner.ui.activity.WebViewActivity
import com.caldanex.scanner.util.clickWithDelay

/**
 * Second consent prompt, shown when the permission dialog is closed: agree asks for the
 * permissions again, disagree leaves the app. It cannot be cancelled; the 《用户协议》 and
 * 《隐私政策》 in its text open their pages.
 */
class UserPrivacyDialog : BaseDialogFragment() {

    private var agreeListener: View.OnClickListener? = null
    private var disagreeListener: View.OnClickListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setAnimationStyle(R.style.AnimationAlertDialog)
        return inflater.inflate(R.layout.dialog_user_privacy, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isCancelable = false
        val content = findCachedView(R.id.tv_content) as TextView
        val text = SpannableString(content.text)
        for ((name, url) in listOf("《用户协议》" to LocalValue.userAgreementUrl, "《隐私政策》" to LocalValue.privacyPolicyUrl)) {
            val start = text.indexOf(name)
            if (start < 0) continue
            text.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) = WebViewActivity.openUrl(context, url)
            }, start, start + name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        content.text = text
        content.movementMethod = LinkMovementMethod.getInstance()
        (findCachedView(R.id.tv_agree) as TextView).clickWithDelay {
            agreeListener?.onClick(it)
            dismiss()
        }
        (findCachedView(R.id.tv_disagree) as TextView).clickWithDelay {
            disagreeListener?.onClick(it)
            dismiss()
        }
    }

    override fun onStart() {
        super.onStart()
        setWidthRatio(0.85f)
        dialog?.setCanceledOnTouchOutside(false)
    }

    class Builder {
        private var agreeListener: View.OnClickListener? = null
        private var disagreeListener: View.OnClickListener? = null

        fun setAgreeListener(listener: View.OnClickListener?): Builder {
            agreeListener = listener
            return this
        }

        fun setDisagreeListener(listener: View.OnClickListener?): Builder {
            disagreeListener = listener
            return this
        }

        fun build(): UserPrivacyDialog = UserPrivacyDialog().also {
            it.agreeListener = agreeListener
            it.disagreeListener = disagreeListener
        }
    }
}
