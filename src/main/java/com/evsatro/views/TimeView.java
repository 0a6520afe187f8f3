package com.evsatro.views;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The "get SMS code" button: after a code is sent it is locked for 60 seconds.
 */
public class TimeView extends Button {

    public TimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Disables the button and shows the seconds left ("60s" down to "1s"), then restores its text.
     */
    public void daoJiShi() {
        final CharSequence text = getText();
        setEnabled(false);
        new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                setText((millisUntilFinished + 999) / 1000 + "s");
            }

            @Override
            public void onFinish() {
                setText(text);
                setEnabled(true);
            }
        }.start();
    }
}
