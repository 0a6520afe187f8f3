/*
 * Wraps another RecyclerView adapter and adds one extra row at the end showing a loading, done or
 * no-more text. Positions below the inner adapter's count pass straight through, with their view
 * types, creation and binding. The position equal to that count is the footer. loadState is the
 * wrapper's only state of its own; setLoadState changes it and redraws just the footer row.
 */
package com.evsatro.util;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.runfastpeisong.R;

import java.util.List;

/**
 * Wraps an adapter and adds a footer row that shows the load state. Notify this wrapper, not the
 * wrapped adapter.
 */
@SuppressWarnings("unchecked")
public class LoadMoreWrapper extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Must not equal any view type the wrapped adapter returns, or that adapter's rows would be
     * built as footers.
     */
    private static final int TYPE_FOOTER = -1;
    private final RecyclerView.Adapter adapter;
    // 1 loading, 2 done, 3 no more
    private int loadState = 2;

    public LoadMoreWrapper(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getItemViewType(int position) {
        // With 5 inner items, positions 0 to 4 go to the inner adapter and position 5 is the
        // footer; with an empty inner adapter the footer is position 0.
        return position == adapter.getItemCount() ? TYPE_FOOTER : adapter.getItemViewType(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_load_more, parent, false);
            return new FooterHolder(v);
        }
        return adapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Footer rows are recognised by their holder class, not by position.
        if (holder instanceof FooterHolder) {
            TextView tv = ((FooterHolder) holder).tvLoadState;
            // 1 shows the loading text and 3 the no-more text; 2 and any other value show the done
            // text.
            tv.setText(loadState == 1 ? "正在加载..." : loadState == 3 ? "没有更多了" : "加载完成");
        } else {
            adapter.onBindViewHolder(holder, position);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (holder instanceof FooterHolder) {
            // Payloads are ignored for the footer, which is always rebound in full.
            onBindViewHolder(holder, position);
        } else {
            adapter.onBindViewHolder(holder, position, payloads);
        }
    }

    @Override
    public int getItemCount() {
        return adapter.getItemCount() + 1;
    }

    public void setLoadState(int loadState) {
        this.loadState = loadState;
        // The inner count is the footer's position, so only that row is redrawn.
        notifyItemChanged(adapter.getItemCount());
    }

    private static class FooterHolder extends RecyclerView.ViewHolder {
        TextView tvLoadState;

        FooterHolder(View itemView) {
            super(itemView);
            tvLoadState = itemView.findViewById(R.id.tv_load_state);
        }
    }
}
