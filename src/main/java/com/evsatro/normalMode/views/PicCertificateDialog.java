/*
 * Lets a courier pick an image with the system content picker and posts it, Base64-encoded, with
 * the order id to the certificate upload endpoint. A button click tells the listener and opens the
 * picker. onActivityResult reads the chosen content fully into memory and passes the encoded text
 * to upload. A success reply tells the listener again and closes the dialog. The click and the
 * reply share two pieces of state: orderId, read from the arguments in initVariables, and the
 * listener from setIPicCertificate, which must be set before the button is pressed.
 */
package com.evsatro.normalMode.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;

import com.alibaba.fastjson.JSONObject;
import com.example.runfastpeisong.R;
import com.evsatro.base.BaseDialogFragment;
import com.evsatro.http.JSONCallBack;
import com.evsatro.http.UrlConstants;
import com.evsatro.util.CommonUtils;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;

/**
 * Asks for a photo as proof of delivery of the "order_id" argument and uploads it.
 */
public class PicCertificateDialog extends BaseDialogFragment {
    /**
     * Request code checked in onActivityResult, so results from other requests this fragment
     * starts are ignored.
     */
    private static final int PICK_IMAGE = 1;

    private Button btnPick;
    private String orderId;
    private IPicCertificate iPicCertificate;

    public static PicCertificateDialog newInstance(Bundle bundle) {
        PicCertificateDialog dialog = new PicCertificateDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    public void setIPicCertificate(IPicCertificate iPicCertificate) {
        this.iPicCertificate = iPicCertificate;
    }

    @Override
    protected void initViews(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.dialog_pic_certificate, container, false);
        btnPick = view.findViewById(R.id.btn_pick);
        // The caller is told before the picker takes the screen.
        btnPick.setOnClickListener(v -> {
            iPicCertificate.goToOtherPage();
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            // Started from the fragment rather than the activity, so the result comes back to this
            // fragment's onActivityResult.
            startActivityForResult(intent, PICK_IMAGE);
        });
    }

    @Override
    protected void initVariables() {
        orderId = getArguments().getString("order_id");
    }

    @Override
    protected void fetchData() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, other request codes and results without a content URI all stop here,
        // with no request and no toast.
        if (requestCode != PICK_IMAGE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        // try-with-resources closes the stream after reading or on failure; a read error shows a
        // toast and nothing is sent.
        try (InputStream in = mActivity.getContentResolver().openInputStream(data.getData())) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read returns -1, so the whole image is held in memory
            // before it is encoded.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // NO_WRAP keeps the Base64 text on a single line, with no newline characters inside
            // the form field.
            upload(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
        } catch (IOException e) {
            CommonUtils.toast("读取图片失败");
        }
    }

    private void upload(String image) {
        OkHttpUtils.post().url(UrlConstants.UPLOAD_PIC_CERTIFICATE)
                .headers(CommonUtils.getHeader())
                .addParams("order_id", orderId)
                .addParams("image", image)
                .tag(PicCertificateDialog.class)
                .build()
                .execute(new JSONCallBack() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        CommonUtils.toast("网络异常");
                    }

                    @Override
                    public void onResponse(JSONObject response, int id) {
                        // A null body gets the same toast as a network failure.
                        if (response == null) {
                            CommonUtils.toast("网络异常");
                        } else if (response.getIntValue("code") != 200) {
                            CommonUtils.toast(response.getString("message"));
                        } else {
                            iPicCertificate.onUploadOver();
                            // AllowingStateLoss lets the dismiss go through even if the reply
                            // arrives after the host has saved its state.
                            dismissAllowingStateLoss();
                        }
                    }
                });
    }

    public interface IPicCertificate {
        void onUploadOver();

        void goToOtherPage();
    }
}
