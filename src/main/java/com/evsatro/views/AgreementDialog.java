/*
 * A dialog that can't be cancelled, listing three agreement links and an agree button. Each link
 * click is passed to the OnClick listener when one is set and ignored otherwise, and the dialog
 * stays open. Only the agree button dismisses it, and that button calls no listener.
 */
package com.evsatro.views;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.example.runfastpeisong.R;
import com.evsatro.base.BaseDialogFragment;

/**
 * Asks the user to accept the agreements; each link is handed to OnClick, and agreeing closes it.
 */
public class AgreementDialog extends BaseDialogFragment {
    private OnClick onClick;

    public static AgreementDialog newInstance(Bundle bundle) {
        AgreementDialog dialog = new AgreementDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    protected void initViews(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.dialog_agreement, container, false);
        view.findViewById(R.id.tv_user_agreement).setOnClickListener(v -> {
            // The null check lets the dialog be shown and its links tapped before any listener is
            // set.
            if (onClick != null) onClick.onClickUserAgreement();
        });
        view.findViewById(R.id.tv_privacy_policy).setOnClickListener(v -> {
            if (onClick != null) onClick.onClickPrivacyPolicy();
        });
        view.findViewById(R.id.tv_disclaimer_agreement).setOnClickListener(v -> {
            if (onClick != null) onClick.onClickDisclaimerAgreement();
        });
        // Agreeing only dismisses the dialog; no callback reports the choice.
        view.findViewById(R.id.btn_agree).setOnClickListener(v -> dismiss());
    }

    @Override
    protected void initVariables() {
        // Only the agree button closes it.
        setCancelable(false);
    }

    @Override
    protected void fetchData() {
    }

    public void setOnClick(OnClick onClick) {
        this.onClick = onClick;
    }

    public interface OnClick {
        void onClickUserAgreement();

        void onClickPrivacyPolicy();

        void onClickDisclaimerAgreement();
    }
}
