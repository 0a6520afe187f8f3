package com.evsatro.views;

import android.app.Dialog;
import android.content.Context;

import com.example.runfastpeisong.R;

/**
 * A small spinner shown while a request runs.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_loading);
    }
}
