/*
 * Shows a single-field text entry dialog titled as a password prompt, and reports through the
 * two-argument onResult. Cancel and the back key report false with an empty string and close the
 * dialog. OK reports true with the trimmed text but leaves the dialog open, so the listener must
 * call dismiss when it accepts the input.
 */
package com.velraria.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.tech.humiture.R;

import java.util.Timer;
import java.util.TimerTask;

public class EditDialog {
    EditText editText;
    Button cancelButton, okButton;
    int index = 0;
    Context context;
    Dialog dialog;
    Timer keyboardTimer;
    private OnButtonDialogListener listener;

    public void setListener(OnButtonDialogListener listener) {
        this.listener = listener;
    }

    public EditDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context);
        dialog.setTitle("请输入密码");
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // setListener must be called first, because a back press with no listener would
                // throw.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    listener.onResult(false,  "");
                    dismiss();
                    return true;
                } else {
                    return false;
                }

            }
        });
    }


    public void show() {
        dialog.show();
        // The layout is set after show, so the view and buttons are looked up fresh on each call.
        dialog.getWindow().setContentView(R.layout.d_edit);

        editText = (EditText) dialog.findViewById(R.id.edit_text);
        cancelButton = (Button) dialog.findViewById(R.id.edit_cancle);
        okButton = (Button) dialog.findViewById(R.id.edit_ok);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onResult(false, "");
                dismiss();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null Editable is reported as an empty string, and surrounding spaces are
                // removed.
                listener.onResult(true, editText.getText()==null? "" :editText.getText().toString().trim());
            }
        });

        // The keyboard is requested 100 ms later on the Timer's thread, once the layout is in
        // place.
        keyboardTimer = new Timer();
        keyboardTimer.schedule(new TimerTask() {
            @Override
            public void run() {//延迟显示键盘
                // 得到InputMethodManager的实例
                editText.setFocusable(true);
                editText.setFocusableInTouchMode(true);
                InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // 显示软键盘
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 100);

    }

    public void dismiss() {
        // The timer is created in show, so calling dismiss before show throws
        // NullPointerException.
        keyboardTimer.cancel();
        dialog.dismiss();
    }

}
