// Stand-in for the XPopup library (com.lxj.xpopup), which no reachable registry serves; only what this app calls.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.widget.EditText;

import com.lxj.xpopup.interfaces.OnInputConfirmListener;
import com.lxj.xpopup.util.XPopupUtils;

/**
 * Confirm popup with a single-line input; confirm passes the typed text. getEditText() is
 * available from the onCreated callback on.
 */
public class InputConfirmPopupView extends ConfirmPopupView {
    private final String inputContent, hint;
    private final OnInputConfirmListener inputConfirmListener;
    private EditText editText;

    public InputConfirmPopupView(Context context, String title, String content, String inputContent, String hint,
                                 OnInputConfirmListener inputConfirmListener) {
        super(context, title, content, null, null, null, null, false);
        this.inputContent = inputContent;
        this.hint = hint;
        this.inputConfirmListener = inputConfirmListener;
    }

    public EditText getEditText() {
        return editText;
    }

    @Override
    protected void initPopupContent() {
        super.initPopupContent();
        editText = new EditText(getContext());
        editText.setSingleLine(true);
        editText.setHint(hint);
        editText.setText(inputContent);
        editText.setTextSize(15);
        contentLayout.addView(editText);
        ((MarginLayoutParams) editText.getLayoutParams()).topMargin = XPopupUtils.dp2px(getContext(), 12);
    }

    @Override
    protected void onConfirmClick() {
        if (inputConfirmListener != null) inputConfirmListener.onConfirm(editText.getText().toString());
    }
}
