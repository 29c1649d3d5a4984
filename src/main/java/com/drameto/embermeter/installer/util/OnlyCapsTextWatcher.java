package com.drameto.embermeter.installer.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;

/**
 * Converts text in EditText View into all uppercase at runtime.
 */
public class OnlyCapsTextWatcher implements TextWatcher {
    private static final String TAG = OnlyCapsTextWatcher.class.getSimpleName();

    private final EditText mEditText;
    boolean _ignore = false; // indicates if the change was made by the TextWatcher itself.
                             // Prevents recursive loop


    public OnlyCapsTextWatcher(EditText editText) {
        mEditText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // setText and append below fire afterTextChanged again; while the flag is set those nested
        // calls return at once.
        if (_ignore)
            return;

        _ignore = true; // Prevent recursive loop

        // Empty or whitespace-only text is left as is, so clearing the field does not trigger
        // another rewrite.
        if (s.toString().trim().length() > 0) {
            Log.d(TAG, "afterTextChanged:" + s.toString());
            // Clearing and then appending leaves the cursor at the end of the uppercased text.
            mEditText.setText(""); // clears existing text
            mEditText.append(s.toString().toUpperCase()); // append uppercase version
        }

        _ignore = false; // Ok to continue processing future text changes
    }
}
