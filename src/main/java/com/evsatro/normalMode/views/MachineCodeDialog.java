/*
 * Shows a pickup-code dialog filled from its argument Bundle: the code, the item and machine
 * counts, a description and a contact number. newInstance attaches the Bundle. initViews then
 * inflates the layout, sizes the window, fills the texts and wires the close and contact taps. The
 * other two hooks are left empty.
 */
package com.evsatro.normalMode.views;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.example.runfastpeisong.R;
import com.evsatro.base.BaseDialogFragment;
import com.evsatro.util.CommonUtils;

public class MachineCodeDialog extends BaseDialogFragment {
    private ImageButton btnClose;
    private TextView tvCode, tvCount, tvDesc, tvContact;

    /**
     * The Bundle should carry "code", "desc" and "tel" strings and "count" and "machineCount"
     * ints; a missing int reads as 0.
     */
    public static MachineCodeDialog newInstance(Bundle bundle) {
        MachineCodeDialog dialog = new MachineCodeDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    protected void initViews(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.dialog_machine_code, container, false);
        btnClose = view.findViewById(R.id.btn_close);
        tvCode = view.findViewById(R.id.tv_code);
        tvCount = view.findViewById(R.id.tv_count);
        tvDesc = view.findViewById(R.id.tv_desc);
        tvContact = view.findViewById(R.id.tv_contact);


        // The window is made full width with 30 dp padding on each side and a transparent
        // background, so only the layout's own shape shows. This step needs getDialog() to already
        // return the dialog.
        Window dialogWindow = getDialog().getWindow();
        dialogWindow.setBackgroundDrawableResource(R.color.transparent);
        dialogWindow.getDecorView().setPadding(CommonUtils.dp2px(30), 0, CommonUtils.dp2px(30), 0);
        WindowManager.LayoutParams locationParam = dialogWindow.getAttributes();
        locationParam.width = WindowManager.LayoutParams.MATCH_PARENT;
        locationParam.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(locationParam);

        btnClose.setOnClickListener(v -> dismiss());

        tvCode.setText("取货码：" + getArguments().getString("code"));
        tvCount.setText("共计" + getArguments().getInt("count") + "个商品，由" + getArguments().getInt("machineCount") + "台设备出货:");
        tvDesc.setText(getArguments().getString("desc"));

        // The number is read from the arguments when the view is tapped and handed to the dialer
        // already filled in.
        tvContact.setOnClickListener(v -> CommonUtils.call(mActivity, getArguments().getString("tel")));
    }

    @Override
    protected void initVariables() {

    }

    @Override
    protected void fetchData() {

    }
}
