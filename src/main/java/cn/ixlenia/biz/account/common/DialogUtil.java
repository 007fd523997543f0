/*
 * Builds progress dialogs that the user can't cancel, shows and dismisses them without throwing,
 * and drives the soft keyboard for account input fields. Several public names are aliases for the
 * same few methods. The focus methods store the field in a shared weak reference, and the
 * no-argument keyboard methods act on that field, so they do nothing until some field has been
 * focused.
 */
package cn.ixlenia.biz.account.common;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.lang.ref.WeakReference;

/**
 * 帐号界面共用的进度框与软键盘工具。无参的键盘方法作用于最近一次 handleKeyboard/requestFocus/
 * refreshKeyboard 的输入框。
 */
public class DialogUtil {

    /**
     * Weak, so remembering the last field doesn't keep its view reachable; it starts empty, which
     * makes the no-argument keyboard methods no-ops.
     */
    private static WeakReference<EditText> lastInput = new WeakReference<EditText>(null);

    public static Dialog createProgressDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        // Neither the back key nor a touch outside closes the dialog; only dismissDialog or one of
        // its aliases does.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public static Dialog createLoadingDialog(Context context, String message) {
        return createProgressDialog(context, message);
    }

    public static Dialog showProgressDialog(Context context, String message) {
        return createProgressDialog(context, message);
    }

    public static Dialog show(Context context, String message) {
        return createProgressDialog(context, message);
    }

    public static void showDialog(Dialog dialog) {
        // The isShowing check makes repeated calls harmless, and a RuntimeException thrown when
        // the window is already gone is swallowed.
        if (dialog != null && !dialog.isShowing()) {
            try {
                dialog.show();
            } catch (RuntimeException e) {
                // 窗口已销毁时无法显示
            }
        }
    }

    public static void show(Dialog dialog) {
        showDialog(dialog);
    }

    public static void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (RuntimeException e) {
                // 窗口已销毁时无法关闭
            }
        }
    }

    public static void hideDialog(Dialog dialog) {
        dismissDialog(dialog);
    }

    public static void hide(Dialog dialog) {
        dismissDialog(dialog);
    }

    public static boolean isValidPassword(String password) {
        // Both bounds are inclusive and count UTF-16 chars: 6 or 20 characters pass, 5 or 21 fail,
        // and null fails.
        return password != null && password.length() >= 6 && password.length() <= 20;
    }

    private static InputMethodManager imm(View view) {
        return (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static void hideSoftInput(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = imm(view);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void requestFocus(EditText editText) {
        if (editText == null) {
            return;
        }
        // The field is stored before focusing so that later showSoftInput and hideKeyboard calls
        // act on it.
        lastInput = new WeakReference<EditText>(editText);
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
    }

    public static void handleKeyboard(EditText editText) {
        requestFocus(editText);
        showSoftInput();
    }

    public static void refreshKeyboard(EditText editText) {
        requestFocus(editText);
        if (editText != null) {
            // Puts the cursor after the last character so typing continues at the end of the
            // existing text.
            editText.setSelection(editText.getText().length());
        }
        showSoftInput();
    }

    public static void showSoftInput() {
        final EditText editText = lastInput.get();
        if (editText == null) {
            return;
        }
        // Posting to the view's queue delays the keyboard request until the focus change just
        // requested has been handled on the main thread.
        editText.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = imm(editText);
                if (imm != null) {
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    public static void hideKeyboard() {
        hideSoftInput(lastInput.get());
    }

    /**
     * init and reset only show or hide the keyboard for the remembered field; neither one clears
     * it.
     */
    public static void init() {
        showSoftInput();
    }

    public static void reset() {
        hideKeyboard();
    }
}
