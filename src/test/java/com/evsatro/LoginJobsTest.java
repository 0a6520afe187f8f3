/*
 * Drives LoginActivity under Robolectric and follows it into the screens it starts: it types into
 * fields, clicks, then checks toasts, view visibility, the next started Intent, and what ended up
 * in SharedPreferenceUtil, GlobalVariables.INSTANCE and the test server. Captcha and SMS answers
 * come from the server by id. That id is read from LoginActivity's private loginVid, registerVid
 * and resetVid fields through the reflective get helper. Replies arrive asynchronously, so each
 * step that waits on one goes through waitUntil before asserting. The panel helper finishes the
 * horizontal scroll and turns its offset into -1, 0 or 1 for the reset, login or register panel.
 */
package com.evsatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.evsatro.activity.AgreementActivity;
import com.evsatro.activity.CheckMultiTeamActivity;
import com.evsatro.activity.CooperationTeamActivity;
import com.evsatro.activity.LoginActivity;
import com.evsatro.global.GlobalVariables;
import com.evsatro.normalMode.activities.NormalModeActivity;
import com.evsatro.util.SharedPreferenceUtil;
import com.example.runfastpeisong.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collection;

import cn.jpush.android.api.JPushInterface;

/**
 * The jobs of the login screen, each driven from the app's start against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest extends AppTestBase {

    @Test // login stores the courier; empty fields and no network re-enable the button
    public void loginStoresCourierAndOpensMainScreen() {
        LoginActivity a = open();
        Button btn = a.findViewById(R.id.btn_login);
        // Only the phone is typed, so the password is still empty and this first click must fail
        // the completeness check.
        type(a, R.id.et_tel, "13800000003");
        click(a, R.id.btn_login);
        assertEquals("请把信息填写完整！", ShadowToast.getTextOfLatestToast());
        // A failed check must leave the button clickable again, or the courier could not retry.
        assertTrue(btn.isClickable());
        type(a, R.id.et_pwd, "123456");
        // The real network info is kept so the same object can be restored once the offline case
        // has been checked.
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        NetworkInfo net = cm.getActiveNetworkInfo();
        // A null active network is how the app is made to see no connection at all.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(a, R.id.btn_login);
        assertEquals("没有网络连接，请连接网络", ShadowToast.getTextOfLatestToast());
        assertTrue(btn.isClickable());
        shadowOf(cm).setActiveNetworkInfo(net);
        click(a, R.id.btn_login);
        // With both fields filled and the network back, login goes straight to NormalModeActivity
        // because this phone has a single account with a team.
        assertOpens(NormalModeActivity.class, next(a));
        assertEquals(GlobalVariables.INSTANCE.getToken(), SharedPreferenceUtil.getString("token"));
        assertFalse(SharedPreferenceUtil.getString("token").isEmpty());
        // This phone's account is expected to map to courier id 4, and its JSON is stored under
        // "user".
        assertEquals("4", GlobalVariables.INSTANCE.getUser().getCourier_id());
        assertTrue(SharedPreferenceUtil.getString("user").contains("\"login_name\":\"wang\""));
        // Four values are persisted on success: token, the user JSON, state "0" and the phone
        // under "shouji".
        assertEquals("0", SharedPreferenceUtil.getString("state"));
        assertEquals("13800000003", SharedPreferenceUtil.getString("shouji"));
    }

    @Test // the third wrong password (207) shows the image-code row; the next login carries the code
    public void repeatedWrongPasswordsAskForImageCode() {
        LoginActivity a = open();
        Button btn = a.findViewById(R.id.btn_login);
        View row = a.findViewById(R.id.ll_verify_code_login);
        type(a, R.id.et_tel, "13800000003");
        type(a, R.id.et_pwd, "000000");
        // Each of the three wrong attempts must find the image-code row still hidden before its
        // click.
        for (int i = 0; i < 3; i++) {
            assertEquals(View.GONE, row.getVisibility());
            click(a, R.id.btn_login);
            // Waiting for the button to be clickable again is how the test knows that attempt's
            // reply has been handled.
            waitUntil(() -> btn.isClickable());
        }
        // The row becomes visible only after the third failure, which answers with code 207.
        assertEquals(View.VISIBLE, row.getVisibility());
        waitUntil(() -> !field(a, "loginVid").isEmpty());
        assertTrue(((ImageView) a.findViewById(R.id.iv_verify_code_login)).getDrawable() instanceof BitmapDrawable);
        type(a, R.id.et_pwd, "123456");
        type(a, R.id.et_verify_code_login, server.captchaCode(field(a, "loginVid")));
        click(a, R.id.btn_login);
        assertOpens(NormalModeActivity.class, next(a));
    }

    @Test // a shared phone shows the login-name field, lists its accounts and logs in as tel@name
    public void sharedPhoneAsksForLoginName() {
        LoginActivity a = open();
        View name = a.findViewById(R.id.et_login_name);
        type(a, R.id.et_tel, "13800000001");
        // Moving focus off the phone field is what makes the screen look up how many accounts
        // share the number.
        leave(a, R.id.et_tel, R.id.et_pwd);
        waitUntil(() -> name.getVisibility() == View.VISIBLE);
        click(a, R.id.tv_find_login_name);
        // The "find login name" link passes the phone as the "tel" extra, and that same intent is
        // then used to launch the account list.
        Intent intent = next(a);
        assertEquals("13800000001", intent.getStringExtra("tel"));
        LinearLayout accounts = launch(CheckMultiTeamActivity.class, intent).findViewById(R.id.ll_accounts);
        // Two accounts share this phone, and each row shows its team and its login name.
        waitUntil(() -> accounts.getChildCount() == 2);
        assertEquals("团队：东城配送队  登录名：east", text(accounts.getChildAt(0)));
        assertEquals("团队：西城配送队  登录名：west", text(accounts.getChildAt(1)));
        // A name is typed on purpose, so the next step can prove that switching to a
        // single-account phone both hides and clears the field.
        type(a, R.id.et_login_name, "west");
        type(a, R.id.et_tel, "13800000003");
        leave(a, R.id.et_tel, R.id.et_pwd);
        waitUntil(() -> name.getVisibility() == View.GONE && ((TextView) name).length() == 0);
        // Going back to the shared phone must show the name field again, now empty.
        type(a, R.id.et_tel, "13800000001");
        leave(a, R.id.et_tel, R.id.et_pwd);
        waitUntil(() -> name.getVisibility() == View.VISIBLE);
        type(a, R.id.et_pwd, "654321");
        click(a, R.id.btn_login);
        // An empty login name gives this toast, which differs from the empty-password toast only
        // by its missing final mark.
        assertEquals("请把信息填写完整", ShadowToast.getTextOfLatestToast());
        type(a, R.id.et_login_name, "west");
        click(a, R.id.btn_login);
        assertOpens(NormalModeActivity.class, next(a));
        // Logging in as tel@west picks courier 2, not the courier 4 of the single-account phone.
        assertEquals("2", GlobalVariables.INSTANCE.getUser().getCourier_id());
    }

    @Test // a courier with no team picks one, then the main screen opens
    public void courierWithoutTeamPicksOne() {
        // This phone's courier has no team, so the login does not open the main screen but
        // CooperationTeamActivity.
        Intent intent = login("13800000002", "123456");
        assertOpens(CooperationTeamActivity.class, intent);
        CooperationTeamActivity c = launch(CooperationTeamActivity.class, intent);
        LinearLayout teams = c.findViewById(R.id.ll_teams);
        // Three teams are listed, and child 1 is the second one, whose id is "2".
        waitUntil(() -> teams.getChildCount() == 3);
        assertEquals("西城配送队", text(teams.getChildAt(1)));
        teams.getChildAt(1).performClick();
        assertOpens(NormalModeActivity.class, next(c));
        // The pick is saved both on the server's courier record and in the in-memory user before
        // the main screen opens.
        assertEquals("2", server.courier("13800000002").getString("team_id"));
        assertEquals("2", GlobalVariables.INSTANCE.getUser().getTeam_id());
    }

    @Test // captcha, SMS code with countdown, register, back on login, the new account logs in
    public void registerThenLogIn() {
        LoginActivity a = open();
        click(a, R.id.tv_register);
        // 1 means the scroll has settled on the register panel.
        assertEquals(1, panel(a));
        type(a, R.id.et_tel_register, "13912345678");
        // registerVid was loaded when the screen opened, so its answer can be typed before asking
        // for the SMS.
        type(a, R.id.et_verify_code_register, server.captchaCode(field(a, "registerVid")));
        click(a, R.id.btn_get_message_register);
        waitForToast("短信发送成功");
        Button sms = a.findViewById(R.id.btn_get_message_register);
        // The SMS button is disabled while its countdown runs.
        assertFalse(sms.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // After 20 s the label reads 40s or 41s, depending on how the one-second ticks fall, so
        // the countdown started near 60 s.
        assertTrue(sms.getText().toString().matches("4[01]s"));
        // Another 41 s makes 61 s in all, which is past the countdown, so the button is enabled
        // again with its first label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
        assertTrue(sms.isEnabled());
        assertEquals("获取验证码", sms.getText().toString());
        type(a, R.id.et_message_code_register, server.lastSmsCode("13912345678"));
        type(a, R.id.et_pwd_register, "abc123");
        type(a, R.id.et_pwd_register_repeat, "abc123");
        ((CheckBox) a.findViewById(R.id.cb_agreement)).setChecked(true);
        click(a, R.id.btn_register);
        waitForToast("注册成功!");
        // A successful registration scrolls back to the login panel (0).
        assertEquals(0, panel(a));
        type(a, R.id.et_tel, "13912345678");
        type(a, R.id.et_pwd, "abc123");
        click(a, R.id.btn_login);
        // A freshly registered courier has no team yet, so login leads to team selection.
        assertOpens(CooperationTeamActivity.class, next(a));
    }

    @Test // unticked agreement, bad phone length, differing and short passwords each stop register
    public void registerChecksItsFields() {
        LoginActivity a = open();
        click(a, R.id.tv_register);
        // Each row holds phone, password, repeat and the toast expected; the first row fails only
        // because the agreement box is still unticked.
        String[][] cases = {{"13912345678", "abcdef", "abcdef", "请勾选同意用户协议和隐私政策"},
                {"1391234567", "abcdef", "abcdef", "电话号码格式不对，请重新输入!"},
                {"13912345678", "abcdef", "abcdeg", "两次密码不匹配，请重新输入！"},
                {"13912345678", "abcde", "abcde", "密码长度需大于6位！"}};
        // The SMS code is filled once, so it never becomes the reason a case fails.
        type(a, R.id.et_message_code_register, "123456");
        // After each case the box is ticked, so every later row can only fail on its own field: a
        // 10-digit phone, differing passwords, or a 5-character password.
        for (String[] c : cases) {
            type(a, R.id.et_tel_register, c[0]);
            type(a, R.id.et_pwd_register, c[1]);
            type(a, R.id.et_pwd_register_repeat, c[2]);
            click(a, R.id.btn_register);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
            // Each rejected attempt must leave the register button clickable again.
            assertTrue(a.findViewById(R.id.btn_register).isClickable());
            ((CheckBox) a.findViewById(R.id.cb_agreement)).setChecked(true);
        }
    }

    @Test // reset the password of a shared phone (tel@name), then log in with it
    public void resetPasswordThenLogIn() {
        LoginActivity a = open();
        click(a, R.id.tv_forget_pwd);
        // -1 means the reset panel, which sits to the left of login.
        assertEquals(-1, panel(a));
        type(a, R.id.et_tel_reset, "13800000001");
        // Leaving the reset phone field triggers the same shared-phone lookup as on the login
        // panel.
        leave(a, R.id.et_tel_reset, R.id.et_verify_code_reset);
        View resetName = a.findViewById(R.id.et_login_name_reset);
        waitUntil(() -> resetName.getVisibility() == View.VISIBLE);
        type(a, R.id.et_login_name_reset, "west");
        type(a, R.id.et_verify_code_reset, server.captchaCode(field(a, "resetVid")));
        click(a, R.id.btn_get_message_reset);
        waitForToast("短信发送成功");
        // For a shared phone the server keys the SMS code by tel@name, not by the bare phone.
        type(a, R.id.et_message_code_reset, server.lastSmsCode("13800000001@west"));
        type(a, R.id.et_pwd_reset, "abcdef");
        type(a, R.id.et_pwd_reset_repeat, "abcdef");
        click(a, R.id.btn_reset);
        waitForToast("密码重置成功!");
        // A successful reset returns to the login panel, where the new password is then used.
        assertEquals(0, panel(a));
        type(a, R.id.et_tel, "13800000001");
        leave(a, R.id.et_tel, R.id.et_pwd);
        waitUntil(() -> a.findViewById(R.id.et_login_name).getVisibility() == View.VISIBLE);
        type(a, R.id.et_login_name, "west");
        type(a, R.id.et_pwd, "abcdef");
        click(a, R.id.btn_login);
        assertOpens(NormalModeActivity.class, next(a));
        assertEquals("2", GlobalVariables.INSTANCE.getUser().getCourier_id());
    }

    @Test // the first-run dialog (once per device) and the screen's links open each agreement; cached
    public void agreementsOpenFromDialogAndLinks() {
        // The screen is launched directly instead of through open, because this test waits on the
        // agreement dialog rather than on the captchas.
        LoginActivity a = launch(LoginActivity.class, new Intent());
        waitUntil(() -> dialog(a) != null && dialog(a).getView() != null);
        // The fetched agreements are cached in preferences under "agreements".
        assertTrue(SharedPreferenceUtil.getString("agreements").contains("隐私政策"));
        int[] links = {R.id.tv_user_agreement, R.id.tv_privacy_policy, R.id.tv_disclaimer_agreement};
        // Each row is a title and the start of its content, in the same order as links.
        String[][] texts = {{"用户协议", "注册即表示"}, {"隐私政策", "平台仅在"}, {"免责声明", "骑手在配送"}};
        for (int i = 0; i < 3; i++) {
            // Both the dialog's link and the screen's own link must open the same agreement.
            dialog(a).getView().findViewById(links[i]).performClick();
            assertAgreement(next(a), texts[i]);
            click(a, links[i]);
            assertAgreement(next(a), texts[i]);
        }
        // Agreeing dismisses the dialog and records that this device has agreed.
        dialog(a).getView().findViewById(R.id.btn_agree).performClick();
        waitUntil(() -> dialog(a) == null);
        // The cache is emptied to "[]", so the second launch must fetch again while still showing
        // no dialog, since the agreement was given once already.
        SharedPreferenceUtil.putString("agreements", "[]");
        LoginActivity b = launch(LoginActivity.class, new Intent());
        waitUntil(() -> SharedPreferenceUtil.getString("agreements").contains("用户协议"));
        assertNull(dialog(b));
    }

    @Test // a 401 reply clears the courier, removes push aliases and tags, and brings back login
    public void expiredTokenBringsBackLogin() {
        Intent main = login("13800000003", "123456");
        NormalModeActivity m = launch(NormalModeActivity.class, main);
        // A non-null alias and the visible tab dot show that push registration and the first list
        // load have both happened.
        waitUntil(() -> GlobalVariables.INSTANCE.getAlias() != null
                && m.findViewById(R.id.tv_dot_2).getVisibility() == View.VISIBLE);
        assertTrue(tags().contains("team_1"));
        // An invalid token makes the next request come back 401.
        GlobalVariables.INSTANCE.setToken("expired");
        // Tapping the duty switch is just a way to cause a request that carries the invalid token.
        click(m, R.id.sw_work);
        waitUntil(() -> {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return i != null && "reLogin".equals(i.getStringExtra("flag"));
        });
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertOpens(LoginActivity.class, intent);
        // A 401 clears isone and the token, keeps havesetphone true, and drops the in-memory user.
        assertFalse(SharedPreferenceUtil.getBoolean("isone"));
        assertTrue(SharedPreferenceUtil.getBoolean("havesetphone", false));
        assertEquals("", SharedPreferenceUtil.getString("token"));
        assertNull(GlobalVariables.INSTANCE.getUser());
        waitUntil(() -> tags().isEmpty());
        // The push service's private aliases set must be empty, and get(null, "alias") reads
        // JPushInterface's static alias, which must be null.
        assertTrue(((Collection<?>) get(PushServiceFactory.getCloudPushService(), "aliases")).isEmpty());
        assertNull(get(null, "alias"));
        LoginActivity again = launch(LoginActivity.class, intent);
        // Relaunching with the reLogin intent shows the expired-login toast and refetches the
        // agreements without the dialog.
        waitForToast("登录失效，请重新登录");
        waitUntil(() -> SharedPreferenceUtil.getString("agreements").contains("用户协议"));
        assertNull(dialog(again));
    }

    @Test // back from register or reset scrolls to login; back from login leaves
    public void backScrollsToLoginThenLeaves() {
        // Each pair is the link that opens a side panel and the panel number that link must reach.
        for (int[] side : new int[][]{{R.id.tv_register, 1}, {R.id.tv_forget_pwd, -1}}) {
            LoginActivity a = open();
            click(a, side[0]);
            assertEquals(side[1], panel(a));
            // From a side panel, back only scrolls to login; a second back finishes the activity.
            a.onBackPressed();
            assertEquals(0, panel(a));
            assertFalse(a.isFinishing());
            a.onBackPressed();
            assertTrue(a.isFinishing());
        }
    }

    /** Starts the login screen and waits for its register and reset captchas. */
    private LoginActivity open() {
        LoginActivity a = launch(LoginActivity.class, new Intent());
        // These ids are set when the register and reset captchas load, and tests read them to ask
        // the server for the answers.
        waitUntil(() -> !field(a, "registerVid").isEmpty() && !field(a, "resetVid").isEmpty());
        return a;
    }

    private static void assertOpens(Class<?> type, Intent intent) {
        // Only the component's class name is compared, so the intent's extras and flags are left
        // unchecked.
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static Intent next(Activity a) {
        // Peeking first keeps waitUntil from removing the intent before it is returned.
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /** Moves focus from one field to another, as leaving the field does. */
    private static void leave(Activity a, int from, int to) {
        a.findViewById(from).requestFocus();
        a.findViewById(to).requestFocus();
    }

    /** Runs the panels' scroll to its end, as drawn frames would; the panel shown: -1 reset, 0 login, 1 register. */
    private static int panel(LoginActivity a) {
        HorizontalScrollView scroller = a.findViewById(R.id.scroller_view);
        // Robolectric draws no frames, so 60 steps of 16 ms (about 960 ms) with computeScroll push
        // the scroller through its animation.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            scroller.computeScroll();
        }
        // With panel width W, scrollX 0, W and 2W give -1, 0 and 1, so reset is left, login middle
        // and register right.
        return scroller.getScrollX() / scroller.getWidth() - 1;
    }

    private void assertAgreement(Intent intent, String[] want) {
        AgreementActivity ag = launch(AgreementActivity.class, intent);
        assertEquals(want[0], text(ag.findViewById(R.id.tv_title)));
        assertTrue(text(ag.findViewById(R.id.tv_content)).startsWith(want[1]));
    }

    private static DialogFragment dialog(LoginActivity a) {
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("AgreementDialog");
    }

    private static String tags() {
        // A one-slot array lets the anonymous callback hand back its result.
        String[] out = new String[1];
        PushServiceFactory.getCloudPushService().listTags(CloudPushService.DEVICE_TARGET, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                out[0] = response;
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                out[0] = errorCode;
            }
        });
        waitUntil(() -> out[0] != null);
        return out[0];
    }

    private static String field(LoginActivity a, String name) {
        return (String) get(a, name);
    }

    /** A private field of the object, or a static one of JPushInterface when the object is null. */
    private static Object get(Object o, String name) {
        try {
            // A null object switches the lookup to JPushInterface's static fields, and f.get(null)
            // then reads the static value.
            Field f = (o == null ? JPushInterface.class : o.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become an AssertionError, so a renamed field fails the test
            // instead of needing a throws clause.
            throw new AssertionError(e);
        }
    }
}
