/*
 * ButtonDialog calls the indexed form, and EditDialog calls the two-argument form.
 */
package com.velraria.dialog;

public interface OnButtonDialogListener {
    void onResult(boolean flag, Object obj);
    void onResult(boolean flag, int index, Object obj);
}
