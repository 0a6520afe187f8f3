/*
 * Shows a radio list of message templates fetched from the server. On send, it passes the picked
 * template id, the order's id and the customer phone to the OnClick listener; the dialog sends
 * nothing itself. When the reply arrives, fetchData adds one RadioButton per template to the
 * group, each tagged with its template_id, and the send button reads the checked button back from
 * the group. The order comes from the "order" argument in initVariables, and the listener must be
 * set before send is pressed. The dialog stays open after send.
 */
package com.evsatro.normalMode.views;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.example.runfastpeisong.R;
import com.evsatro.base.BaseDialogFragment;
import com.evsatro.http.JSONCallBack;
import com.evsatro.http.UrlConstants;
import com.evsatro.model.Order;
import com.evsatro.util.CommonUtils;
import com.zhy.http.okhttp.OkHttpUtils;

import okhttp3.Call;

/**
 * Lists the message templates; the one picked is sent to the customer of the "order" argument
 * through OnClick.
 */
public class SendMessageNorDialog extends BaseDialogFragment {
    private RadioGroup rgTemplates;
    private Button btnSend;
    private Order order;
    private OnClick onClick;

    public static SendMessageNorDialog newInstance(Bundle bundle) {
        SendMessageNorDialog dialog = new SendMessageNorDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    public void setOnClick(OnClick onClick) {
        this.onClick = onClick;
    }

    @Override
    protected void initViews(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.dialog_send_message, container, false);
        rgTemplates = view.findViewById(R.id.rg_templates);
        btnSend = view.findViewById(R.id.btn_send);
        btnSend.setOnClickListener(v -> {
            int checkedId = rgTemplates.getCheckedRadioButtonId();
            // NO_ID is returned while no button is checked, which includes before the templates
            // arrive and when the list is empty.
            if (checkedId == View.NO_ID) {
                CommonUtils.toast("请选择消息模板");
                return;
            }
            // Each button carries its template_id as its tag.
            String templateId = (String) rgTemplates.findViewById(checkedId).getTag();
            // Only the listener is called here; closing the dialog and the actual sending are left
            // to it.
            onClick.sendMessage(order.getOrder_id(), order.getCustomer_tel(), templateId);
        });
    }

    @Override
    protected void initVariables() {
        order = (Order) getArguments().getSerializable("order");
    }

    @Override
    protected void fetchData() {
        OkHttpUtils.get().url(UrlConstants.GET_MESSAGE_TEMPLATES)
                .headers(CommonUtils.getHeader())
                .tag(SendMessageNorDialog.class)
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
                        // Any code other than 200 shows the server's message and leaves the group
                        // with no buttons.
                        if (response.getIntValue("code") != 200) {
                            CommonUtils.toast(response.getString("message"));
                            return;
                        }
                        // Each template object needs content for the label and template_id for the
                        // tag that send reads back.
                        JSONArray templates = response.getJSONArray("data");
                        for (int i = 0; i < templates.size(); i++) {
                            JSONObject template = templates.getJSONObject(i);
                            RadioButton rb = new RadioButton(mActivity);
                            // generateViewId gives each button a unique id. RadioGroup needs this
                            // to track the checked button, and getCheckedRadioButtonId returns it.
                            rb.setId(View.generateViewId());
                            rb.setText(template.getString("content"));
                            rb.setTag(template.getString("template_id"));
                            rgTemplates.addView(rb);
                        }
                    }
                });
    }

    public interface OnClick {
        void sendMessage(String orderId, String tel, String templateId);
    }
}
