package com.evsatro.util;

import android.widget.Toast;

import com.evsatro.application.RunFastApplication;

/**
 * One toast at a time: a new message replaces the one on screen.
 */
public enum ToastUtils {
    INSTANCE;

    private Toast toast;

    public void toast(String msg) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(RunFastApplication.getAppInstance(), msg, Toast.LENGTH_SHORT);
        toast.show();
    }
}
