/*
 * Logs in, opens NormalModeActivity and drives the six OrdersFragment pages of its ViewPager, each
 * found by its "android:switcher" tag. Each check reads the fragment's private orders list by
 * reflection, then the row views, dialogs and started intents, and the order and courier records
 * kept by the test server. start sets the shared main field, which almost every helper reads, so
 * it must run first. tab shows a page and waits until its list holds exactly the given ids, in
 * that order. Position lives in GlobalVariables.INSTANCE, which outlives each test, so the @After
 * method puts it back to 0,0.
 */
package com.evsatro;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evsatro.activity.DepositActivity;
import com.evsatro.activity.GrabSwipeButtonSettingActivity;
import com.evsatro.global.GlobalVariables;
import com.evsatro.model.MessageEvent;
import com.evsatro.model.Order;
import com.evsatro.normalMode.activities.AddOrderInfoActivity;
import com.evsatro.normalMode.activities.DaoHangActivity;
import com.evsatro.normalMode.activities.LookAddressActivity;
import com.evsatro.normalMode.activities.MealBoxListActivity;
import com.evsatro.normalMode.activities.NormalModeActivity;
import com.evsatro.normalMode.activities.OrderDetailNorActivity;
import com.evsatro.normalMode.fragments.OrdersFragment;
import com.example.runfastpeisong.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cn.jpush.android.api.JPushInterface;
import stubserver.PlatformServer;

/**
 * The jobs of the main screen's order lists, from login against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest extends AppTestBase {
    /**
     * Position i here is page i of the pager, and both tab and page depend on this match.
     */
    private static final int[] TABS = {R.id.tv_tab_2, R.id.tv_tab_3, R.id.tv_tab_4, R.id.tv_tab_5, R.id.tv_tab_6, R.id.tv_tab_7};
    /**
     * Set only by start; the helpers that read it need start to have run first.
     */
    private NormalModeActivity main;

    // Each tab loads its page; scrolling pages on to "no more"; pull-to-refresh; tab counts; per-second tick.
    @Test
    public void listsPageRefreshCountAndTick() throws Exception {
        // The server's own orders array is changed in place, so the app sees the extra orders on
        // its next request.
        JSONArray stored = field(PlatformServer.class, server, "orders");
        for (int i = 10; i < 22; i++) {
            // Copying through a new HashMap gives a separate map, so setting order_id on the copy
            // does not change order 1001.
            JSONObject copy = new JSONObject(new HashMap<>(server.order("1001")));
            // With i from 10 to 21, this adds 12 orders, 2010 to 2021, created at 08:10 to 08:21.
            stored.add(copy.fluentPut("order_id", "20" + i).fluentPut("create_time", "2024-05-01 08:" + i + ":00"));
        }
        // A count_down of 2 seconds lets the test watch order 1002's countdown run out.
        server.order("1002").put("count_down", 2);
        start("13800000003", "123456");
        OrdersFragment assign = page(0);
        // The first page holds 10 orders.
        waitUntil(() -> ids(assign).size() == 10);
        // 2021, the copy with the latest create_time, must come right after 1002 and 1001.
        assertEquals(asList("1002", "1001", "2021"), ids(assign).subList(0, 3));
        assertEquals("1", text(main, R.id.tv_dot_2));
        // The per-second tick lowers out_times in the list itself; by 1796 the 2-second countdown
        // of 1002 has surely reached 0.
        waitUntil(() -> orders(assign).get(0).getOut_times() <= 1796);
        View top = row(assign, "1002");
        assertEquals(View.GONE, top.findViewById(R.id.tv_count_down).getVisibility());
        assertEquals(0, orders(assign).get(0).getCount_down());
        // The remaining time shows as "29:" plus seconds, and a finished countdown hides its own
        // view.
        assertTrue(text(top, R.id.tv_out_times).matches("剩余 29:[0-5]\\d"));
        assertTrue(text(row(assign, "1001"), R.id.tv_count_down).matches("倒计时 9:\\d\\d"));

        RecyclerView list = assign.getView().findViewById(R.id.recycler_view);
        scrollToEnd(list);
        // The second page brings the list to 15, with 1003 as the last order.
        waitUntil(() -> ids(assign).size() == 15 && ids(assign).get(14).equals("1003"));
        scrollToEnd(list);
        waitUntil(() -> {
            // Position 15 is one past the last order, so it is the footer; it only reads "no more"
            // once a further page came back empty.
            list.scrollToPosition(15);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder footer = list.findViewHolderForAdapterPosition(15);
            return footer != null && "没有更多了".equals(text(footer.itemView, R.id.tv_load_state));
        });

        // Status 5 takes 1001 out of the assigned list, so the refresh must reload page one
        // without it.
        server.order("1001").put("status", 5);
        assign.onRefresh();
        // After the refresh the list holds only the first page again: 10 orders, without 1001.
        waitUntil(() -> ids(assign).size() == 10 && !ids(assign).contains("1001"));

        OrdersFragment waiting = tab(1, "1004");
        assertEquals("1", text(main, R.id.tv_dot_3));
        assertEquals("3", text(main, R.id.tv_dot_4));
        // Order 1004 is past its time limit, so its label counts up "overdue" with minutes 10 and
        // seconds 01 to 59.
        waitUntil(() -> text(row(waiting, "1004"), R.id.tv_out_times).matches("已超时 10:(0[1-9]|[1-5]\\d)"));
        tab(2, "1005", "1006", "1007");
        tab(3, "1008");
        tab(4, "1009");
        // The last page holds 1008 and 1009, which were also the single orders of pages 3 and 4.
        tab(5, "1008", "1009");
    }

    // Off duty shows the resting view and loads nothing; the deposit prompt; on duty loads; off again.
    @Test
    public void dutySwitchWithDeposit() {
        // The shared-phone account west starts off duty and has no deposit paid.
        start("13800000001@west", "654321");
        OrdersFragment assign = page(0);
        View resting = assign.getView().findViewById(R.id.ll_resting);
        waitUntil(() -> resting.getVisibility() == View.VISIBLE);
        // Off duty no list request should go out; settle gives a late reply time to arrive before
        // the empty check.
        settle();
        assertTrue(ids(assign).isEmpty());
        Switch work = main.findViewById(R.id.sw_work);
        work.performClick();
        waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("DepositDialog") != null);
        // Turning on duty without a deposit opens the deposit dialog and leaves the switch off.
        assertFalse(work.isChecked());
        dialog(main.getSupportFragmentManager(), "DepositDialog").findViewById(R.id.btn_deposit).performClick();
        DepositActivity deposit = launch(DepositActivity.class, next(DepositActivity.class));
        waitUntil(() -> "状态：未缴纳".equals(text(deposit, R.id.tv_deposit_status)));
        click(deposit, R.id.btn_pay);
        // Paying in this environment gives the "not paid" toast, and the deposit screen stays
        // open.
        waitForToast("未支付");
        assertFalse(deposit.isFinishing());

        // Once the server has the deposit marked paid, the same tap turns duty on and loads
        // orders.
        server.courier("13800000001@west").put("deposit_status", 1);
        work.performClick();
        waitUntil(() -> ids(assign).equals(asList("1002", "1001")));
        assertTrue(work.isChecked());
        assertEquals(View.GONE, resting.getVisibility());
        work.performClick();
        waitUntil(() -> resting.getVisibility() == View.VISIBLE && ids(assign).isEmpty());
        // Turning off again is saved on the server as state "1".
        assertEquals("1", server.courier("13800000001@west").getString("state"));
    }

    // Grab by tap through the delayed OrderDialog, by sliding once the delay has passed; accept; deny.
    @Test
    public void grabAcceptAndDeny() {
        // Status 1 with courier 4 makes 1010 an order assigned to this courier, to accept or deny.
        server.order("1010").fluentPut("status", 1).put("courier_id", "4");
        start("13800000003", "123456");
        OrdersFragment assign = tab(0, "1002", "1001", "1003", "1010");
        // A tap on grab first opens the details dialog, whose grab button stays disabled for 5 s
        // and shows the seconds left.
        press(row(assign, "1002"), R.id.btn_grab);
        TextView grab = dialog(assign.getChildFragmentManager(), "OrderDetailsDialog").findViewById(R.id.btn_grab);
        assertFalse(grab.isEnabled());
        assertEquals("抢单(5s)", grab.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(grab.isEnabled());
        grab.performClick();
        waitUntil(() -> ids(assign).equals(asList("1001", "1003", "1010")));
        // The grab sets 1002's courier to the logged-in courier 4, and its dialog closes.
        assertEquals("4", server.order("1002").getString("courier_id"));
        waitUntil(() -> assign.getChildFragmentManager().findFragmentByTag("OrderDetailsDialog") == null);

        // Choosing swipe style 1 and saving makes rows show the slider instead of the grab button
        // after a refresh.
        GrabSwipeButtonSettingActivity setting = launch(GrabSwipeButtonSettingActivity.class, new Intent());
        click(setting, R.id.rb_grab_swipe_button_1);
        click(setting, R.id.btn_save);
        assign.onRefresh();
        waitUntil(() -> row(assign, "1001").findViewById(R.id.fl_grab_swipe).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, row(assign, "1001").findViewById(R.id.btn_grab).getVisibility());
        SeekBar slider = row(assign, "1001").findViewById(R.id.sb_grab);
        // The first full slide opens the details dialog instead of grabbing; the dialog's 5 s
        // delay is run out, then closed.
        slider.setProgress(slider.getMax());
        View details = dialog(assign.getChildFragmentManager(), "OrderDetailsDialog");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        details.findViewById(R.id.btn_close).performClick();
        // Sliding again after the delay grabs 1001, which the server stores as status 2.
        slider.setProgress(slider.getMax());
        waitUntil(() -> ids(assign).equals(asList("1003", "1010")));
        assertEquals(2, server.order("1001").getIntValue("status"));

        press(row(assign, "1003"), R.id.btn_accept);
        waitUntil(() -> ids(assign).equals(asList("1010")));
        assertEquals(2, server.order("1003").getIntValue("status"));
        // Denying hands 1010 back as a grab order with status 0, so its row shows the slider
        // again.
        press(row(assign, "1010"), R.id.btn_deny);
        waitUntil(() -> row(assign, "1010").findViewById(R.id.fl_grab_swipe).getVisibility() == View.VISIBLE);
        assertEquals(0, server.order("1010").getIntValue("status"));
    }

    // Arrive and leave in range, and out of range through 214, confirm and a forced retry.
    @Test
    public void arriveAndLeaveInAndOutOfRange() {
        server.order("1010").put("courier_id", "4");
        // 0,0 is out of range for these orders, so arriving asks for confirmation and marks the
        // order abnormal.
        at(0, 0);
        start("13800000003", "123456");
        OrdersFragment waiting = tab(1, "1004", "1010");
        press(row(waiting, "1004"), R.id.btn_arrive);
        confirm("未在确认到店范围内，继续操作将标记异常订单");
        waitUntil(() -> row(waiting, "1004").findViewById(R.id.btn_leave).getVisibility() == View.VISIBLE);
        // abnormal_status 2 is how the server records an action confirmed out of range.
        assertEquals(2, server.order("1004").getIntValue("abnormal_status"));

        // These coordinates count as in range for 1010, so arriving needs no confirmation.
        at(120.16, 30.275);
        press(row(waiting, "1010"), R.id.btn_arrive);
        waitUntil(() -> row(waiting, "1010").findViewById(R.id.btn_leave).getVisibility() == View.VISIBLE);
        // Leaving moves 1004 off the waiting list; it still carries its earlier abnormal mark.
        press(row(waiting, "1004"), R.id.btn_leave);
        waitUntil(() -> ids(waiting).equals(asList("1010")));
        // 1010 was reached in range, so it is not marked abnormal.
        assertEquals(0, server.order("1010").getIntValue("abnormal_status"));

        at(0, 0);
        press(row(waiting, "1010"), R.id.btn_leave);
        // Leaving out of range has its own prompt; once confirmed, 1010 moves to status 3 and is
        // marked abnormal.
        confirm("未在子餐柜附近内，继续操作将标记异常订单");
        waitUntil(() -> ids(waiting).isEmpty());
        assertEquals(3, server.order("1010").getIntValue("status"));
        assertEquals(2, server.order("1010").getIntValue("abnormal_status"));
    }

    // Deliver plain, after a final price, with a receive code (wrong code, voice code) and with a photo.
    @Test
    public void deliverWithPriceReceiveCodeAndPhoto() {
        // Status 3 puts 1004 on the sending page next to 1005 to 1007.
        server.order("1004").put("status", 3);
        at(120.17, 30.28);
        start("13800000003", "123456");
        OrdersFragment sending = tab(2, "1004", "1005", "1006", "1007");
        press(row(sending, "1007"), R.id.btn_over);
        confirm("请确认是否已送达指定位置？");
        waitUntil(() -> ids(sending).equals(asList("1004", "1005", "1006")));

        // 1006 needs a final price before delivery, so the first confirm opens
        // AddOrderInfoActivity instead of completing the order.
        press(row(sending, "1006"), R.id.btn_over);
        confirm("请确认是否已送达指定位置？");
        AddOrderInfoActivity price = launch(AddOrderInfoActivity.class, next(AddOrderInfoActivity.class));
        type(price, R.id.et_order_price, "30");
        click(price, R.id.btn_submit);
        waitUntil(price::isFinishing);
        // After the price is saved the order is still status 3 and still listed, now showing
        // ¥30.00 after a refresh.
        assertEquals(3, server.order("1006").getIntValue("status"));
        sending.onRefresh();
        waitUntil(() -> "¥30.00".equals(text(row(sending, "1006"), R.id.tv_price)));
        press(row(sending, "1006"), R.id.btn_over);
        confirm("请确认是否已送达指定位置？");
        waitUntil(() -> ids(sending).equals(asList("1004", "1005")));

        press(row(sending, "1005"), R.id.btn_over);
        confirm("请确认是否已送达指定位置？");
        // 1005 needs the customer's receive code before it counts as delivered.
        View code = dialog(sending.getChildFragmentManager(), "ReceiptCodeDialog");
        enterCode(code, "9999");
        code.findViewById(R.id.btn_confirm).performClick();
        waitUntil(() -> "收货码错误".equals(text(code, R.id.tv_error)));
        code.findViewById(R.id.tv_reacquire).performClick();
        // Asking again sends the code 1234 as a voice message to 13900000005.
        waitUntil(() -> "您的收货码是1234".equals(server.lastVoice("13900000005")));
        enterCode(code, "1234");
        // Typing the right code clears the earlier error text.
        assertEquals("", text(code, R.id.tv_error));
        code.findViewById(R.id.btn_confirm).performClick();
        waitUntil(() -> ids(sending).equals(asList("1004")));
        assertEquals(4, server.order("1005").getIntValue("status"));

        server.courier("13800000003").put("picture_proof", 1);
        // The event makes the app refetch the user, so the picture_proof change on the server
        // reaches the in-memory user.
        EventBus.getDefault().post(new MessageEvent("getUserInfo"));
        waitUntil(() -> GlobalVariables.INSTANCE.getUser().getPicture_proof() == 1);
        press(row(sending, "1004"), R.id.btn_over);
        confirm("请确认是否已送达指定位置？");
        dialog(sending.getChildFragmentManager(), "PicCertificateDialog").findViewById(R.id.btn_pick).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // The photo is served as the bytes 1, 2, 3, which Base64-encode to "AQID", the value
        // checked on the server.
        shadowOf(main.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        waitUntil(() -> ids(sending).isEmpty());
        assertEquals("AQID", server.order("1004").getString("picture"));
        assertEquals(4, server.order("1004").getIntValue("status"));
    }

    // Contact (dialer, no numbers), navigation to shop and customer, addresses, details.
    @Test
    public void contactNavigateAddressAndDetails() {
        // With both phones and the tag blank, 1001 can be neither called nor navigated to.
        server.order("1001").fluentPut("get_tel", "").fluentPut("customer_tel", "").put("customer_tag", "");
        start("13800000003", "123456");
        OrdersFragment assign = tab(0, "1002", "1001", "1003");
        press(row(assign, "1003"), R.id.btn_contact);
        // Item 1 of the contact list dials the phone 13900000003 for order 1003.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("tel:13900000003", dialed());
        press(row(assign, "1001"), R.id.btn_contact);
        waitForToast("没有商户和客户电话号码");
        press(row(assign, "1001"), R.id.btn_nav_end);
        waitForToast("没有送达坐标，没法导航");

        press(row(assign, "1003"), R.id.btn_nav_start);
        // The geo URI is latitude,longitude with the URI-encoded address as the query.
        navigate("geo:30.275,120.16?q=" + Uri.encode("文三路100号"));
        press(row(assign, "1003"), R.id.btn_nav_end);
        navigate("geo:30.28,120.165?q=" + Uri.encode("学院路12号"));

        press(row(assign, "1003"), R.id.btn_look_address);
        LookAddressActivity address = launch(LookAddressActivity.class, next(LookAddressActivity.class));
        assertEquals("送达地址：学院路12号", text(address, R.id.tv_customer_address));
        assertEquals("商家电话：057188001001", text(address, R.id.tv_get_tel));
        press(row(assign, "1003"), R.id.btn_details);
        OrderDetailNorActivity details = launch(OrderDetailNorActivity.class, next(OrderDetailNorActivity.class));
        // The detail screen loads its data, so the order number is waited for rather than read at
        // once.
        waitUntil(() -> "订单号：RF20240501003".equals(text(details, R.id.tv_order_sn)));
        assertEquals("状态：待接单", text(details, R.id.tv_order_status));
    }

    // Receive-money QR tabs, a voice message template to the customer, the pickup-code dialog.
    @Test
    public void payQrVoiceMessageAndPickupCode() {
        server.order("1004").put("status", 3);
        start("13800000003", "123456");
        OrdersFragment sending = tab(2, "1004", "1005", "1006", "1007");
        press(row(sending, "1007"), R.id.btn_qr);
        View qr = dialog(sending.getChildFragmentManager(), "ReceiptMoneyQRDialog");
        ImageView image = qr.findViewById(R.id.iv_qr);
        // The QR dialog starts on the WeChat tab: the wx image, with that label in text_blue.
        waitUntil(() -> qr.findViewById(R.id.ll_alipay).getVisibility() == View.VISIBLE && qrShown(image));
        assertEquals(View.VISIBLE, qr.findViewById(R.id.ll_wxpay).getVisibility());
        assertTrue(((String) image.getTag()).endsWith("/qr/1007/wx.png"));
        assertEquals(main.getResources().getColor(R.color.text_blue), ((TextView) qr.findViewById(R.id.tv_wxpay)).getCurrentTextColor());
        qr.findViewById(R.id.ll_alipay).performClick();
        // Switching tabs sets the new image tag at once, while the image itself arrives later.
        assertTrue(((String) image.getTag()).endsWith("/qr/1007/ali.png"));
        waitUntil(() -> qrShown(image));
        qr.findViewById(R.id.btn_back).performClick();

        press(row(sending, "1004"), R.id.btn_send_message);
        View message = dialog(sending.getChildFragmentManager(), "SendMessageNorDialog");
        RadioGroup templates = message.findViewById(R.id.rg_templates);
        waitUntil(() -> templates.getChildCount() == 2);
        String content = "您好，骑手即将到达，请保持电话畅通。";
        // The templates are matched by text, so their order in the group does not matter.
        for (int i = 0; i < 2; i++) {
            RadioButton button = (RadioButton) templates.getChildAt(i);
            if (content.equals(button.getText().toString())) button.performClick();
        }
        message.findViewById(R.id.btn_send).performClick();
        // Sending voices the chosen template to the customer 13900000004 and closes the dialog.
        waitUntil(() -> content.equals(server.lastVoice("13900000004")));
        waitUntil(() -> sending.getChildFragmentManager().findFragmentByTag("SendMessageNorDialog") == null);

        // Only 1004 has a pickup code, so the button is hidden on 1005.
        assertEquals(View.GONE, row(sending, "1005").findViewById(R.id.btn_pickup_code).getVisibility());
        press(row(sending, "1004"), R.id.btn_pickup_code);
        View pickup = dialog(main.getSupportFragmentManager(), "MachineCodeDialog");
        assertEquals("取货码：8866", text(pickup, R.id.tv_code));
        assertEquals("共计2个商品，由1台设备出货:", text(pickup, R.id.tv_count));
        pickup.findViewById(R.id.tv_contact).performClick();
        assertEquals("tel:057188009999", dialed());
    }

    // Put the meal into a cabinet, then cancel it; each polls the box until it has opened.
    @Test
    public void putMealIntoCabinetAndCancel() {
        start("13800000003", "123456");
        OrdersFragment waiting = tab(1, "1004");
        press(row(waiting, "1004"), R.id.btn_put_meal);
        MealBoxListActivity boxes = launch(MealBoxListActivity.class, next(MealBoxListActivity.class));
        ViewGroup list = boxes.findViewById(R.id.ll_boxes);
        waitUntil(() -> list.getChildCount() == 2);
        // The first box is B1; picking it closes the list and stores B1 on the order.
        list.getChildAt(0).performClick();
        waitUntil(boxes::isFinishing);
        assertEquals("B1", server.order("1004").getString("box_id"));
        waiting.onRefresh();
        waitUntil(() -> row(waiting, "1004").findViewById(R.id.btn_cancel_put_meal).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, row(waiting, "1004").findViewById(R.id.btn_put_meal).getVisibility());
        press(row(waiting, "1004"), R.id.btn_cancel_put_meal);
        // Cancelling asks the courier to take the meal out and close the door; afterwards
        // cupboard_status is 0 and the put button is back.
        confirm("请取走餐柜内的商品后关闭柜门");
        waitUntil(() -> row(waiting, "1004").findViewById(R.id.btn_put_meal).getVisibility() == View.VISIBLE);
        assertEquals(0, server.order("1004").getIntValue("cupboard_status"));
    }

    // A network error while polling the cabinet stops the polling.
    @Test
    public void cabinetPollStopsOnNetworkError() {
        // 1004 starts already in box B1, so its row offers cancel right away.
        server.order("1004").fluentPut("cupboard_status", 1).put("box_id", "B1");
        start("13800000003", "123456");
        OrdersFragment waiting = tab(1, "1004");
        press(row(waiting, "1004"), R.id.btn_cancel_put_meal);
        confirm("请取走餐柜内的商品后关闭柜门");
        waitUntil(() -> cabinetLoop(waiting) != null);
        // Stopping the server while the poll runs makes its next request fail, and the poll must
        // then be disposed.
        server.stop();
        waitUntil(() -> cabinetLoop(waiting).isDisposed());
    }

    // A new-order push reloads the assigned list while it is shown, and not while another tab is.
    @Test
    public void newOrderPushRefreshesVisibleAssignedList() {
        start("13800000003", "123456");
        OrdersFragment assign = tab(0, "1002", "1001", "1003");
        tab(1, "1004");
        // 1010 becomes a new unassigned order while the assigned page is not shown.
        server.order("1010").fluentPut("status", 0).remove("courier_id");
        JPushInterface.deliverCustomMessage("{\"type\":\"new_order\"}");
        settle();
        // The push arrived while page 1 was shown, so the assigned list must still hold its old
        // three orders.
        assertEquals(asList("1002", "1001", "1003"), ids(assign));
        // Showing the page again loads 1010 in its sorted place.
        tab(0, "1002", "1001", "1010", "1003");
        server.order("1009").fluentPut("status", 0).remove("courier_id");
        JPushInterface.deliverCustomMessage("{\"type\":\"new_order\"}");
        // While the page is shown, a push alone reloads it with 1009.
        waitUntil(() -> ids(assign).equals(asList("1002", "1001", "1010", "1009", "1003")));
    }

    @After
    public void forgetPosition() {
        // GlobalVariables.INSTANCE outlives the test, so a leftover position would change range
        // checks in the next test.
        at(0, 0);
    }

    private void start(String tel, String password) {
        main = launch(NormalModeActivity.class, login(tel, password));
        // Page 5 is the last of the six, so a non-null page(5) means every page fragment exists.
        waitUntil(() -> page(5) != null);
    }

    private OrdersFragment page(int index) {
        return (OrdersFragment) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + index);
    }

    /** Shows the tab and waits until its list holds exactly these orders. */
    private OrdersFragment tab(int index, String... ids) {
        click(main, TABS[index]);
        OrdersFragment page = page(index);
        // An exact, ordered match is needed, so an extra or reordered order keeps the wait going.
        waitUntil(() -> ids(page).equals(asList(ids)));
        return page;
    }

    private static List<Order> orders(OrdersFragment page) {
        try {
            // Reads the fragment's private orders list, the same list its adapter draws from.
            return field(OrdersFragment.class, page, "orders");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> ids(OrdersFragment page) {
        List<String> ids = new ArrayList<>();
        for (Order order : orders(page)) {
            ids.add(order.getOrder_id());
        }
        return ids;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Class<?> type, Object owner, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /** The row of the order, scrolled into view and laid out. */
    private static View row(OrdersFragment page, String orderId) {
        int position = ids(page).indexOf(orderId);
        // The order id is the assertion message, so a missing row shows which order was expected.
        assertTrue(orderId, position >= 0);
        RecyclerView list = page.getView().findViewById(R.id.recycler_view);
        list.scrollToPosition(position);
        // Idling the main looper lays out the row after the scroll, or
        // findViewHolderForAdapterPosition would return null.
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Clicks a row button, which must be shown. */
    private static void press(View row, int id) {
        View button = row.findViewById(id);
        // Checking visibility first keeps a click on a hidden button from passing unnoticed.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
    }

    private static void scrollToEnd(RecyclerView list) {
        // Scrolling to the last adapter item and idling 2 s lets the list reach its end and ask
        // for the next page.
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static View dialog(FragmentManager manager, String tag) {
        // Both the fragment and its view must exist before the dialog's buttons can be found.
        waitUntil(() -> manager.findFragmentByTag(tag) != null && manager.findFragmentByTag(tag).getView() != null);
        return ((DialogFragment) manager.findFragmentByTag(tag)).getView();
    }

    private static void confirm(String message) {
        waitUntil(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Matching the message makes sure the right dialog is confirmed, not an older one
            // still showing.
            return dialog != null && dialog.isShowing() && message.equals(shadowOf(dialog).getMessage().toString());
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void enterCode(View dialog, String code) {
        ViewGroup pin = dialog.findViewById(R.id.pin_view);
        // The pin view has one EditText per digit, so digit i goes into child i.
        for (int i = 0; i < code.length(); i++) {
            ((EditText) pin.getChildAt(i)).setText(code.substring(i, i + 1));
        }
    }

    /** The next started activity, which must be of the given class (null: any). */
    private Intent next(Class<?> type) {
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Passing null skips the class check, for intents that go to the dialer or a map app.
        if (type != null) assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs DaoHangActivity from the row's intent, with a map app for geo, and checks that it opens geo. */
    private void navigate(String geo) {
        Intent intent = next(DaoHangActivity.class);
        ResolveInfo map = new ResolveInfo();
        map.activityInfo = new ActivityInfo();
        map.activityInfo.packageName = "map.app";
        map.activityInfo.name = "map.app.MapActivity";
        // A map app is registered for the geo URI, so DaoHangActivity finds a handler, starts it
        // and finishes.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(geo)), map);
        assertTrue(launch(DaoHangActivity.class, intent).isFinishing());
        assertEquals(geo, next(null).getDataString());
    }

    private String dialed() {
        Intent intent = next(null);
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        return intent.getDataString();
    }

    private static boolean qrShown(ImageView image) {
        // Width 200 is what the loaded QR bitmap must have, telling it apart from a placeholder
        // drawable.
        return image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 200;
    }

    private static void at(double longitude, double latitude) {
        GlobalVariables.INSTANCE.setLongitude(longitude);
        GlobalVariables.INSTANCE.setLatitude(latitude);
    }

    /** Lets replies that might come arrive. */
    private static void settle() {
        // Wall-clock time is used, so this always lasts at least 500 ms whatever waitUntil does
        // between checks.
        long end = System.currentTimeMillis() + 500;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
