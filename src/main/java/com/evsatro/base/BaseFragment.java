/*
 * Base for fragments that adds a visibility flag to the shared setup order, plus the same progress
 * dialog and request helpers as BaseActivity. onVisibleToUserChanged sets the flag. It is called
 * from setUserVisibleHint while the fragment is resumed, and from onResume and onPause while the
 * hint is true. A subclass that overrides it must call super, or isVisibleToUser stops tracking.
 * Requests go through BaseActivity.send and their replies come back in onHttpRequest.
 */
package com.evsatro.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.example.runfastpeisong.R;
import com.evsatro.http.HttpMethod;
import com.evsatro.views.LoadingDialog;

import java.util.Map;

/**
 * onCreateView runs initViews (which sets view), initVariables and fetchData, and returns view.
 * Visibility to the user follows both a pager's user-visible hint and resume/pause.
 */
public abstract class BaseFragment extends Fragment {
    protected View view;
    protected Activity mActivity;
    protected LoadingDialog loadingDialog;
    private boolean visibleToUser;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        initViews(inflater, container, savedInstanceState);
        initVariables();
        fetchData();
        return view;
    }

    protected abstract void initViews(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState);

    protected abstract void initVariables();

    protected abstract void fetchData();

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A hint change before the fragment resumes is not reported here; onResume reports it
        // later if the hint is still true.
        if (isResumed()) {
            onVisibleToUserChanged(isVisibleToUser, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A resumed fragment whose hint is false, such as an off-screen pager page, is not
        // reported as visible.
        if (getUserVisibleHint()) {
            onVisibleToUserChanged(true, true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a fragment whose hint is true reports becoming hidden on pause.
        if (getUserVisibleHint()) {
            onVisibleToUserChanged(false, true);
        }
    }

    /**
     * invokeInResumeOrPause tells a change from resume/pause apart from one of the pager.
     */
    public void onVisibleToUserChanged(boolean isVisibleToUser, boolean invokeInResumeOrPause) {
        visibleToUser = isVisibleToUser;
    }

    public boolean isVisibleToUser() {
        return visibleToUser;
    }

    protected void showProgressDialog() {
        if (loadingDialog == null) {
            // Uses the attached activity as the dialog's context, so this must be called after
            // onAttach.
            loadingDialog = new LoadingDialog(mActivity, R.style.loading_dialog);
        }
        loadingDialog.show();
    }

    protected void dismissProgressDialog() {
        // Does nothing when no dialog was created or when it is already hidden.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * As BaseActivity.doHttp: the reply, or null on error, goes to onHttpRequest.
     */
    protected void doHttp(int requestCode, HttpMethod method, String url, Map<String, String> params, Object tag) {
        // The lambda captures requestCode, so each reply reaches onHttpRequest with the code of
        // the request that sent it.
        BaseActivity.send(method, url, params, tag, response -> onHttpRequest(requestCode, response));
    }

    protected void onHttpRequest(int requestCode, JSONObject response) {
    }
}
