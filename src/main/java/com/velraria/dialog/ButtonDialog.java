/*
 * Shows a node settings dialog with name, temperature and humidity fields, each with upper and
 * lower limits, prefilled from a Settings object. The outcome is reported through
 * OnButtonDialogListener. setListener must be called before showDialog, because every exit path
 * calls the listener. showDialog builds the views, fills them, wires the buttons and schedules the
 * soft keyboard. dismiss cancels that timer and closes the dialog, so showDialog must have run
 * first.
 */
package com.velraria.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.velraria.services.Settings;
import com.tech.humiture.R;

import java.util.Timer;
import java.util.TimerTask;

public class ButtonDialog {
    EditText temEdit, humEdit,temUpEdit,humUpEdit,temDownEdit,humDownEdit,companyNameEdit,selfNameEdit;
    Button cancelButton, okButton;
    private OnButtonDialogListener listener;
    /**
     * Row index given to showDialog and echoed back to the listener. It stays -1 until showDialog
     * is called.
     */
    private int index = -1;
    Context context;
    Dialog dialog;
    Timer keyboardTimer;

    public void setListener(OnButtonDialogListener listener) {
        this.listener = listener;
    }

    public ButtonDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context);
        dialog.setTitle("节点设置");
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The back key is consumed here and reports a cancel with index -1, not the stored
                // index.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    listener.onResult(false, -1, "");
                    dismiss();
                    return true;
                } else {
                    return false;
                }

            }
        });
    }

    public void showDialog(Settings data, int index) {
        // The dialog is shown before setContentView and the view lookups, so the views exist only
        // after this call. Each call re-inflates the layout and rewires the buttons.
        dialog.show();
        this.index = index;
        dialog.getWindow().setContentView(R.layout.d_channal);

        companyNameEdit = (EditText) dialog.findViewById(R.id.channal_company_name);
        selfNameEdit = (EditText) dialog.findViewById(R.id.channal_self_name);
        humEdit = (EditText) dialog.findViewById(R.id.channal_hum);
        humUpEdit = (EditText) dialog.findViewById(R.id.channal_hum_up);
        humDownEdit = (EditText) dialog.findViewById(R.id.channal_hum_down);
        temEdit = (EditText) dialog.findViewById(R.id.channal_tem);
        temUpEdit = (EditText) dialog.findViewById(R.id.channal_tem_up);
        temDownEdit = (EditText) dialog.findViewById(R.id.channal_tem_down);
        cancelButton = (Button) dialog.findViewById(R.id.channal_cancle);
        okButton = (Button) dialog.findViewById(R.id.channal_ok);

        fillFields(data);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel reports the index given to showDialog, with an empty string as the
                // payload.
                listener.onResult(false, index, "");
                dismiss();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a fresh Settings instead of editing the one passed in, so only the seven
                // fields set below carry the user's input.
                Settings data = new Settings();
                // A null Editable becomes the four-letter text "null", not an empty string or Java
                // null.
                String selfName = selfNameEdit.getText() == null ?  "null" : selfNameEdit.getText().toString().trim();
                String companyName = companyNameEdit.getText() == null ? "null" : companyNameEdit.getText().toString().trim();
                String tem = temEdit.getText() == null ? "null" : temEdit.getText().toString().trim();
                String temDown = temDownEdit.getText() == null ? "null" : temDownEdit.getText().toString().trim();
                String temUp = temUpEdit.getText() == null ? "null" : temUpEdit.getText().toString().trim();
                String hum = humEdit.getText() == null ? "null" : humEdit.getText().toString().trim();
                String humUp = humUpEdit.getText() == null ? "null" : humUpEdit.getText().toString().trim();
                String humDown = humDownEdit.getText() == null ? "null" : humDownEdit.getText().toString().trim();

                data.channel = selfName;
                data.tem = tem;
                data.temUp = temUp;
                data.temDown = temDown;
                data.hum = hum;
                data.humUp = humUp;
                data.humDown = humDown;
                // Reports success with the stored row index and the new Settings, then closes the
                // dialog.
                listener.onResult(true, index, data);
                dismiss();
            }
        });

        // A new Timer runs the task once on its own thread, 200 ms after the dialog is shown. This
        // gives the layout time to settle before the keyboard is requested on the company name
        // field.
        keyboardTimer = new Timer();
        keyboardTimer.schedule(new TimerTask() {
            @Override
            public void run() {//延迟显示键盘
                // 得到InputMethodManager的实例
                companyNameEdit.setFocusable(true);
                companyNameEdit.setFocusableInTouchMode(true);
                InputMethodManager imm = (InputMethodManager) companyNameEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // 显示软键盘
                imm.showSoftInput(companyNameEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 200);



    }

    public void dismiss() {
        // Cancelling stops a keyboard request that is still pending. keyboardTimer stays null
        // until showDialog runs.
        keyboardTimer.cancel();
        dialog.dismiss();
    }

    /**
     * Copies the seven values into their fields. Any null or empty value is written as an empty
     * string, so stale text from an earlier showing is cleared.
     */
    private void fillFields(Settings data){
        if(!TextUtils.isEmpty(data.channel)){
            selfNameEdit.setText(data.channel+"");
        }else{
            selfNameEdit.setText("");
        }
        if(!TextUtils.isEmpty(data.tem)){
            temEdit.setText(data.tem+"");
        }else{
            temEdit.setText("");
        }

        if(!TextUtils.isEmpty(data.temUp)){
            temUpEdit.setText(data.temUp+"");
        }else{
            temUpEdit.setText("");
        }

        if(!TextUtils.isEmpty(data.temDown)){
            temDownEdit.setText(data.temDown+"");
        }else{
            temDownEdit.setText("");
        }

        if(!TextUtils.isEmpty(data.hum)){
            humEdit.setText(data.hum+"");
        }else{
            humEdit.setText("");
        }

        if(!TextUtils.isEmpty(data.humUp)){
            humUpEdit.setText(data.humUp+"");
        }else{
            humUpEdit.setText("");
        }

        if(!TextUtils.isEmpty(data.humDown)){
            humDownEdit.setText(data.humDown+"");
        }else{
            humDownEdit.setText("");
        }
    }
}
