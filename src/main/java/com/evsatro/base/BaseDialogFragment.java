/*
 * Gives dialog fragments the same setup order as the screens. The subclass inflates its content
 * and assigns view, then prepares its variables, then starts loading. The host activity is stored
 * on attach for subclasses to use.
 */
package com.evsatro.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * onCreateView runs initViews (which sets view), initVariables and fetchData, and returns view.
 */
public abstract class BaseDialogFragment extends DialogFragment {
    protected View view;
    protected Activity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context given on attach must be an Activity; any other context throws a
        // ClassCastException here.
        mActivity = (Activity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        initViews(inflater, container, savedInstanceState);
        initVariables();
        fetchData();
        // If initViews leaves view unset, this returns null and the dialog gets no content view.
        return view;
    }

    protected abstract void initViews(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState);

    protected abstract void initVariables();

    protected abstract void fetchData();
}
