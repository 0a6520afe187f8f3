/*
 * Robolectric tests that drive the order search screen and the settings screens against the test
 * server inherited from AppTestBase, always signed in as the courier WANG. Each test opens a
 * screen from the main screen by clicking a view and launching the Intent it started, acts through
 * real widgets, then checks both the screen and the server's stored courier or order JSON. Screens
 * that must be paused and resumed later are built through keep, which registers their controllers
 * in kept so the @After method can tear them down. Order lists are read through prices and row,
 * which treat the adapter's last item as a non-order row and skip it.
 */
package com.evsatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.evsatro.activity.CourierOrderSettingActivity;
import com.evsatro.activity.GrabSwipeButtonSettingActivity;
import com.evsatro.activity.GroupOrderSettingActivity;
import com.evsatro.activity.HandRefreshSettingActivity;
import com.evsatro.activity.MsgRingSettingActivity;
import com.evsatro.activity.OpenChatSettingActivity;
import com.evsatro.activity.OrderSettingActivity;
import com.evsatro.activity.PushSettingActivity;
import com.evsatro.activity.SetGroupListStyleActivity;
import com.evsatro.activity.ShowOrderNoteSettingActivity;
import com.evsatro.activity.SpeakInfoActivity;
import com.evsatro.global.GlobalVariables;
import com.evsatro.normalMode.activities.NormalModeActivity;
import com.evsatro.normalMode.activities.SearchOrderActivity;
import com.evsatro.util.PushHelper;
import com.evsatro.util.SharedPreferenceUtil;
import com.example.runfastpeisong.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.reactivex.disposables.Disposable;

/**
 * The search screen and the settings screens, each opened from the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchAndSettingsTest extends AppTestBase {
    /**
     * Phone number used both to log in and as the key for server.courier lookups, so server-side
     * assertions always read the signed-in courier's record.
     */
    private static final String WANG = "13800000003";
    private final List<ActivityController<?>> kept = new ArrayList<>();

    /**
     * Drives each kept controller through pause, stop and destroy in lifecycle order after every
     * test.
     */
    @After
    public void destroyKept() {
        for (ActivityController<?> controller : kept) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void searchListsTheCouriersMatchesOrTheEmptyView() {
        SearchOrderActivity search = launch(SearchOrderActivity.class, open(main(), R.id.tv_search));
        RecyclerView list = search.findViewById(R.id.recycler_view);
        View empty = search.findViewById(R.id.ll_no_order);
        search(search, "园区");
        // Six adapter items means five orders plus the trailing non-order item that prices and row
        // skip.
        waitUntil(() -> list.getAdapter().getItemCount() == 6);
        // open 1001 and wang's active 1003, 1004, 1005, 1007; not delivered 1008 nor east's 1010
        assertEquals(Arrays.asList("¥25.50", "¥32.00", "¥41.00", "¥28.00", "¥19.90"), prices(list));
        assertEquals(View.GONE, empty.getVisibility());
        // A query with no match leaves only that trailing item, so the count falls to 1 while the
        // empty view becomes visible.
        search(search, "没有这家店");
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void searchRowActionsRerunTheSearch() {
        SearchOrderActivity search = launch(SearchOrderActivity.class, open(main(), R.id.tv_search));
        RecyclerView list = search.findViewById(R.id.recycler_view);
        // Coordinates are set in GlobalVariables before the first row actions, and changed again
        // before the delivery step, so each action runs with the position in force when it is
        // clicked.
        GlobalVariables.INSTANCE.setLongitude(120.16);
        GlobalVariables.INSTANCE.setLatitude(30.275);
        search(search, "园区");
        waitUntil(() -> list.getAdapter().getItemCount() == 6);
        // Accepting the ¥32.00 order must swap its row to the arrive button; arriving on ¥41.00
        // must swap that row to the leave button.
        row(list, "¥32.00").findViewById(R.id.btn_accept).performClick();
        waitForToast("收单成功");
        waitUntil(() -> row(list, "¥32.00").findViewById(R.id.btn_arrive).getVisibility() == View.VISIBLE);
        row(list, "¥41.00").findViewById(R.id.btn_arrive).performClick();
        waitForToast("商家已收到通知");
        waitUntil(() -> row(list, "¥41.00").findViewById(R.id.btn_leave).getVisibility() == View.VISIBLE);

        GlobalVariables.INSTANCE.setLongitude(120.17);
        GlobalVariables.INSTANCE.setLatitude(30.28);
        row(list, "¥28.00").findViewById(R.id.btn_over).performClick();
        // Confirming the delivery prompt opens the receipt-code dialog, looked up by its fragment
        // tag once it has been added.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> search.getSupportFragmentManager().findFragmentByTag("ReceiptCodeDialog") != null);
        DialogFragment dialog = (DialogFragment) search.getSupportFragmentManager().findFragmentByTag("ReceiptCodeDialog");
        ViewGroup pin = dialog.getView().findViewById(R.id.pin_view);
        // The pin view holds four EditText children, one per digit, so each gets one character of
        // "1234".
        for (int i = 0; i < 4; i++) {
            ((EditText) pin.getChildAt(i)).setText(String.valueOf("1234".charAt(i)));
        }
        dialog.getView().findViewById(R.id.btn_confirm).performClick();
        waitForToast("送达成功");
        // A delivered order leaves the search results, so the count drops from 6 to 5 and the
        // server marks order 1005, the ¥28.00 row, with status 4.
        waitUntil(() -> list.getAdapter().getItemCount() == 5);
        assertFalse(prices(list).contains("¥28.00"));
        assertEquals(4, server.order("1005").getIntValue("status"));
    }

    @Test
    public void searchCabinetCancelStopsTheEarlierPolling() {
        // Orders 1003 and 1004 are seeded with a cabinet state and box ids so their rows offer the
        // cancel-put-meal button.
        server.order("1003").fluentPut("status", 2).fluentPut("cupboard_status", 1).put("box_id", "B1");
        server.order("1004").fluentPut("cupboard_status", 1).put("box_id", "B2");
        SearchOrderActivity search = launch(SearchOrderActivity.class, open(main(), R.id.tv_search));
        RecyclerView list = search.findViewById(R.id.recycler_view);
        search(search, "园区");
        waitUntil(() -> list.getAdapter().getItemCount() == 6);
        row(list, "¥32.00").findViewById(R.id.btn_cancel_put_meal).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> cabinetLoop(search) != null);
        // The Disposable returned for the first cancel is held so the test can check that starting
        // a second cancel disposes it rather than leaving two polls running.
        Disposable first = cabinetLoop(search);
        row(list, "¥41.00").findViewById(R.id.btn_cancel_put_meal).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> cabinetLoop(search) != first);
        assertTrue(first.isDisposed());
    }

    @Test
    public void orderSettingsShowEachValueAndOpenEachEditor() {
        ActivityController<OrderSettingActivity> summary = keep(OrderSettingActivity.class, open(main(), R.id.tv_order_setting));
        OrderSettingActivity s = summary.get();
        assertTexts(s, "不显示", "按单显示", "点击抢单", "最新优先", "状态最新优先", "显示", "不显示");
        // The rows, the editor classes below and the summary TextViews in assertTexts share one
        // order, so index i means the same setting in all three arrays.
        int[] rows = {R.id.ll_hand_refresh, R.id.ll_set_group_list_style, R.id.ll_set_grab_button_style,
                R.id.ll_group_order, R.id.ll_courier_order, R.id.ll_show_order_note, R.id.ll_open_chat};
        Class<?>[] editors = {HandRefreshSettingActivity.class, SetGroupListStyleActivity.class,
                GrabSwipeButtonSettingActivity.class, GroupOrderSettingActivity.class, CourierOrderSettingActivity.class,
                ShowOrderNoteSettingActivity.class, OpenChatSettingActivity.class};
        // Each row click records its started Intent, checked against the matching editor class
        // before any editor is launched.
        Intent[] next = new Intent[rows.length];
        for (int i = 0; i < rows.length; i++) {
            next[i] = open(s, rows[i]);
            assertEquals(editors[i].getName(), next[i].getComponent().getClassName());
        }

        // Radio-based editors save through btn_save, while the group-order editor saves as soon as
        // an option is clicked, so the test waits for its check icon to move from option 0 to
        // option 1.
        Activity hand = launch(HandRefreshSettingActivity.class, next[0]);
        ((RadioGroup) hand.findViewById(R.id.rg_setting)).check(R.id.rb_hand_refresh_1);
        saveAndFinish(hand);
        Activity style = launch(SetGroupListStyleActivity.class, next[1]);
        ((RadioGroup) style.findViewById(R.id.rg_setting)).check(R.id.rb_group_list_style_1);
        saveAndFinish(style);
        Activity chat = launch(OpenChatSettingActivity.class, next[6]);
        ((RadioGroup) chat.findViewById(R.id.rg_setting)).check(R.id.rb_open_chat_1);
        saveAndFinish(chat);
        Activity group = launch(GroupOrderSettingActivity.class, next[3]);
        click(group, R.id.cl_1);
        waitUntil(() -> group.findViewById(R.id.iv_1_check).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, group.findViewById(R.id.iv_0_check).getVisibility());

        JSONObject wang = server.courier(WANG);
        assertEquals(1, wang.getIntValue("hand_refresh_group_order"));
        assertEquals(1, wang.getIntValue("open_chat_func"));
        assertEquals("1", wang.getString("group_order"));
        // The saved courier JSON in preferences under "user" is polled because it updates
        // asynchronously after the server accepts the change.
        waitUntil(() -> SharedPreferenceUtil.getString("user").contains("\"group_order\":\"1\""));
        // Pausing and resuming makes the summary reread the saved values; the first, second,
        // fourth and seventh texts change.
        summary.pause().resume();
        assertTexts(s, "显示", "按群显示", "点击抢单", "最早优先", "状态最新优先", "显示", "显示");
    }

    @Test
    public void savedOrderSettingsComeBackAndChangeTheOrderList() {
        ActivityController<NormalModeActivity> main = keep(NormalModeActivity.class, login(WANG, "123456"));
        // "android:switcher:<pager id>:0" is the tag FragmentPagerAdapter gives the fragment for
        // the first page.
        RecyclerView list = main.get().getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":0").getView().findViewById(R.id.recycler_view);
        // Starting order is ¥18.00, ¥25.50, ¥32.00, with the note shown on ¥25.50.
        waitUntil(() -> prices(list).equals(Arrays.asList("¥18.00", "¥25.50", "¥32.00")));
        assertEquals(View.VISIBLE, row(list, "¥25.50").findViewById(R.id.tv_note).getVisibility());
        ActivityController<OrderSettingActivity> summary = keep(OrderSettingActivity.class, open(main.get(), R.id.tv_order_setting));

        Activity courier = launch(CourierOrderSettingActivity.class, open(summary.get(), R.id.ll_courier_order));
        click(courier, R.id.cl_2);
        waitForToast("修改成功");
        // Picking courier option 2 must reach the stored user JSON before the next editor opens.
        waitUntil(() -> SharedPreferenceUtil.getString("user").contains("\"courier_order\":\"2\""));
        Activity note = launch(ShowOrderNoteSettingActivity.class, open(summary.get(), R.id.ll_show_order_note));
        ((RadioGroup) note.findViewById(R.id.rg_setting)).check(R.id.rb_show_order_note_0);
        saveAndFinish(note);
        waitUntil(() -> SharedPreferenceUtil.getString("user").contains("\"is_show_order_note\":0"));
        Activity grab = launch(GrabSwipeButtonSettingActivity.class, open(summary.get(), R.id.ll_set_grab_button_style));
        ((RadioGroup) grab.findViewById(R.id.rg_setting)).check(R.id.rb_grab_swipe_button_1);
        saveAndFinish(grab);
        summary.pause().resume();
        assertTexts(summary.get(), "不显示", "按单显示", "滑动抢单", "最新优先", "最早优先", "不显示", "不显示");

        // After resuming, the main list must reflect all three saved settings: reordered to
        // ¥25.50, ¥32.00, ¥18.00, notes hidden, and the grab button replaced by the swipe control.
        main.pause().resume();
        waitUntil(() -> prices(list).equals(Arrays.asList("¥25.50", "¥32.00", "¥18.00")));
        View row = row(list, "¥25.50");
        assertEquals(View.GONE, row.findViewById(R.id.tv_note).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.btn_grab).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.fl_grab_swipe).getVisibility());
    }

    @Test
    public void refusedSettingKeepsTheOldValue() {
        ActivityController<OrderSettingActivity> summary = keep(OrderSettingActivity.class, open(main(), R.id.tv_order_setting));
        Activity courier = launch(CourierOrderSettingActivity.class, open(summary.get(), R.id.ll_courier_order));
        // With the server stopped, the click's request fails, so the test waits for the progress
        // dialog to close and expects the network-error toast.
        server.stop();
        click(courier, R.id.cl_3);
        settled();
        assertEquals("网络异常", ShadowToast.getTextOfLatestToast());
        // The failed save leaves the check mark on option 0, and the summary still shows the old
        // courier-order text after a resume.
        assertEquals(View.VISIBLE, courier.findViewById(R.id.iv_0_check).getVisibility());
        assertEquals(View.GONE, courier.findViewById(R.id.iv_3_check).getVisibility());
        summary.pause().resume();
        assertEquals("状态最新优先", ((TextView) summary.get().findViewById(R.id.tv_courier_order)).getText().toString());
    }

    @Test
    public void msgRingSwitchesSaveAllAndPushStatusOpensPushSetting() {
        // The server's group_voice is turned off and the device's push tags are cleared so that
        // only "team_1" is bound once the main screen loads.
        server.courier(WANG).getJSONObject("push_config").put("group_voice", "0");
        PushHelper.INSTANCE.aliyunUnbindTag();
        NormalModeActivity main = main();
        waitUntil(() -> "team_1".equals(tags()));
        // The controller is built step by step up to resume, then added to kept by hand so it is
        // still torn down after the test.
        ActivityController<MsgRingSettingActivity> controller = Robolectric.buildActivity(MsgRingSettingActivity.class,
                open(main, R.id.tv_msg_setting)).create().start().postCreate(null).resume();
        kept.add(controller);
        MsgRingSettingActivity ring = controller.get();
        TextView status = ring.findViewById(R.id.tv_push_status);
        // While the push check is running, the push-setting row starts no activity (open returns
        // null) and shows a toast; it starts PushSettingActivity once the status text changes.
        assertEquals("检测中...", status.getText().toString());
        assertNull(open(ring, R.id.cl_push_setting));
        assertEquals("正在检测中...", ShadowToast.getTextOfLatestToast());
        waitUntil(() -> "正常".equals(status.getText().toString()));
        assertEquals(PushSettingActivity.class.getName(), open(ring, R.id.cl_push_setting).getComponent().getClassName());
        assertEquals(SpeakInfoActivity.class.getName(), open(ring, R.id.tv_speak_info).getComponent().getClassName());

        int[] ids = {R.id.switch_group_speak, R.id.switch_zhipai_speak, R.id.switch_group_voice, R.id.switch_accept_voice,
                R.id.switch_c11, R.id.switch_c2c7, R.id.switch_c17, R.id.switch_c18, R.id.switch_c10, R.id.switch_c3,
                R.id.switch_c21};
        // One character per switch in ids order; the third, group voice, starts at 0 to match the
        // server value set above.
        waitUntil(() -> switches(ring, ids).equals("11011100110"));
        // chat_notice is planted on the server directly, and after the c17 save it reads "0", so a
        // save writes the screen's own value for that field over what the server held.
        server.courier(WANG).getJSONObject("push_config").put("chat_notice", "1");
        tap(ring, R.id.switch_c17);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals("11011110110", switches(ring, ids));
        assertEquals("0", server.courier(WANG).getJSONObject("push_config").getString("chat_notice"));

        // Turning group voice on must also bind the "group_1" push tag on the device.
        tap(ring, R.id.switch_group_voice);
        assertEquals("11111110110", switches(ring, ids));
        waitUntil(() -> tags().contains("group_1"));

        JSONObject wang = server.courier(WANG);
        // Replacing push_config with a view over an unmodifiable map makes the server's write
        // throw UnsupportedOperationException, which reaches the screen as the server-error toast
        // while every switch keeps its previous state.
        wang.put("push_config", new JSONObject(Collections.unmodifiableMap(wang.getJSONObject("push_config").getInnerMap())));
        tap(ring, R.id.switch_c10);
        assertEquals("服务器错误：java.lang.UnsupportedOperationException", ShadowToast.getTextOfLatestToast());
        assertEquals("11111110110", switches(ring, ids));
    }

    private NormalModeActivity main() {
        return launch(NormalModeActivity.class, login(WANG, "123456"));
    }

    private <T extends Activity> ActivityController<T> keep(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        kept.add(controller);
        return controller;
    }

    /**
     * Returns the Intent the click started, or null when the click started nothing.
     */
    private static Intent open(Activity from, int id) {
        click(from, id);
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * Fires the IME search action on the field, the same path as pressing search on the keyboard.
     */
    private static void search(SearchOrderActivity search, String text) {
        EditText et = search.findViewById(R.id.et_search);
        et.setText(text);
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * Waits until the editor finishes itself after saving, then checks the success toast.
     */
    private static void saveAndFinish(Activity editor) {
        click(editor, R.id.btn_save);
        waitUntil(editor::isFinishing);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Compares the seven summary TextViews in the same order as the rows and editors in
     * orderSettingsShowEachValueAndOpenEachEditor.
     */
    private static void assertTexts(Activity summary, String... texts) {
        int[] ids = {R.id.tv_hand_refresh_status, R.id.tv_group_list_style, R.id.tv_grab_button_style,
                R.id.tv_group_order, R.id.tv_courier_order, R.id.tv_show_order_note, R.id.tv_open_chat};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(texts[i], ((TextView) summary.findViewById(ids[i])).getText().toString());
        }
    }

    /**
     * Advances the main looper clock by 700 ms so work the click posted with a delay runs, then
     * waits for the latest dialog to close.
     */
    private static void tap(Activity activity, int id) {
        click(activity, id);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        settled();
    }

    private static void settled() {
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private static String switches(Activity activity, int[] ids) {
        StringBuilder states = new StringBuilder();
        for (int id : ids) {
            states.append(((Switch) activity.findViewById(id)).isChecked() ? 1 : 0);
        }
        return states.toString();
    }

    /**
     * listTags reports through a callback, so the result goes into a one-slot array and the main
     * looper is drained first; null means no success arrived.
     */
    private static String tags() {
        String[] tags = new String[1];
        PushServiceFactory.getCloudPushService().listTags(CloudPushService.DEVICE_TARGET, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                tags[0] = response;
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return tags[0];
    }

    /**
     * Scrolls and drains the looper so a view holder is bound at that position before it is looked
     * up.
     */
    private static View rowAt(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Stops one short of the item count so the trailing non-order item is never read as a price.
     */
    private static List<String> prices(RecyclerView list) {
        List<String> prices = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount() - 1; i++) {
            prices.add(((TextView) rowAt(list, i).findViewById(R.id.tv_price)).getText().toString());
        }
        return prices;
    }

    /**
     * Matches rows by price text because the tests identify orders by price, and fails with an
     * AssertionError when none matches.
     */
    private static View row(RecyclerView list, String price) {
        for (int i = 0; i < list.getAdapter().getItemCount() - 1; i++) {
            View row = rowAt(list, i);
            if (price.equals(((TextView) row.findViewById(R.id.tv_price)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + price);
    }
}
