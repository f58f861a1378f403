package com.drasalia.android.londris.custom_views;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;

/** A form field: the EditText with its text as a String. */
public class ValidatableInput {

    private final EditText inputField;

    public ValidatableInput(View view) {
        inputField = (EditText) view;
    }

    public EditText getInputField() {
        return inputField;
    }

    public String getText() {
        return inputField.getText().toString();
    }

    public void setText(String text) {
        inputField.setText(text);
    }

    public CharSequence getHint() {
        return inputField.getHint();
    }

    public void setHint(CharSequence hint) {
        inputField.setHint(hint);
    }

    /** A variation with no class of its own is a text variation. */
    public void setInputType(int type) {
        inputField.setInputType((type & InputType.TYPE_MASK_CLASS) == 0 ? type | InputType.TYPE_CLASS_TEXT : type);
    }
}
