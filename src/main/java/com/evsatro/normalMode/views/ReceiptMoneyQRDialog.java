/*
 * Shows payment QR codes for one order, with two selectable tabs. fetchData asks the server for
 * the order's two image URLs. It uses order_id set in initVariables and ivQR and the tab views set
 * in initViews, so both must run before it. The reply fills wx_url and ali_url, shows a tab for
 * each non-empty URL and picks a starting tab; switchQRCode then restyles the tabs and loads the
 * chosen image. Tab taps go through onClick to the same method, and the request is tagged with the
 * class so closing the dialog cancels it.
 */
package com.evsatro.normalMode.views;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.example.runfastpeisong.R;
import com.evsatro.base.BaseDialogFragment;
import com.evsatro.http.JSONCallBack;
import com.evsatro.http.UrlConstants;
import com.evsatro.image.ImageLoader;
import com.evsatro.util.CommonUtils;
import com.zhy.http.okhttp.OkHttpUtils;

import okhttp3.Call;

public class ReceiptMoneyQRDialog extends BaseDialogFragment implements View.OnClickListener {
    private TextView tvWx, tvAli;
    private View lineWx, lineAli;
    private ImageView ivQR;
    private Button btnBack;
    private LinearLayout llWx, llAli;

    private String order_id;

    /**
     * Both start empty, so the tab checks treat them as absent until a reply sets them.
     */
    private String wx_url = "";
    private String ali_url = "";

    /**
     * Parallel arrays indexed by tab: 0 is the wx tab and 1 the ali tab, matching the index passed
     * to switchQRCode and its switch.
     */
    private TextView[] tvs = new TextView[2];
    private View[] lines = new View[2];

    public static ReceiptMoneyQRDialog newInstance(Bundle bundle) {
        ReceiptMoneyQRDialog dialog = new ReceiptMoneyQRDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    protected void initViews(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.dialog_receipt_money_qr, container, false);
        ivQR = view.findViewById(R.id.iv_qr);
        btnBack = view.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> dismiss());

        tvWx = view.findViewById(R.id.tv_wxpay);
        lineWx = view.findViewById(R.id.line_wxpay);
        llWx = view.findViewById(R.id.ll_wxpay);
        tvAli = view.findViewById(R.id.tv_alipay);
        lineAli = view.findViewById(R.id.line_alipay);
        llAli = view.findViewById(R.id.ll_alipay);

        llWx.setOnClickListener(this);
        llAli.setOnClickListener(this);

        tvs[0] = tvWx;
        tvs[1] = tvAli;

        lines[0] = lineWx;
        lines[1] = lineAli;
    }

    @Override
    protected void initVariables() {
        order_id = getArguments().getString("order_id");

        Window window = getDialog().getWindow();
        // Full width with 30 dp padding on each side; at density 2.0, for example, each side gets
        // 60 px.
        window.getDecorView().setPadding(CommonUtils.dp2px(30), 0, CommonUtils.dp2px(30), 0);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);

    }

    @Override
    protected void fetchData() {
        // The loading placeholder stays in place until a reply picks an image; an error or a
        // non-200 reply leaves it showing.
        ivQR.setImageResource(R.drawable.ic_loading);

        // Tagged with the class, so cancelTag in onCancel or onDismiss aborts this request if the
        // dialog closes first.
        OkHttpUtils.get().url(UrlConstants.GET_PAY_CODE_IMG)
                .addParams("order_id", order_id)
                .headers(CommonUtils.getHeader())
                .tag(ReceiptMoneyQRDialog.class)
                .build()
                .execute(new JSONCallBack() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        CommonUtils.toast("网络异常");
                    }

                    @Override
                    public void onResponse(JSONObject response, int id) {
                        if (response == null) {
                            CommonUtils.toast("网络异常");
                            return;
                        }
                        // Any code other than 200 shows the server's message and leaves the URLs
                        // and tabs untouched.
                        if (response.getIntValue("code") != 200) {
                            CommonUtils.toast(response.getString("message"));
                        } else {
                            JSONObject data = response.getJSONObject("data");
                            wx_url = data.getString("wx_url");
                            ali_url = data.getString("ali_url");
                            if (!TextUtils.isEmpty(wx_url)) llWx.setVisibility(View.VISIBLE);
                            if (!TextUtils.isEmpty(ali_url)) llAli.setVisibility(View.VISIBLE);

                            // The wx tab is chosen whenever its URL is non-empty; otherwise the
                            // ali tab is chosen, even if its URL is empty too. For example, wx_url
                            // "" with ali_url set gives index 1.
                            if (!TextUtils.isEmpty(wx_url) && !TextUtils.isEmpty(ali_url)) {
                                switchQRCode(0);
                            } else if (!TextUtils.isEmpty(wx_url)) {
                                switchQRCode(0);
                            } else {
                                switchQRCode(1);
                            }
                        }
                    }
                });
    }

    /**
     * Resets both tabs to grey with their underlines hidden, then shows the chosen tab in blue
     * with its underline. It then loads that tab's URL into ivQR, using the loading image as a
     * placeholder. The index must be 0 or 1; any other value throws from the array access.
     */
    private void switchQRCode(int index) {
        for (TextView tv : tvs) {
            tv.setTextColor(Color.parseColor("#333333"));
        }
        for (View line : lines) {
            line.setVisibility(View.GONE);
        }
        tvs[index].setTextColor(getResources().getColor(R.color.text_blue));
        lines[index].setVisibility(View.VISIBLE);
        switch (index) {
            case 0:
                ImageLoader.loadImageFromHttp(this, wx_url, R.drawable.ic_loading, ivQR);
                break;
            case 1:
                ImageLoader.loadImageFromHttp(this, ali_url, R.drawable.ic_loading, ivQR);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Each tab layout maps to the same index that fetchData uses.
        switch (v.getId()) {
            case R.id.ll_wxpay:
                switchQRCode(0);
                break;
            case R.id.ll_alipay:
                switchQRCode(1);
                break;
        }
    }

    /**
     * Both cancel and dismiss cancel pending requests. The tag is the class itself, so requests
     * from every instance of this dialog are cancelled.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        OkHttpUtils.getInstance().cancelTag(ReceiptMoneyQRDialog.class);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        OkHttpUtils.getInstance().cancelTag(ReceiptMoneyQRDialog.class);
    }
}
