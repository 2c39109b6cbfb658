/*
 * An EditText that reports every text change to a single registered listener, together with
 * whether the text now has exactly six characters. Until a listener is set, edits are not
 * reported.
 */
package com.renvovio.huaxingqiang.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 六位数字密码输入框，输满六位时通知 finished
 */
public class PasswordEditText extends EditText {
    private static final int PASSWORD_LENGTH = 6;
    private TextChangeListener listener;

    public PasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher is attached in the constructor, before any listener can be set, so
                // the null check skips edits made earlier.
                if (listener != null) {
                    // finished is true only at exactly six characters; a seventh typed character
                    // reports false again, since length is not capped here.
                    listener.onTextChange(s.toString(), s.length() == PASSWORD_LENGTH);
                }
            }
        });
    }

    /**
     * Replaces any earlier listener; passing null stops notifications.
     */
    public void setOnTextChangeListener(TextChangeListener listener) {
        this.listener = listener;
    }

    public interface TextChangeListener {
        void onTextChange(String text, boolean finished);
    }
}
