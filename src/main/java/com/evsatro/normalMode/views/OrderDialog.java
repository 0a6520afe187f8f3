/*
 * Shows one order from the "order" argument with a grab or accept button chosen by its status. For
 * open orders it runs a one-second countdown on the main thread that keeps the grab button
 * disabled until count reaches delay. The count starts from the order's saved delayTime, and each
 * tick reports the new value through DelayTimeCallback. Button taps go to IOrderDialogClick, and
 * onDestroyView removes any pending tick.
 */
package com.evsatro.normalMode.views;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.example.runfastpeisong.R;
import com.evsatro.base.BaseDialogFragment;
import com.evsatro.global.GlobalVariables;
import com.evsatro.model.Order;

/**
 * The details of the "order" argument. An open order can be grabbed once the courier has looked
 * at it for delayed_grab_order seconds, counted on from the order's delayTime; an assigned order
 * can be accepted.
 */
public class OrderDialog extends BaseDialogFragment {
    private TextView tvOrderSn, tvShopName, tvGetAddress, tvCustomerAddress, tvPrice, tvNote;
    private Button btnGrab, btnAccept, btnClose;

    private Order order;
    /**
     * Seconds the courier must wait, taken from the global user's delayed_grab_order.
     */
    private int delay;
    /**
     * Seconds waited so far; the grab button enables once this reaches delay.
     */
    private int count;
    private IOrderDialogClick onOrderDialogClick;
    private DelayTimeCallback delayTimeCallback;
    /**
     * Bound to the main looper, so every tick runs on the UI thread and can update the button.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Each second adds one to the count and reports it, until the delay is reached.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            count++;
            if (delayTimeCallback != null) {
                delayTimeCallback.onDelayTime(count);
            }
            updateGrab();
            if (count < delay) {
                // Rescheduled only while the count is short of the delay, so the tick stops by
                // itself once it gets there.
                handler.postDelayed(this, 1000);
            }
        }
    };

    public void setOnOrderDialogClick(IOrderDialogClick onOrderDialogClick) {
        this.onOrderDialogClick = onOrderDialogClick;
    }

    public void setDelayTime(DelayTimeCallback delayTimeCallback) {
        this.delayTimeCallback = delayTimeCallback;
    }

    @Override
    protected void initViews(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.dialog_order, container, false);
        tvOrderSn = view.findViewById(R.id.tv_order_sn);
        tvShopName = view.findViewById(R.id.tv_shop_name);
        tvGetAddress = view.findViewById(R.id.tv_get_address);
        tvCustomerAddress = view.findViewById(R.id.tv_customer_address);
        tvPrice = view.findViewById(R.id.tv_price);
        tvNote = view.findViewById(R.id.tv_note);
        btnGrab = view.findViewById(R.id.btn_grab);
        btnAccept = view.findViewById(R.id.btn_accept);
        btnClose = view.findViewById(R.id.btn_close);

        btnGrab.setOnClickListener(v -> onOrderDialogClick.onDialogGrab(order));
        btnAccept.setOnClickListener(v -> onOrderDialogClick.onDialogAccept(order));
        btnClose.setOnClickListener(v -> onOrderDialogClick.onClose());

        // Widens the dialog window to the full screen width; getDialog must already exist at this
        // point.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(params);
    }

    @Override
    protected void initVariables() {
        order = (Order) getArguments().getSerializable("order");
        // Needs a logged-in global user and an order argument; count starts from the order's own
        // delayTime, not from zero.
        delay = GlobalVariables.INSTANCE.getUser().getDelayed_grab_order();
        count = order.getDelayTime();

        tvOrderSn.setText("订单号：" + order.getOrder_sn());
        tvShopName.setText(order.getShop_name());
        tvGetAddress.setText("取：" + order.getGet_address());
        tvCustomerAddress.setText("送：" + order.getCustomer_address());
        tvPrice.setText("¥" + order.getOrder_price());
        tvNote.setText("备注：" + (order.getNote() == null ? "" : order.getNote()));
        btnGrab.setVisibility(order.getStatus() == 0 ? View.VISIBLE : View.GONE);
        btnAccept.setVisibility(order.getStatus() == 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void fetchData() {
        updateGrab();
        // Only open orders count; an assigned order, or one already past the delay, never posts a
        // tick. For example, delay 5 and delayTime 3 tick twice and reach 5 after two seconds.
        if (order.getStatus() == 0 && count < delay) {
            handler.postDelayed(tick, 1000);
        }
    }

    /**
     * Until the delay is reached the grab button is disabled and shows the seconds left.
     */
    private void updateGrab() {
        // For example, delay 10 and count 7 disable the button and show 3s left.
        boolean ready = count >= delay;
        btnGrab.setEnabled(ready);
        btnGrab.setText(ready ? "抢单" : "抢单(" + (delay - count) + "s)");
    }

    @Override
    public void onDestroyView() {
        // Removes the pending tick so it cannot touch the views after they are gone.
        handler.removeCallbacks(tick);
        super.onDestroyView();
    }

    public interface IOrderDialogClick {
        void onClose();

        void onDialogGrab(Order order);

        void onDialogAccept(Order order);

        void onDialogImageBrowser();
    }

    /**
     * Gets the seconds the order has been looked at, each second while the dialog counts.
     */
    public interface DelayTimeCallback {
        void onDelayTime(int delayTime);
    }
}
