/*
 * Drives the login, password-reset and registration screens, which sit side by side in a
 * horizontal scroller that only code can move, each panel one screen wide. A button click checks
 * its form and then sends a request through doHttp, tagged with a request-code constant. Each
 * reply reaches onHttpRequest, which first splits on a null reply, a non-200 code or success, and
 * then on that request code. Each form that asks for an image code keeps its own vid, taken from a
 * verify-image reply and sent with the typed code. The field where records which panel is showing,
 * so the back key scrolls home before it leaves. A successful login stores the token and courier
 * user, then opens the next screen and finishes this one.
 */
package com.evsatro.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.example.runfastpeisong.R;
import com.evsatro.base.BaseActivity;
import com.evsatro.global.GlobalVariables;
import com.evsatro.http.HttpGetUtils;
import com.evsatro.http.HttpMethod;
import com.evsatro.http.JSONCallBack;
import com.evsatro.http.UrlConstants;
import com.evsatro.image.Base64BitmapUtil;
import com.evsatro.model.Agreement;
import com.evsatro.model.User;
import com.evsatro.normalMode.activities.NormalModeActivity;
import com.evsatro.util.CommonUtils;
import com.evsatro.util.DeviceConfigUtil;
import com.evsatro.util.SharedPreferenceUtil;
import com.evsatro.views.AgreementDialog;
import com.evsatro.views.TimeView;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

/**
 * This activity is the click listener for every clickable view it wires up, and onClick dispatches
 * on the view id.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private ImageView ivLogo;
    private LinearLayout llAll;
    private HorizontalScrollView scrollerView;
    private LinearLayout llResetPwd;
    private MaterialEditText etTelReset;
    private MaterialEditText etVerifyCodeReset;
    private ImageView ivVerifyCodeReset;
    private MaterialEditText etMessageCodeReset;
    private TimeView btnGetMessageReset;
    private MaterialEditText etPwdReset;
    private MaterialEditText etPwdResetRepeat;
    private Button btnReset;
    private TextView tvBackLoginReset;
    private LinearLayout llLogin;
    private MaterialEditText etTel;
    private MaterialEditText etPwd;
    private MaterialEditText etVerifyCodeLogin;
    private Button btnLogin;
    private TextView tvForgetPwd;
    private TextView tvRegister;
    private LinearLayout llRegister;
    private MaterialEditText etTelRegister;
    private MaterialEditText etVerifyCodeRegister;
    private ImageView ivVerifyCodeRegister;
    private MaterialEditText etMessageCodeRegister;
    private TimeView btnGetMessageRegister;
    private MaterialEditText etPwdRegister;
    private MaterialEditText etPwdRegisterRepeat;
    private Button btnRegister;
    private TextView tvBackLoginRegister;
    private TextView tvUserAgreement;
    private TextView tvPrivacyPolicy;
    private TextView tvDisclaimerAgreement;
    private CheckBox cbAgreement;
    private LinearLayout llVerifyCodeLogin;
    private ImageView ivVerifyCodeLogin;
    private TextView tvFindLoginName;
    private TextView tvFindLoginNameReset;
    private MaterialEditText etLoginName;
    private MaterialEditText etLoginNameReset;

    /**
     * Id of the latest login verify image, sent as "vid" together with the typed image code; it
     * stays "" until a GET_LOGIN_VERIFY_IMAGE reply arrives.
     */
    private String loginVid = "";
    /**
     * Screen width in pixels. Each panel is set to exactly this width, so scrolling by width moves
     * one whole panel.
     */
    private int width;
    /**
     * Request codes passed to doHttp and matched again in onHttpRequest; they must stay distinct,
     * or a reply would run another request's branch.
     */
    private final int LOGIN = 1;
    private final int GET_RESET_VERIFY_IMAGE = 2;
    /**
     * Reset panel's image id; getResetMessage sends nothing while it is still "".
     */
    private String resetVid = "";
    private final int GET_MESSAGE_RESET = 3;
    private final int RESET_PASSWORD = 4;
    private final int GET_REGISTER_VERIFY_IMAGE = 5;
    /**
     * Register panel's image id; getRegisterMessage sends nothing while it is still "".
     */
    private String registerVid = "";
    private final int GET_MESSAGE_REGISTER = 6;
    private final int REGISTER = 7;
    private final int GET_AGREEMENTS = 8;
    private final int GET_LOGIN_VERIFY_IMAGE = 9;
    /**
     * Agreement texts, loaded from the cached "agreements" preference and then from the
     * GET_AGREEMENTS reply; the agreement links pick an entry by agreement_type.
     */
    private List<Agreement> agreements = new ArrayList<>();

    @Override
    protected void initView() {
        width = getWindowManager().getDefaultDisplay().getWidth();
        setContentView(R.layout.activity_login);
        ivLogo = findViewById(R.id.iv_logo);
        llAll = findViewById(R.id.ll_all);
        etTelReset = findViewById(R.id.et_tel_reset);
        etPwdReset = findViewById(R.id.et_pwd_reset);
        etPwdResetRepeat = findViewById(R.id.et_pwd_reset_repeat);
        btnReset = findViewById(R.id.btn_reset);
        btnReset.setOnClickListener(this);
        tvBackLoginReset = findViewById(R.id.tv_back_login_reset);
        tvBackLoginReset.setOnClickListener(this);
        llResetPwd = findViewById(R.id.ll_reset_pwd);
        etTel = findViewById(R.id.et_tel);
        etPwd = findViewById(R.id.et_pwd);
        btnLogin = findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(this);
        tvForgetPwd = findViewById(R.id.tv_forget_pwd);
        tvForgetPwd.setOnClickListener(this);
        tvRegister = findViewById(R.id.tv_register);
        tvRegister.setOnClickListener(this);
        llLogin = findViewById(R.id.ll_login);
        etTelRegister = findViewById(R.id.et_tel_register);
        etPwdRegister = findViewById(R.id.et_pwd_register);
        etPwdRegisterRepeat = findViewById(R.id.et_pwd_register_repeat);
        tvUserAgreement = findViewById(R.id.tv_user_agreement);
        tvUserAgreement.setOnClickListener(this);
        tvPrivacyPolicy = findViewById(R.id.tv_privacy_policy);
        tvPrivacyPolicy.setOnClickListener(this);
        tvDisclaimerAgreement = findViewById(R.id.tv_disclaimer_agreement);
        tvDisclaimerAgreement.setOnClickListener(this);
        btnRegister = findViewById(R.id.btn_register);
        btnRegister.setOnClickListener(this);
        tvBackLoginRegister = findViewById(R.id.tv_back_login_register);
        tvBackLoginRegister.setOnClickListener(this);
        llRegister = findViewById(R.id.ll_register);
        scrollerView = findViewById(R.id.scroller_view);
        etVerifyCodeReset = findViewById(R.id.et_verify_code_reset);
        ivVerifyCodeReset = findViewById(R.id.iv_verify_code_reset);
        ivVerifyCodeReset.setOnClickListener(this);
        etMessageCodeReset = findViewById(R.id.et_message_code_reset);
        btnGetMessageReset = findViewById(R.id.btn_get_message_reset);
        btnGetMessageReset.setOnClickListener(this);
        etVerifyCodeRegister = findViewById(R.id.et_verify_code_register);
        ivVerifyCodeRegister = findViewById(R.id.iv_verify_code_register);
        ivVerifyCodeRegister.setOnClickListener(this);
        etMessageCodeRegister = findViewById(R.id.et_message_code_register);
        btnGetMessageRegister = findViewById(R.id.btn_get_message_register);
        btnGetMessageRegister.setOnClickListener(this);
        cbAgreement = findViewById(R.id.cb_agreement);
        etLoginName = findViewById(R.id.et_login_name);
        etLoginNameReset = findViewById(R.id.et_login_name_reset);
        tvFindLoginName = findViewById(R.id.tv_find_login_name);
        tvFindLoginName.setOnClickListener(this);
        tvFindLoginNameReset = findViewById(R.id.tv_find_login_name_reset);
        tvFindLoginNameReset.setOnClickListener(this);
        llVerifyCodeLogin = findViewById(R.id.ll_verify_code_login);
        etVerifyCodeLogin = findViewById(R.id.et_verify_code_login);
        ivVerifyCodeLogin = findViewById(R.id.iv_verify_code_login);
        ivVerifyCodeLogin.setOnClickListener(this);
        // Widening each panel to one screen makes the start offset of width and every
        // smoothScrollBy of ±width land exactly on a panel edge.
        LinearLayout.LayoutParams loginParams = (LinearLayout.LayoutParams) llLogin.getLayoutParams();
        loginParams.width = width;
        llLogin.setLayoutParams(loginParams);

        LinearLayout.LayoutParams resetParams = (LinearLayout.LayoutParams) llResetPwd.getLayoutParams();
        resetParams.width = width;
        llResetPwd.setLayoutParams(resetParams);

        LinearLayout.LayoutParams registerParams = (LinearLayout.LayoutParams) llRegister.getLayoutParams();
        registerParams.width = width;
        llRegister.setLayoutParams(registerParams);

        // Consuming every touch stops the user from swiping between panels. Only the
        // smoothScrollBy calls in this class move the scroller, which keeps where in step with
        // what is shown.
        scrollerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                return true;
            }
        });
        // The logo is chosen by the integer resource is_oem; the focus listeners below check the
        // separate string resource oem instead.
        if (getResources().getInteger(R.integer.is_oem) == 1) {
            ivLogo.setImageResource(R.mipmap.ic_launcher);
        } else {
            ivLogo.setImageResource(R.drawable.login_logo);
        }
        // When the phone field loses focus, and only while string resource oem is "0", the server
        // is asked how many teams use this number; the answer shows or hides the login name row.
        etTel.setOnFocusChangeListener(((v, hasFocus) -> {
            if (!hasFocus) {
                if (getString(R.string.oem).equals("0")) {
                    checkLoginMultiTeam();
                }
            }
        }));
        // The same check for the reset panel's phone field, which drives the reset panel's own
        // login name row.
        etTelReset.setOnFocusChangeListener(((v, hasFocus) -> {
            if (!hasFocus) {
                if (getString(R.string.oem).equals("0")) {
                    checkResetMultiTeam();
                }
            }
        }));
    }

    @Override
    protected void initVariables() {
        try {
            // A "reLogin" flag shows a toast that the login has expired; a missing or different
            // flag shows nothing, and any exception is swallowed so the screen opens either way.
            String flag = getIntent().getStringExtra("flag");
            if ("reLogin".equals(flag)) {
                CommonUtils.toast("登录失效，请重新登录");
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected void fetchData() {
        // Posting runs this after the first layout pass, when the scroller's content has been
        // measured and can be scrolled.
        scrollerView.post(() -> {
            // Offset width shows the middle panel, login. Register lies one width to the right and
            // reset one width to the left, which matches the directions in goToRegister and
            // goToResetPwd.
            scrollerView.scrollTo(width, 0);
            Animation animation = AnimationUtils.loadAnimation(LoginActivity.this, android.R.anim.fade_in);
            llAll.setAnimation(animation);
            llAll.setVisibility(View.VISIBLE);
            // The register and reset images are fetched at start. The login image is fetched only
            // once its row is showing.
            getRegisterVerifyImage();
            getResetVerifyImage();
        });
        // Runs at once, outside the posted block, so the agreement request does not wait for
        // layout.
        getAgreements();
    }


    /**
     * GETs CHECK_MULTI_TEAM with the untrimmed phone text and no request tag. An error, a null
     * reply or a non-200 code hides the login name row; otherwise the row shows only when "data"
     * holds more than one entry, so two teams show it and one hides it.
     */
    private void checkLoginMultiTeam() {
        OkHttpUtils.get()
                .url(UrlConstants.CHECK_MULTI_TEAM)
                .headers(CommonUtils.getHeader())
                .addParams("tel", etTel.getText().toString())
                .build()
                .execute(new JSONCallBack() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        loginLoginNameState(false);
                    }

                    @Override
                    public void onResponse(JSONObject response, int id) {
                        if (response == null) {
                            loginLoginNameState(false);
                            return;
                        }
                        if (response.getInteger("code") != 200) {
                            loginLoginNameState(false);
                        } else {
                            JSONArray jsonArray = response.getJSONArray("data");
                            loginLoginNameState(jsonArray.size() > 1);
                        }
                    }
                });
    }

    /**
     * Clears etLoginName in both cases, so a name typed for an earlier number is not appended to
     * the next login by login().
     */
    private void loginLoginNameState(boolean show) {
        if (show) {
            etLoginName.setVisibility(View.VISIBLE);
            tvFindLoginName.setVisibility(View.VISIBLE);
        } else {
            etLoginName.setVisibility(View.GONE);
            tvFindLoginName.setVisibility(View.GONE);
        }

        etLoginName.setText("");
    }

    /**
     * Mirror of checkLoginMultiTeam for the reset panel, reading etTelReset and feeding
     * resetLoginNameState.
     */
    private void checkResetMultiTeam() {
        OkHttpUtils.get()
                .url(UrlConstants.CHECK_MULTI_TEAM)
                .headers(CommonUtils.getHeader())
                .addParams("tel", etTelReset.getText().toString())
                .build()
                .execute(new JSONCallBack() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        resetLoginNameState(false);
                    }

                    @Override
                    public void onResponse(JSONObject response, int id) {
                        if (response == null) {
                            resetLoginNameState(false);
                            return;
                        }
                        if (response.getInteger("code") != 200) {
                            resetLoginNameState(false);
                        } else {
                            JSONArray jsonArray = response.getJSONArray("data");
                            resetLoginNameState(jsonArray.size() > 1);
                        }
                    }
                });
    }

    /**
     * Also clears the text. revertResetBtn calls this with false, so a failed reset hides and
     * empties this row until the reset phone field loses focus again.
     */
    private void resetLoginNameState(boolean show) {
        if (show) {
            etLoginNameReset.setVisibility(View.VISIBLE);
            tvFindLoginNameReset.setVisibility(View.VISIBLE);
        } else {
            etLoginNameReset.setVisibility(View.GONE);
            tvFindLoginNameReset.setVisibility(View.GONE);
        }
        etLoginNameReset.setText("");
    }

    /**
     * Handles every doHttp reply for this screen. A null response means no usable reply, a code
     * other than 200 is a refusal whose "message" is toasted, and anything else is success; each
     * case then switches on requestCode.
     */
    @Override
    protected void onHttpRequest(int requestCode, JSONObject response) {
        if (response == null) {
            CommonUtils.toast("网络异常");
            // With no reply, only the submit actions need work: their button is re-enabled, and
            // register and reset fetch a fresh image and vid to replace the ones just sent.
            switch (requestCode) {
                case LOGIN:
                    revertLoginBtn();
                    // The login image is refreshed only while its row is already visible.
                    if (llVerifyCodeLogin.getVisibility() == View.VISIBLE) {
                        getLoginVerifyImage();
                    }
                    break;
                case GET_REGISTER_VERIFY_IMAGE:
                    break;
                case REGISTER:
                    revertRegisterBtn();
                    getRegisterVerifyImage();
                    break;
                case GET_MESSAGE_REGISTER:
                    break;
                case GET_RESET_VERIFY_IMAGE:
                    break;
                case GET_MESSAGE_RESET:
                    break;
                case RESET_PASSWORD:
                    revertResetBtn();
                    getResetVerifyImage();
                    break;
                case GET_AGREEMENTS:
                    break;
                case GET_LOGIN_VERIFY_IMAGE:
                    break;
                default:
                    break;
            }
            return;
        }
        if (response.getIntValue("code") != 200) {
            CommonUtils.toast(response.getString("message"));
            switch (requestCode) {
                case LOGIN:
                    revertLoginBtn();
                    // Code 207 reveals the login image-code row. Nothing here hides it again, so
                    // every later failed login also fetches a new image.
                    int code = response.getIntValue("code");
                    if (code == 207) {
                        llVerifyCodeLogin.setVisibility(View.VISIBLE);
                    }
                    if (llVerifyCodeLogin.getVisibility() == View.VISIBLE) {
                        getLoginVerifyImage();
                    }
                    break;
                case GET_REGISTER_VERIFY_IMAGE:
                    break;
                case REGISTER:
                    revertRegisterBtn();
                    getRegisterVerifyImage();
                    break;
                // A refused SMS request also replaces the image and vid, so the user must type the
                // new code before trying again.
                case GET_MESSAGE_REGISTER:
                    getRegisterVerifyImage();
                    break;
                case GET_RESET_VERIFY_IMAGE:
                    break;
                case GET_MESSAGE_RESET:
                    getResetVerifyImage();
                    break;
                case RESET_PASSWORD:
                    revertResetBtn();
                    getResetVerifyImage();
                    break;
                case GET_AGREEMENTS:
                    break;
                case GET_LOGIN_VERIFY_IMAGE:
                    break;
            }
            return;
        }
        switch (requestCode) {
            case LOGIN:
                revertLoginBtn();
                CommonUtils.toast("登录成功");
                // "data" carries the token and the courier JSON. If it is null, nothing is stored
                // and no screen opens, so the user stays here with the button re-enabled.
                JSONObject json = response.getJSONObject("data");
                if (json != null) {
                    String token = json.getString("token");
                    GlobalVariables.INSTANCE.setToken(token);
                    // The courier JSON is parsed into GlobalVariables and also saved raw under
                    // "user". "state" is read back from the parsed user, so setUser must run
                    // before that line.
                    GlobalVariables.INSTANCE.setUser(JSON.parseObject(json.getString("courier"), User.class));
                    SharedPreferenceUtil.putString("user", json.getString("courier"));
                    SharedPreferenceUtil.putString("token", token);
                    SharedPreferenceUtil.putString("state", GlobalVariables.INSTANCE.getUser().getState());
                }
                // Saved even when data is null. It is the untrimmed phone text, without the "@"
                // suffix that login() may have added.
                SharedPreferenceUtil.putString("shouji", etTel.getText().toString());
                if (json != null) {
                    String needTeam = json.getString("need_select_team");
                    // need_select_team "1" opens CooperationTeamActivity with extra 1. Any other
                    // value opens NormalModeActivity, and this screen finishes in both cases.
                    if (needTeam.equals("1")) {
                        Intent intent = new Intent(this, CooperationTeamActivity.class);
                        intent.putExtra("need_select_team", 1);
                        startActivity(intent);
                        finish();
                        return;
                    }
                    startActivity(new Intent(LoginActivity.this, NormalModeActivity.class));
                    finish();
                }
                break;
            case GET_REGISTER_VERIFY_IMAGE:
                // "data" is a JSON string holding "image" and "vid". The vid is stored even when
                // the image is empty.
                JSONObject registerVerify = JSON.parseObject(response.getString("data"));
                String registerImage = registerVerify.getString("image");
                if (!TextUtils.isEmpty(registerImage)) {
                    // Drops the first 22 characters of "image" and decodes the rest as Base64 into
                    // the picture shown beside the register code field.
                    String imageData = registerImage.substring(22, registerImage.length());
                    Bitmap bm = Base64BitmapUtil.base64ToBitmap(imageData);
                    ivVerifyCodeRegister.setImageBitmap(bm);
                }
                registerVid = registerVerify.getString("vid");
                break;
            case REGISTER:
                // Empties the register form but leaves the agreement box as it was. It then
                // scrolls one panel left back to login and sets where to 0; the register image is
                // not refreshed here.
                etTelRegister.setText("");
                etVerifyCodeRegister.setText("");
                etMessageCodeRegister.setText("");
                etPwdRegister.setText("");
                etPwdRegisterRepeat.setText("");
                revertRegisterBtn();
                CommonUtils.toast("注册成功!");
                scrollerView.smoothScrollBy(-width, 0);
                where = 0;
                break;
            case GET_MESSAGE_REGISTER:
                CommonUtils.toast("短信发送成功");
                // Calls daoJiShi on the register TimeView button after the server accepts the SMS
                // request.
                btnGetMessageRegister.daoJiShi();
                break;
            case GET_RESET_VERIFY_IMAGE:
                JSONObject resetVerify = JSON.parseObject(response.getString("data"));
                String resetImage = resetVerify.getString("image");
                if (!TextUtils.isEmpty(resetImage)) {
                    // Same 22-character strip and Base64 decode as the register image.
                    String imageData = resetImage.substring(22, resetImage.length());
                    Bitmap bm = Base64BitmapUtil.base64ToBitmap(imageData);
                    ivVerifyCodeReset.setImageBitmap(bm);
                }
                resetVid = resetVerify.getString("vid");
                break;
            case GET_MESSAGE_RESET:
                CommonUtils.toast("短信发送成功");
                btnGetMessageReset.daoJiShi();
                break;
            case RESET_PASSWORD:
                etTelReset.setText("");
                etVerifyCodeReset.setText("");
                etMessageCodeReset.setText("");
                etPwdReset.setText("");
                etPwdResetRepeat.setText("");
                revertResetBtn();
                CommonUtils.toast("密码重置成功!");
                // Reset lies left of login, so the way home is one width to the right.
                scrollerView.smoothScrollBy(width, 0);
                where = 0;
                break;
            case GET_AGREEMENTS:
                // The raw "data" string is cached so getAgreements can use it on the next start,
                // then it is parsed into the list.
                SharedPreferenceUtil.putString("agreements", response.getString("data"));
                agreements = JSON.parseArray(response.getString("data"), Agreement.class);
                // The dialog shows once per device: the flag is set right after show, so every
                // later start skips it.
                if (!DeviceConfigUtil.getBoolean("showAgreementDialog", false)) {
                    AgreementDialog dialog = AgreementDialog.newInstance(null);
                    dialog.setOnClick(new AgreementDialog.OnClick() {
                        @Override
                        public void onClickUserAgreement() {
                            Intent intent = new Intent(LoginActivity.this, AgreementActivity.class);
                            // The loop keeps the last entry of type "2"; if no entry matches,
                            // AgreementActivity gets no "agreement" extra. Types "4" and "1" below
                            // work the same way, as in onClick.
                            for (Agreement agreement : agreements) {
                                if (agreement.getAgreement_type().equals("2")) {
                                    intent.putExtra("agreement", agreement);
                                }
                            }
                            startActivity(intent);
                        }

                        @Override
                        public void onClickPrivacyPolicy() {
                            Intent intent = new Intent(LoginActivity.this, AgreementActivity.class);
                            for (Agreement agreement : agreements) {
                                if (agreement.getAgreement_type().equals("4")) {
                                    intent.putExtra("agreement", agreement);
                                }
                            }
                            startActivity(intent);
                        }

                        @Override
                        public void onClickDisclaimerAgreement() {
                            Intent intent = new Intent(LoginActivity.this, AgreementActivity.class);
                            for (Agreement agreement : agreements) {
                                if (agreement.getAgreement_type().equals("1")) {
                                    intent.putExtra("agreement", agreement);
                                }
                            }
                            startActivity(intent);
                        }
                    });
                    dialog.show(getSupportFragmentManager(), "AgreementDialog");
                    DeviceConfigUtil.putBoolean("showAgreementDialog", true);
                }
                break;
            case GET_LOGIN_VERIFY_IMAGE:
                JSONObject loginVerify = JSON.parseObject(response.getString("data"));
                String loginImage = loginVerify.getString("image");
                if (!TextUtils.isEmpty(loginImage)) {
                    // Same 22-character strip and Base64 decode, for the login image row.
                    String imageData = loginImage.substring(22, loginImage.length());
                    Bitmap bm = Base64BitmapUtil.base64ToBitmap(imageData);
                    ivVerifyCodeLogin.setImageBitmap(bm);
                }
                loginVid = loginVerify.getString("vid");
                break;
        }
    }

    /**
     * The cached list is loaded first so the agreement links work before the request returns. The
     * request asks for type "1", and its reply replaces the list.
     */
    private void getAgreements() {
        if (!TextUtils.isEmpty(SharedPreferenceUtil.getString("agreements"))) {
            agreements = JSON.parseArray(SharedPreferenceUtil.getString("agreements"), Agreement.class);
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("type", "1");
        doHttp(GET_AGREEMENTS, HttpMethod.GET, UrlConstants.GET_AGREEMENTS, map, LoginActivity.class);
    }

    /**
     * The button goes busy before any check, so each early return must call revertLoginBtn, or the
     * button stays unclickable.
     */
    private void login() {
        btnLogin.setText("正在登录中...");
        btnLogin.setClickable(false);
        String tel = etTel.getText().toString().trim();
        String pwd = etPwd.getText().toString().trim();

        if (tel.equals("") || pwd.equals("")) {
            revertLoginBtn();
            CommonUtils.toast("请把信息填写完整！");
            return;
        }

        // While the login name row is shown, it must be filled in.
        if (etLoginName.getVisibility() == View.VISIBLE && TextUtils.isEmpty(etLoginName.getText().toString())) {
            revertLoginBtn();
            CommonUtils.toast("请把信息填写完整");
            return;
        }
        // A non-empty login name is appended to the phone: tel "123" with name "abc" is sent as
        // "123@abc".
        if (!TextUtils.isEmpty(etLoginName.getText().toString())) {
            tel += "@" + etLoginName.getText().toString();
        }

        if (!HttpGetUtils.isOpenNetwork(LoginActivity.this)) {
            revertLoginBtn();
            CommonUtils.toast("没有网络连接，请连接网络");
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("tel", tel);
        map.put("password", pwd);
        // loginVid stays "" until a login image has arrived; image_code is whatever is typed, even
        // empty.
        map.put("vid", loginVid);
        map.put("image_code", etVerifyCodeLogin.getText().toString().trim());
        map.put("login_lock", "1");
        doHttp(LOGIN, HttpMethod.POST, UrlConstants.LOGIN, map, LoginActivity.class);
    }

    /**
     * Needs a network and a typed image code, then sends only once registerVid is set; otherwise
     * it does nothing and shows no message. Register sends mess_type "1" and reset sends "2". The
     * phone itself is not checked here.
     */
    private void getRegisterMessage() {
        if (!HttpGetUtils.isOpenNetwork(LoginActivity.this)) {
            CommonUtils.toast("没有网络连接，请连接网络");
            return;
        }
        String tel = etTelRegister.getText().toString().trim();
        String vcode = etVerifyCodeRegister.getText().toString().trim();
        if (vcode.equals("")) {
            CommonUtils.toast("请填写图形校验码!");
            return;
        }
        if (!registerVid.equals("")) {
            HashMap<String, String> map = new HashMap<>();
            map.put("tel", tel);
            map.put("vid", registerVid);
            map.put("image_code", vcode);
            map.put("mess_type", "1");
            map.put("login_terminal", "1");
            map.put("length", "6");
            doHttp(GET_MESSAGE_REGISTER, HttpMethod.POST, UrlConstants.SEND_MESSAGE,
                    map, LoginActivity.class);
        }
    }

    /**
     * Checks run in order: agreement box, empty fields, an 11-character phone, matching passwords,
     * then at least 6 characters. Only the last three also fetch a new image; for example, a
     * 10-character number fails, re-enables the button and replaces the image. The network is
     * checked last, after the map is built.
     */
    private void register() {
        btnRegister.setText("正在注册中...");
        btnRegister.setClickable(false);
        String tel = etTelRegister.getText().toString().trim();
        String message = etMessageCodeRegister.getText().toString().trim();
        String pwd = etPwdRegister.getText().toString().trim();
        String pwdRPT = etPwdRegisterRepeat.getText().toString().trim();
        String verify = etVerifyCodeRegister.getText().toString().trim();
        if (!cbAgreement.isChecked()) {
            revertRegisterBtn();
            CommonUtils.toast("请勾选同意用户协议和隐私政策");
            return;
        }

        if (tel.equals("") || message.equals("") || pwd.equals("") || pwdRPT.equals("")) {
            revertRegisterBtn();
            CommonUtils.toast("请把信息填写完整");
            return;
        }
        if (tel.length() != 11) {
            revertRegisterBtn();
            CommonUtils.toast("电话号码格式不对，请重新输入!");
            getRegisterVerifyImage();
            return;
        }
        if (!pwd.equals(pwdRPT)) {
            revertRegisterBtn();
            CommonUtils.toast("两次密码不匹配，请重新输入！");
            getRegisterVerifyImage();
            return;
        }
        // A 6-character password passes this check, and a 5-character one fails it.
        if (pwd.length() < 6) {
            revertRegisterBtn();
            CommonUtils.toast("密码长度需大于6位！");
            getRegisterVerifyImage();
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("tel", tel);
        map.put("password", pwd);
        map.put("code", message);
        map.put("vid", registerVid);
        map.put("image_code", verify);
        map.put("login_lock", "1");
        if (HttpGetUtils.isOpenNetwork(LoginActivity.this)) {
            doHttp(REGISTER, HttpMethod.POST, UrlConstants.REGISTER, map, LoginActivity.class);
        } else {
            CommonUtils.toast("没有网络连接，请连接网络");
            revertRegisterBtn();
        }
    }

    /**
     * Like getRegisterMessage, but it also enforces the reset login name row and appends "@" plus
     * that name to the phone.
     */
    private void getResetMessage() {
        if (!HttpGetUtils.isOpenNetwork(LoginActivity.this)) {
            CommonUtils.toast("没有网络连接，请连接网络");
            return;
        }
        String tel = etTelReset.getText().toString().trim();
        String vcode = etVerifyCodeReset.getText().toString().trim();
        if (vcode.equals("")) {
            CommonUtils.toast("请填写图形校验码!");
            return;
        }
        if (etLoginNameReset.getVisibility() == View.VISIBLE && TextUtils.isEmpty(etLoginNameReset.getText().toString())) {
            revertLoginBtn();
            CommonUtils.toast("请输入团队标识");
            return;
        }
        if (!TextUtils.isEmpty(etLoginNameReset.getText().toString())) {
            tel += "@" + etLoginNameReset.getText().toString();
        }

        if (!resetVid.equals("")) {
            HashMap<String, String> map = new HashMap<>();
            map.put("tel", tel);
            map.put("vid", resetVid);
            map.put("image_code", vcode);
            map.put("mess_type", "2");
            map.put("login_terminal", "1");
            map.put("length", "6");
            doHttp(GET_MESSAGE_RESET, HttpMethod.POST, UrlConstants.SEND_MESSAGE,
                    map, LoginActivity.class);
        }
    }

    /**
     * Unlike register(), the phone length is not checked. The login name is appended as in login()
     * before the passwords are compared.
     */
    private void resetPwd() {
        btnReset.setText("正在重置中...");
        btnReset.setClickable(false);
        String tel = etTelReset.getText().toString().trim();
        String message = etMessageCodeReset.getText().toString().trim();
        String pwd = etPwdReset.getText().toString().trim();
        String pwdCFM = etPwdResetRepeat.getText().toString().trim();
        String verify = etVerifyCodeReset.getText().toString().trim();
        if (tel.equals("") || message.equals("") || pwd.equals("") || pwdCFM.equals("")) {
            revertResetBtn();
            CommonUtils.toast("请把信息填写完整");
            return;
        }
        if (etLoginNameReset.getVisibility() == View.VISIBLE && TextUtils.isEmpty(etLoginNameReset.getText().toString())) {
            revertResetBtn();
            CommonUtils.toast("请把信息填写完整");
            return;
        }
        if (!TextUtils.isEmpty(etLoginNameReset.getText().toString())) {
            tel += "@" + etLoginNameReset.getText().toString();
        }
        if (!pwd.equals(pwdCFM)) {
            revertResetBtn();
            CommonUtils.toast("两次密码不匹配，请重新输入！");
            getResetVerifyImage();
            return;
        }
        if (pwd.length() < 6) {
            revertResetBtn();
            CommonUtils.toast("密码长度需大于6位！");
            getResetVerifyImage();
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("tel", tel);
        map.put("password", pwd);
        map.put("code", message);
        map.put("login_terminal", "1");
        map.put("vid", resetVid);
        map.put("image_code", verify);
        map.put("login_lock", "1");
        if (HttpGetUtils.isOpenNetwork(LoginActivity.this)) {
            doHttp(RESET_PASSWORD, HttpMethod.POST, UrlConstants.FORGET_PASSWORD, map, LoginActivity.class);
        } else {
            CommonUtils.toast("没有网络连接，请连接网络");
            revertResetBtn();
        }
    }

    /**
     * All three images come from the same URL. Their request codes keep the replies apart, so each
     * panel's picture and vid update on their own.
     */
    private void getRegisterVerifyImage() {
        doHttp(GET_REGISTER_VERIFY_IMAGE, HttpMethod.GET, UrlConstants.GET_IMAGE_VERIFY, null, LoginActivity.class);
    }

    private void getResetVerifyImage() {
        doHttp(GET_RESET_VERIFY_IMAGE, HttpMethod.GET, UrlConstants.GET_IMAGE_VERIFY, null, LoginActivity.class);
    }


    private void getLoginVerifyImage() {
        doHttp(GET_LOGIN_VERIFY_IMAGE, HttpMethod.GET, UrlConstants.GET_IMAGE_VERIFY, null, LoginActivity.class);
    }

    /**
     * Register lies right of login; where 1 tells onBackPressed to scroll left.
     */
    private void goToRegister() {
        scrollerView.smoothScrollBy(width, 0);
        where = 1;
    }

    /**
     * Reset lies left of login; where -1 tells onBackPressed to scroll right.
     */
    private void goToResetPwd() {
        scrollerView.smoothScrollBy(-width, 0);
        where = -1;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The two back links undo goToRegister and goToResetPwd, scrolling opposite ways and
            // setting where to 0.
            case R.id.tv_back_login_register:
                scrollerView.smoothScrollBy(-width, 0);
                where = 0;
                break;
            case R.id.tv_back_login_reset:
                scrollerView.smoothScrollBy(width, 0);
                where = 0;
                break;
            case R.id.tv_register:
                goToRegister();
                break;
            case R.id.tv_forget_pwd:
                goToResetPwd();
                break;
            case R.id.btn_get_message_reset:
                getResetMessage();
                break;
            case R.id.btn_reset:
                resetPwd();
                break;
            case R.id.btn_get_message_register:
                getRegisterMessage();
                break;
            case R.id.btn_register:
                register();
                break;
            case R.id.btn_login:
                login();
                break;
            case R.id.iv_verify_code_reset:
                getResetVerifyImage();
                break;
            case R.id.iv_verify_code_register:
                getRegisterVerifyImage();
                break;
            case R.id.iv_verify_code_login:
                getLoginVerifyImage();
                break;
            case R.id.tv_user_agreement:
                Intent userIntent = new Intent(LoginActivity.this, AgreementActivity.class);
                // Same type lookup as the dialog's handlers: "2" here, "4" and "1" for the next
                // two links.
                for (Agreement agreement : agreements) {
                    if (agreement.getAgreement_type().equals("2")) {
                        userIntent.putExtra("agreement", agreement);
                    }
                }
                startActivity(userIntent);
                break;
            case R.id.tv_privacy_policy:
                Intent privacyIntent = new Intent(LoginActivity.this, AgreementActivity.class);
                for (Agreement agreement : agreements) {
                    if (agreement.getAgreement_type().equals("4")) {
                        privacyIntent.putExtra("agreement", agreement);
                    }
                }
                startActivity(privacyIntent);
                break;
            case R.id.tv_disclaimer_agreement:
                Intent disclaimerIntent = new Intent(LoginActivity.this, AgreementActivity.class);
                for (Agreement agreement : agreements) {
                    if (agreement.getAgreement_type().equals("1")) {
                        disclaimerIntent.putExtra("agreement", agreement);
                    }
                }
                startActivity(disclaimerIntent);
                break;
            case R.id.tv_find_login_name:
                // Opens CheckMultiTeamActivity with the raw login phone text.
                Intent intent = new Intent(LoginActivity.this, CheckMultiTeamActivity.class);
                intent.putExtra("tel", etTel.getText().toString());
                startActivity(intent);
                break;
            case R.id.tv_find_login_name_reset:
                Intent forgetIntent = new Intent(LoginActivity.this, CheckMultiTeamActivity.class);
                forgetIntent.putExtra("tel", etTelReset.getText().toString());
                startActivity(forgetIntent);
                break;
        }
    }

    /**
     * Undoes the busy state set at the start of login().
     */
    private void revertLoginBtn() {
        btnLogin.setText("登录");
        btnLogin.setClickable(true);
    }

    private void revertResetBtn() {
        btnReset.setText("重置密码");
        btnReset.setClickable(true);
        // Also hides and clears the reset login name row, so it shows again only after
        // checkResetMultiTeam runs once more.
        resetLoginNameState(false);
    }

    private void revertRegisterBtn() {
        btnRegister.setText("注册");
        btnRegister.setClickable(true);
    }

    /**
     * 0 means login, 1 register and -1 reset. It is set beside every panel scroll, so
     * onBackPressed scrolls the right way; any other value makes back do nothing.
     */
    private int where = 0;

    @Override
    public void onBackPressed() {
        // From a side panel, back scrolls home to login instead of leaving; only from login does
        // the default back run.
        switch (where) {
            case 0:
                super.onBackPressed();
                break;
            case 1:
                scrollerView.smoothScrollBy(-width, 0);
                where = 0;
                break;
            case -1:
                scrollerView.smoothScrollBy(width, 0);
                where = 0;
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels OkHttpUtils requests whose tag is LoginActivity.class, the value every doHttp
        // call here passes. The multi-team checks are built without a tag.
        OkHttpUtils.getInstance().cancelTag(LoginActivity.class);
    }

}
