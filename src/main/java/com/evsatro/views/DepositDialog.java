/*
 * Shows a title-less dialog with a transparent background. It tells the user to pay the current
 * user's deposit, named by getDeposit_name, before taking orders. The close button only dismisses
 * it. The deposit button opens DepositActivity and then dismisses. Nothing is loaded: the text
 * comes from GlobalVariables when the views are built.
 */
package com.evsatro.views;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.runfastpeisong.R;
import com.evsatro.activity.DepositActivity;
import com.evsatro.base.BaseDialogFragment;
import com.evsatro.global.GlobalVariables;

public class DepositDialog extends BaseDialogFragment implements View.OnClickListener {

    private ImageButton btnClose;
    private ImageView ivDeposit;
    private TextView tvDeposit;
    private Button btnDeposit;

    @Override
    protected void initViews(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Removing the title and clearing the window background leaves only the layout's own shape
        // visible.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        view = inflater.inflate(R.layout.dialog_deposit, container);

        btnClose = view.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(this);
        ivDeposit = view.findViewById(R.id.iv_deposit);
        tvDeposit = view.findViewById(R.id.tv_deposit);
        btnDeposit = view.findViewById(R.id.btn_deposit);
        btnDeposit.setOnClickListener(this);

        // Reads the user from GlobalVariables at build time, so a user must already be set when
        // the dialog is shown.
        tvDeposit.setText("请先缴纳" + GlobalVariables.INSTANCE.getUser().getDeposit_name() + "，才可开启接单");
    }

    /**
     * Empty because the dialog takes no arguments and has no state to prepare.
     */
    @Override
    protected void initVariables() {

    }

    @Override
    protected void fetchData() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_close:
                dismiss();
                break;

            // The activity is started from mActivity before dismissing, so the payment screen
            // opens as the dialog closes.
            case R.id.btn_deposit:

                Intent intent = new Intent(mActivity, DepositActivity.class);
                startActivity(intent);

                dismiss();
                break;

            default:
                break;
        }
    }
}
