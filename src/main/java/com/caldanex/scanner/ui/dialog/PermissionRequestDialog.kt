/*
 * Shows a permission notice that can't be cancelled, sized to 85% of the screen width. Its first
 * text view gets two coloured ranges that can be tapped, located by searching the layout text for
 * bracketed markers; they open the user agreement and privacy policy URLs in WebViewActivity. Its
 * second text view gets bold, coloured ranges. The open and close buttons call their optional
 * listener and then dismiss. Builder collects the listeners and a permission list, puts the list
 * into the arguments, and sets the listeners directly on the new dialog's fields.
 */
package com.caldanex.scanner.ui.dialog

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.caldanex.scanner.R
import com.caldanex.scanner.config.LocalValue
import com.caldanex.scanner.ui.activity.WebViewActivity
import com.caldanex.scanner.util.clickWithDelay

class PermissionRequestDialog : BaseDialogFragment() {

    private var openListener: View.OnClickListener? = null
    private var closeListener: View.OnClickListener? = null


    private fun initViews() {
        // Together with setCanceledOnTouchOutside(false) in onStart, this stops back presses and
        // taps outside from closing the dialog, so the two buttons close it.
        isCancelable = false
        (findCachedView(R.id.btn_open) as TextView).clickWithDelay {
            // The listener, if one is set, runs before dismiss and receives the tapped view.
            openListener?.onClick(it)
            dismiss()
        }
        (findCachedView(R.id.close_tv) as TextView).clickWithDelay {
            closeListener?.onClick(it)
            dismiss()
        }
        var contentTv = findCachedView(R.id.tv_content) as TextView
        var data = contentTv.text.toString()
        var spannableString = SpannableString(data)
        // span 1
        var span1 = object : ClickableSpan() {
            // Taps reach this ClickableSpan because tv_content is given LinkMovementMethod after
            // the spans are set.
            override fun onClick(widget: View) {
                WebViewActivity.openUrl(this@PermissionRequestDialog.context, LocalValue.userAgreementUrl)
            }

            // Overriding without calling super drops the link underline and the link colour, so
            // the colour comes from the ForegroundColorSpan set on the same range.
            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }
        }
        // The range starts at the first "《用" and ends two characters after the first "议》", just
        // past the closing bracket; for example, markers at 4 and 8 give the range 4 until 10.
        // Both markers must be in the layout text, because indexOf returns -1 otherwise and
        // setSpan rejects the range.
        spannableString.setSpan(
                span1,
                //计算起始
                data.indexOf("《用"),
                //计算结束位置
                +data.indexOf("议》") + 2,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        spannableString.setSpan(
                ForegroundColorSpan(
                        ContextCompat.getColor(
                                requireContext(),
                                R.color.permission_privacy_color
                        )
                ),
                //计算起始
                data.indexOf("《用"),
                //计算结束位置
                +data.indexOf("议》") + 2,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )

        // span 2
        var span2 = object : ClickableSpan() {
            override fun onClick(widget: View) {
                WebViewActivity.openUrl(this@PermissionRequestDialog.context, LocalValue.privacyPolicyUrl)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }
        }
        // Uses the same range rule as the first link, with the "《隐" and "策》" markers.
        spannableString.setSpan(
                span2,
                //计算起始
                data.indexOf("《隐"),
                //计算结束位置
                +data.indexOf("策》") + 2,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        spannableString.setSpan(
                ForegroundColorSpan(
                        ContextCompat.getColor(
                                requireContext(),
                                R.color.permission_privacy_color
                        )
                ),
                //计算起始
                data.indexOf("《隐"),
                //计算结束位置
                +data.indexOf("策》") + 2,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )

        (findCachedView(R.id.tv_content) as TextView).text = spannableString
        //响应点击事件
        (findCachedView(R.id.tv_content) as TextView).movementMethod = LinkMovementMethod.getInstance()

        // Each style range in tv_content2 applies only to the first match.
        val tv2 = findCachedView(R.id.tv_content2) as TextView
        var data2 = tv2.text.toString()
        var spannableString2 = SpannableString(data2)
        // This range runs from the first "设" to two characters after the first "息"; for example,
        // positions 2 and 9 give the range 2 until 11.
        spannableString2.setSpan(
                StyleSpan(Typeface.BOLD),
                data2.indexOf("设"),
                data2.indexOf("息") + 2,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        spannableString2.setSpan(
                ForegroundColorSpan(Color.parseColor("#001500")),
                data2.indexOf("设"),
                data2.indexOf("息") + 2,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE)

        // "存储" and "相机" are each covered exactly, because the range ends two characters after the
        // start of the match.
        spannableString2.setSpan(
                StyleSpan(Typeface.BOLD),
                data2.indexOf("存储"),
                data2.indexOf("存储") + 2,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        spannableString2.setSpan(
                ForegroundColorSpan(Color.parseColor("#001500")),
                data2.indexOf("存储"),
                data2.indexOf("存储") + 2,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE)

        spannableString2.setSpan(
                StyleSpan(Typeface.BOLD),
                data2.indexOf("相机"),
                data2.indexOf("相机") + 2,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        spannableString2.setSpan(
                ForegroundColorSpan(Color.parseColor("#001500")),
                data2.indexOf("相机"),
                data2.indexOf("相机") + 2,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        (findCachedView(R.id.tv_content2) as TextView).text = spannableString2
    }


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        setAnimationStyle(R.style.AnimationAlertDialog)
        return inflater.inflate(R.layout.dialog_permission_request, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Runs in onStart, after the dialog's window exists, because setWidthRatio needs a
        // non-null dialog; the height wraps the content.
        setWidthRatio(0.85f)
        dialog?.setCanceledOnTouchOutside(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    class Builder {
        private var permissionList: ArrayList<String>? = null
        private var openListener: View.OnClickListener? = null
        private var closeListener: View.OnClickListener? = null

        fun build(): PermissionRequestDialog {
            // Inside apply, openListener and closeListener refer to the new dialog's private
            // fields, which are filled from the Builder's values.
            return PermissionRequestDialog().apply {
                val bundle = Bundle()
                // Stores null when setPermissionList was never called.
                bundle.putStringArrayList("permissionList", permissionList)
                arguments = bundle
                openListener = this@Builder.openListener
                closeListener = this@Builder.closeListener
            }
        }

        fun setOpenListener(openListener: View.OnClickListener?): Builder {
            this.openListener = openListener
            return this
        }

        fun setCloseListener(closeListener: View.OnClickListener?): Builder {
            this.closeListener = closeListener
            return this
        }

        fun setPermissionList(permissionList: ArrayList<String>): Builder {
            this.permissionList = permissionList
            return this
        }
    }

}
