/*
 * Keeps at most one loading dialog for the whole app in a static field. Every show call first
 * cancels any existing dialog, then builds a translucent, undimmed dialog with a spinning image
 * and a message. The dismiss method clears the field, so later checks see no dialog. showLoading
 * and showLoadingWithMessage both lead into showLoadingDialog with back-finish off, and
 * showLoadingIfHidden shows one only when none is visible.
 */
package com.caldanex.scanner.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldanex.scanner.R;

public class DialogUtils {

    /**
     * The one shared dialog; null means none is held. It keeps the Context it was built with until
     * it is dismissed.
     */
    private static Dialog loadingDialog;

    public static void dismissLoadingDialog() {
        if (loadingDialog != null) {

            // Clearing the cancel listener first keeps cancel() from running any listener set
            // earlier. The field is then nulled so showLoadingIfHidden and later dismiss calls
            // treat the dialog as gone.
            loadingDialog.setOnCancelListener(null);
            loadingDialog.cancel();
            loadingDialog = null;
        }
    }


    /**
     * 显示 异步逻辑处理框
     *
     * @param context 上下文
     */
    public static void showLoading(Context context) {
        showLoadingWithMessage(context, "加载中...");
    }


    public static void showLoadingWithMessage(Context context, String message) {
        showLoadingDialog(context, message, false);
    }

    /**
     * 展示加载框
     * @param context 上下文
     * @param message 加载框显示文字
     * @param isBackFinish 点击后退是否finish当前页面
     */
    public static void showLoadingDialog(Context context, String message, boolean isBackFinish) {

        // An earlier dialog is cancelled rather than reused, so two loading dialogs never stack.
        dismissLoadingDialog();

        loadingDialog = new Dialog(context, R.style.TranslucentNoTitle);

        if(context instanceof Activity) {
            // Only an Activity context gets an owner, which the back-key handler needs in order to
            // finish it. With any other context the owner stays null and back only dismisses.
            loadingDialog.setOwnerActivity((Activity) context);
        }

        View loadingView = LayoutInflater.from(context)
                .inflate(R.layout.dialog_loading, null);
        ImageView ivLoading = loadingView.findViewById(R.id.ivLoading);
        TextView tvContent = loadingView.findViewById(R.id.tvContent);

        Animation animation = AnimationUtils.loadAnimation(context, R.anim.anim_loading);
        ivLoading.startAnimation(animation);
        tvContent.setText(message);

        loadingDialog.setContentView(loadingView);
        // Not cancelable, so back presses and outside taps do not close it by themselves; back is
        // handled by the key listener below instead.
        loadingDialog.setCancelable(false);
        loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Acting only on ACTION_DOWN keeps the matching key-up from running the handler a
                // second time.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (isBackFinish) {
                        Activity activity = loadingDialog.getOwnerActivity();
                        if (activity != null && !activity.isFinishing()) {
                            activity.finish();
                        }
                    }
                    dismissLoadingDialog();
                }
                return false;
            }
        });
        Window window = loadingDialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // A dim amount of zero leaves the screen behind the dialog undimmed.
        layoutParams.dimAmount = 0.0f;
        window.setAttributes(layoutParams);

        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }

    }

    /**
     * 仅在加载框未显示时显示，避免重复弹出
     */
    public static void showLoadingIfHidden(Context context, String msg) {
        // Checks both null and visibility, so a dialog that is no longer showing still lets a new
        // one be shown.
        if (loadingDialog == null || !loadingDialog.isShowing()) {
            DialogUtils.showLoadingWithMessage(context, msg);
        }
    }

}
