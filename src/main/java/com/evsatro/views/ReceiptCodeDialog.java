/*
 * Shows a dialog where the user enters a receipt code in a Pinview. The dialog passes the code, or
 * a request to send the code again by voice, to an IReceiptCodeClick listener. The caller builds
 * it through newInstance with a "position" argument and sets the listener before the user can
 * click. The caller reports a wrong code back through setErrorMessage, which shows the text and
 * turns the pin border red. The next pin event clears the text and turns the border blue again.
 */
package com.evsatro.views;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.runfastpeisong.R;
import com.goodiebag.pinview.Pinview;
import com.evsatro.base.BaseDialogFragment;
import com.evsatro.util.NoFastClickUtils;

/**
 * 收货码确认框
 */
public class ReceiptCodeDialog extends BaseDialogFragment {

    private Pinview pinview;
    private TextView tvReacquire;
    private Button btnConfirm;

    private TextView tvError;
    private ImageView ivClose;

    private IReceiptCodeClick listener;
    private int position;

    /**
     * Arguments are attached here so initVariables can read "position"; if the key is missing,
     * Bundle.getInt gives 0.
     */
    public static ReceiptCodeDialog newInstance(Bundle bundle) {
        ReceiptCodeDialog fragment = new ReceiptCodeDialog();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void initViews(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Inflating with attachToRoot false leaves adding the view to the dialog's container.
        view = inflater.inflate(R.layout.dialog_receipt_code, container, false);

        pinview = view.findViewById(R.id.pin_view);
        tvReacquire = view.findViewById(R.id.tv_reacquire);
        btnConfirm = view.findViewById(R.id.btn_confirm);

        tvError = view.findViewById(R.id.tv_error);
        ivClose = view.findViewById(R.id.iv_close);

        ivClose.setOnClickListener(view -> dismiss());

        // Repeat taps on the same view id are filtered by NoFastClickUtils, so one tap sends one
        // onConfirm with the current pin value.
        btnConfirm.setOnClickListener(view -> {
            if (!NoFastClickUtils.isFastClick(view.getId()))
                listener.onConfirm(pinview.getValue());
        });

        // The same fast-click filter keeps a double tap from asking twice for the code to be sent
        // by voice.
        tvReacquire.setOnClickListener(view -> {
            if (!NoFastClickUtils.isFastClick(view.getId()))
                listener.onSendVoice();
        });

        // Any pin event, typed or not, clears the previous error and restores the blue border set
        // by setErrorMessage's red state.
        pinview.setPinViewEventListener((pinview, fromUser) -> {
            tvError.setText("");
            pinview.setPinBackgroundRes(R.drawable.bg_corner_5dp_solid_white_stroke_blue);
        });
    }

    @Override
    protected void initVariables() {
        position = getArguments().getInt("position");
    }

    @Override
    protected void fetchData() {

    }

    /**
     * Needs the views from initViews, so it should only be called once the dialog has been shown.
     */
    public void setErrorMessage(String message) {
        tvError.setText(message);
        pinview.setPinBackgroundRes(R.drawable.bg_corner_5dp_solid_white_stroke_red);
    }

    public void setIReceiptClick(IReceiptCodeClick listener) {
        this.listener = listener;
    }

    /**
     * onSendVoice answers the reacquire link and onConfirm receives the entered pin text.
     */
    public interface IReceiptCodeClick {
        void onSendVoice();

        void onConfirm(String value);
    }
}
