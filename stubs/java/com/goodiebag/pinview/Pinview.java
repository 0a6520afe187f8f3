// Stand-in for the Pinview library (com.goodiebag.pinview), which no registry serves here: a row of
// one-digit boxes for entering a code.
package com.goodiebag.pinview;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Four boxes of one digit each; typing a digit moves on to the next box.
 */
public class Pinview extends LinearLayout {
    private static final int PIN_LENGTH = 4;

    private final EditText[] boxes = new EditText[PIN_LENGTH];
    private PinViewEventListener listener;

    public Pinview(Context context) {
        this(context, null);
    }

    /**
     * The box count is fixed at four, and attrs go only to LinearLayout, unlike the Pinview
     * library, where XML attributes such as pinLength set how many boxes there are.
     */
    public Pinview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < PIN_LENGTH; i++) {
            final int next = i + 1;
            EditText box = new EditText(context);
            box.setGravity(Gravity.CENTER);
            box.setInputType(InputType.TYPE_CLASS_NUMBER);
            box.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
            box.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() == 1 && next < PIN_LENGTH) {
                        boxes[next].requestFocus();
                    }
                    if (listener != null) {
                        listener.onDataEntered(Pinview.this, true);
                    }
                }
            });
            boxes[i] = box;
            addView(box, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /**
     * The digits entered so far, box by box.
     */
    public String getValue() {
        StringBuilder value = new StringBuilder();
        for (EditText box : boxes) {
            value.append(box.getText());
        }
        return value.toString();
    }

    public void setPinViewEventListener(PinViewEventListener listener) {
        this.listener = listener;
    }

    public void setPinBackgroundRes(int res) {
        for (EditText box : boxes) {
            box.setBackgroundResource(res);
        }
    }

    public interface PinViewEventListener {
        /**
         * Called whenever the value changes.
         */
        void onDataEntered(Pinview pinview, boolean fromUser);
    }
}
