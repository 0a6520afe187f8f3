/*
 * Binds each Order in the list to an item_order row: its text fields, its two timers, and the
 * action buttons that the order's status allows. Clicks go to the IOrderViewsClick that the owner
 * sets. A partial rebind with the "TimeChange" payload updates only the timers, so a ticking
 * countdown does not rebuild the buttons and listeners. The pickup-code button opens
 * MachineCodeDialog itself instead of going through the listener.
 */
package com.evsatro.normalMode.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.runfastpeisong.R;
import com.evsatro.global.GlobalVariables;
import com.evsatro.model.Order;
import com.evsatro.normalMode.views.MachineCodeDialog;

import java.util.List;

/**
 * Rows of the order lists. Each row shows the order and the actions its status allows, and hands
 * every action to IOrderViewsClick with the row's position or order.
 */
public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.ViewHolder> {
    /**
     * Held by reference, so the owner's changes show once it notifies the adapter; the positions
     * passed to callbacks index this same list.
     */
    private List<Order> orders;
    private Context context;
    private IOrderViewsClick onOrderViewsClick;

    public OrderAdapter(List<Order> orders, Context context) {
        this.orders = orders;
        this.context = context;
    }

    /**
     * Every row action calls this listener without a null check, so it must be set before any row
     * can be clicked.
     */
    public void setOnOrderViewsClick(IOrderViewsClick onOrderViewsClick) {
        this.onOrderViewsClick = onOrderViewsClick;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot false lets the RecyclerView attach the row itself while the row still takes
        // its layout params from the parent.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_order, parent, false));
    }

    /**
     * The "TimeChange" payload refreshes only the two timer views.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // Any other payload, or none at all, falls through to a full bind.
        if (payloads.contains("TimeChange")) {
            bindTime(holder, orders.get(position));
        } else {
            onBindViewHolder(holder, position);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Every view's visibility is set on each bind because holders are recycled; a row reused
        // from another status would otherwise keep its old buttons.
        Order order = orders.get(position);
        int status = order.getStatus();
        holder.tvShopName.setText(order.getShop_name());
        holder.tvGetAddress.setText("取：" + order.getGet_address());
        holder.tvCustomerAddress.setText("送：" + order.getCustomer_address());
        holder.tvPrice.setText("¥" + order.getOrder_price());
        bindTime(holder, order);

        // No courier while a 401 sends the app back to login; the rows may still be drawn then.
        boolean showNote = GlobalVariables.INSTANCE.getUser() != null
                && GlobalVariables.INSTANCE.getUser().getIs_show_order_note() == 1
                && !TextUtils.isEmpty(order.getNote());
        // The note needs three things: a user, that user's is_show_order_note set to 1, and a
        // non-empty note.
        show(holder.tvNote, showNote);
        holder.tvNote.setText("备注：" + order.getNote());

        // A global setting chooses between the grab button and the slide-to-grab bar for open
        // orders.
        boolean swipe = GlobalVariables.INSTANCE.isGrabSwipeButton();
        show(holder.btnGrab, status == 0 && !swipe);
        show(holder.flGrabSwipe, status == 0 && swipe);
        show(holder.btnAccept, status == 1);
        show(holder.btnDeny, status == 1);
        // For status 2, is_arrive picks between the arrive and leave buttons and cupboard_status
        // picks between put-meal and cancel; a value other than 0 or 1 hides both buttons of its
        // pair.
        show(holder.btnArrive, status == 2 && order.getIs_arrive() == 0);
        show(holder.btnLeave, status == 2 && order.getIs_arrive() == 1);
        show(holder.btnPutMeal, status == 2 && order.getCupboard_status() == 0);
        show(holder.btnCancelPutMeal, status == 2 && order.getCupboard_status() == 1);
        // Status 3 shows the finish and send-message buttons, plus the payment QR only when
        // has_pay_code is 1.
        show(holder.btnOver, status == 3);
        show(holder.btnQr, status == 3 && order.getHas_pay_code() == 1);
        show(holder.btnSendMessage, status == 3);
        // Shown for any status whenever the order has a pickup code.
        show(holder.btnPickupCode, !TextUtils.isEmpty(order.getPickup_code()));

        // These lambdas capture the position at bind time; the listeners that take an Order get
        // the object itself instead.
        holder.itemView.setOnClickListener(v -> onOrderViewsClick.onClickContent(position));
        holder.btnGrab.setOnClickListener(v -> onOrderViewsClick.onGrabOrder(position));
        holder.btnAccept.setOnClickListener(v -> onOrderViewsClick.onAcceptOrder(position));
        holder.btnDeny.setOnClickListener(v -> onOrderViewsClick.onDenyOrder(position));
        holder.btnArrive.setOnClickListener(v -> onOrderViewsClick.onArriveOrder(position));
        holder.btnLeave.setOnClickListener(v -> onOrderViewsClick.onLeaveSendOrder(position));
        holder.btnPutMeal.setOnClickListener(v -> onOrderViewsClick.onPutMeal(order));
        holder.btnCancelPutMeal.setOnClickListener(v -> onOrderViewsClick.onCancelPutMeal(order));
        holder.btnOver.setOnClickListener(v -> onOrderViewsClick.onOverOrder(order));
        holder.btnQr.setOnClickListener(v -> onOrderViewsClick.onShowReceiptMoneyQR(order));
        holder.btnSendMessage.setOnClickListener(v -> onOrderViewsClick.onSendMessage(position));
        holder.btnContact.setOnClickListener(v -> onOrderViewsClick.onContact(position));
        holder.btnNavStart.setOnClickListener(v -> onOrderViewsClick.onNavigateStart(order));
        holder.btnNavEnd.setOnClickListener(v -> onOrderViewsClick.onNavigateEnd(order));
        holder.btnLookAddress.setOnClickListener(v -> onOrderViewsClick.onLookAddress(position));
        holder.btnDetails.setOnClickListener(v -> onOrderViewsClick.onIntoOrderDetails(position));
        // Packs the machine fields for MachineCodeDialog; the context cast fails unless the
        // adapter was built with a FragmentActivity.
        holder.btnPickupCode.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putString("code", order.getPickup_code());
            bundle.putInt("count", order.getGoods_count());
            bundle.putInt("machineCount", order.getMachine_count());
            bundle.putString("desc", order.getMachine_desc());
            bundle.putString("tel", order.getMachine_tel());
            MachineCodeDialog.newInstance(bundle)
                    .show(((FragmentActivity) context).getSupportFragmentManager(), "MachineCodeDialog");
        });
        // Sliding to the end grabs: on release at the end, or at once when the progress is set
        // without a drag. The bar then goes back to the start.
        holder.sbGrab.setProgress(0);
        // Each full bind replaces the old listener, so a recycled bar always grabs for its current
        // position.
        holder.sbGrab.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // True only between touch down and release, so a drag that passes the end does not
            // grab until the finger lifts.
            private boolean tracking = false;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!tracking && progress == seekBar.getMax()) {
                    // Resetting first calls this method again with progress 0, which does nothing,
                    // so the grab fires once.
                    seekBar.setProgress(0);
                    onOrderViewsClick.onGrabOrder(position);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                tracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                tracking = false;
                // Read before the reset, which would otherwise make the check always false.
                boolean atEnd = seekBar.getProgress() == seekBar.getMax();
                seekBar.setProgress(0);
                if (atEnd) {
                    onOrderViewsClick.onGrabOrder(position);
                }
            }
        });
    }

    /**
     * count_down shows while above 0. out_times counts up as time over (out_time_type 1) or down
     * as time left (-1); other types hide it.
     */
    private void bindTime(ViewHolder holder, Order order) {
        // The text is set even when the view is hidden, so formatTime also runs for zero and
        // negative values.
        show(holder.tvCountDown, order.getCount_down() > 0);
        // For example, count_down 125 shows as 2:05.
        holder.tvCountDown.setText("倒计时 " + formatTime(order.getCount_down()));
        int type = order.getOut_time_type();
        show(holder.tvOutTimes, type == 1 || type == -1);
        // Type -1 gets the time-left label; for example, out_times 300 shows 5:00 with that label.
        holder.tvOutTimes.setText((type == 1 ? "已超时 " : "剩余 ") + formatTime(order.getOut_times()));
    }

    /**
     * Seconds as m:ss, for example 75 as "1:15"; a negative value shows with a minus sign.
     */
    private static String formatTime(int seconds) {
        // Minutes are not wrapped into hours: 3605 seconds shows as 60:05, and -75 as -1:15.
        int abs = Math.abs(seconds);
        return (seconds < 0 ? "-" : "") + abs / 60 + ":" + String.format("%02d", abs % 60);
    }

    /**
     * GONE rather than INVISIBLE, so hidden buttons take up no space in the row.
     */
    private static void show(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        // Reads the list size on each call, so it follows items the owner adds or removes.
        return orders.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvShopName, tvGetAddress, tvCustomerAddress, tvPrice, tvCountDown, tvOutTimes, tvNote;
        TextView btnGrab, btnAccept, btnDeny, btnArrive, btnLeave, btnPutMeal, btnCancelPutMeal;
        TextView btnOver, btnQr, btnSendMessage, btnContact, btnNavStart, btnNavEnd, btnLookAddress;
        TextView btnDetails, btnPickupCode;
        View flGrabSwipe;
        SeekBar sbGrab;

        /**
         * Looks up every view once per holder, so later binds reuse the references.
         */
        ViewHolder(View itemView) {
            super(itemView);
            tvShopName = itemView.findViewById(R.id.tv_shop_name);
            tvGetAddress = itemView.findViewById(R.id.tv_get_address);
            tvCustomerAddress = itemView.findViewById(R.id.tv_customer_address);
            tvPrice = itemView.findViewById(R.id.tv_price);
            tvCountDown = itemView.findViewById(R.id.tv_count_down);
            tvOutTimes = itemView.findViewById(R.id.tv_out_times);
            tvNote = itemView.findViewById(R.id.tv_note);
            btnGrab = itemView.findViewById(R.id.btn_grab);
            flGrabSwipe = itemView.findViewById(R.id.fl_grab_swipe);
            sbGrab = itemView.findViewById(R.id.sb_grab);
            btnAccept = itemView.findViewById(R.id.btn_accept);
            btnDeny = itemView.findViewById(R.id.btn_deny);
            btnArrive = itemView.findViewById(R.id.btn_arrive);
            btnLeave = itemView.findViewById(R.id.btn_leave);
            btnPutMeal = itemView.findViewById(R.id.btn_put_meal);
            btnCancelPutMeal = itemView.findViewById(R.id.btn_cancel_put_meal);
            btnOver = itemView.findViewById(R.id.btn_over);
            btnQr = itemView.findViewById(R.id.btn_qr);
            btnSendMessage = itemView.findViewById(R.id.btn_send_message);
            btnContact = itemView.findViewById(R.id.btn_contact);
            btnNavStart = itemView.findViewById(R.id.btn_nav_start);
            btnNavEnd = itemView.findViewById(R.id.btn_nav_end);
            btnLookAddress = itemView.findViewById(R.id.btn_look_address);
            btnDetails = itemView.findViewById(R.id.btn_details);
            btnPickupCode = itemView.findViewById(R.id.btn_pickup_code);
        }
    }

    /**
     * Row actions. The int callbacks get the row's position in the list.
     */
    public interface IOrderViewsClick {
        void onClickContent(int position);

        /**
         * Called by both the grab button and the slide bar.
         */
        void onGrabOrder(int position);

        void onAcceptOrder(int position);

        void onDenyOrder(int position);

        void onArriveOrder(int position);

        void onLeaveSendOrder(int position);

        void onOverOrder(Order order);

        void onLookAddress(int position);

        void onNavigateStart(Order order);

        void onNavigateEnd(Order order);

        void onShowReceiptMoneyQR(Order order);

        void onSendMessage(int position);

        void onContact(int position);

        void onIntoOrderDetails(int position);

        void onPutMeal(Order order);

        void onCancelPutMeal(Order order);

        void onImageBrowser();
    }
}
