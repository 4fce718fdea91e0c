/*
 * Shows a rename dialog with one text field, pre-filled from the "data" argument that newInstance
 * stores. initViews runs from onViewCreated, once the root view exists for findCachedView. It
 * wires the clear, cancel and confirm buttons, and each one reports an event. Confirm passes
 * non-empty text to the callback and then dismisses the dialog.
 */
package com.caldanex.scanner.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.caldanex.scanner.R
import com.caldanex.scanner.datareport.DataReportUtil
import com.caldanex.scanner.util.ToastUtil
import com.caldanex.scanner.util.clickWithDelay

class EditFileNameDialog : BaseDialogFragment() {

    /**
     * Receives the entered name; the dialog only ever passes a non-empty string.
     */
    private var confirmCallback: ((String?) -> Unit)? = null

    fun setItemClickListener(itemClickListener: (String?) -> Unit): EditFileNameDialog {
        this.confirmCallback = itemClickListener
        return this
    }

    private fun initViews() {
        arguments?.run {
            // A null name, which is the newInstance default, leaves the field empty.
            getString("data")?.let {
                (findCachedView(R.id.etContent) as EditText).setText(it)
                // The caret goes after the pre-filled name instead of at the start.
                (findCachedView(R.id.etContent) as EditText).setSelection(it.length)
            }
        }
        (findCachedView(R.id.ivClear) as ImageView).clickWithDelay {
            (findCachedView(R.id.etContent) as EditText).setText("")
            DataReportUtil.reportEvent("app_edit_name_dialog_clear_click","app_edit_name_dialog")
        }

        (findCachedView(R.id.btnCancel) as TextView).clickWithDelay {
            DataReportUtil.reportEvent("app_edit_name_dialog_cancel_click","app_edit_name_dialog")
            dismiss()
        }
        (findCachedView(R.id.btnConfirm) as TextView).clickWithDelay {
            DataReportUtil.reportEvent("app_edit_name_dialog_confirm_click","app_edit_name_dialog")
            val content = (findCachedView(R.id.etContent) as EditText).text.toString()
            // Only the empty string is rejected; a name made of spaces reaches the callback
            // exactly as typed.
            if (content.isNotEmpty()) {
                confirmCallback?.invoke(content)
                dismiss()
            } else {
                // On empty input the dialog stays open and a toast says that the name can't be
                // empty.
                ToastUtil.showToastText("文件名不能为空")
            }
        }
        (findCachedView(R.id.etContent) as EditText).requestFocus()

    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // By onCreateView the dialog has been built, so setAnimationStyle finds it and applies the
        // window animation.
        setAnimationStyle(R.style.AnimationAlertDialog)
        return inflater.inflate(R.layout.dialog_edit_file_name, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        // The show event is reported once each time the view is created.
        DataReportUtil.reportEvent("app_edit_name_dialog_show","app_edit_name_dialog")
    }

    companion object {
        fun newInstance(fileName: String? = null): EditFileNameDialog {
            return EditFileNameDialog().apply {
                arguments = Bundle().apply { putString("data", fileName) }
            }
        }
    }
}
