/*
 * Turns a list of favorite topics into RecyclerView rows, each showing the topic title followed by
 * "...". When the list holds at least minLength items and swipe-up is enabled, it adds one more
 * footer row, built from the load-more layout. getItemCount and getItemViewType test the same
 * conditions, so that footer always sits at index dataSource.size(). A tap on a data row reaches
 * the OnItemClick listener with the row position and its item.
 */
package com.solrarix.yuanyoucelue.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrarix.yuanyoucelue.R;
import com.solrarix.yuanyoucelue.model.FavriteTopicObject;

import java.util.List;

public class ThreadFavAdapter extends RecyclerView.Adapter {
    public static int TYPE_REFRESH = 2;
    public static int TYPE_DATA = 1;

    private List<FavriteTopicObject> dataSource;
    private OnItemClick onItemClick;
    private boolean isSwipeUpEnable = false;
    /**
     * Threshold compared with the list size: below it no footer row is added, whatever the
     * swipe-up flag says.
     */
    public int minLength = 20;

    public ThreadFavAdapter(List<FavriteTopicObject> dataSource) {
        this.dataSource = dataSource;
    }

    public void setOnItemClick(OnItemClick onItemClick) {
        this.onItemClick = onItemClick;
    }

    /**
     * Notifies only on a real change, because toggling the flag adds or removes the footer row and
     * so changes the item count.
     */
    public void setSwipeUpEnable(boolean b) {
        if (isSwipeUpEnable != b) {
            isSwipeUpEnable = b;
            notifyDataSetChanged();
        }
    }

    /**
     * Example: with 25 items and swipe-up on, positions 0 to 24 are data rows and position 25 is
     * the footer; with 15 items every position is a data row.
     */
    @Override
    public int getItemViewType(int position) {
        // the extra "load more" row follows the last data item
        return dataSource.size() >= minLength && isSwipeUpEnable && position > 0 && position == dataSource.size() ? TYPE_REFRESH : TYPE_DATA;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        if (viewType == TYPE_REFRESH) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_load_more, parent, false);
            viewHolder = new RefreshViewHolder(view);
        } else if (viewType == TYPE_DATA) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_thread_fav, parent, false);
            viewHolder = new DataViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Footer holders need no binding, so only data rows read from the list, and their position
        // is always below dataSource.size().
        if (holder instanceof DataViewHolder) {
            DataViewHolder dataViewHolder = (DataViewHolder) holder;
            FavriteTopicObject favriteTopicObject = dataSource.get(position);
            dataViewHolder.textView.setText(favriteTopicObject.title + "...");
        }
    }

    @Override
    public int getItemCount() {
        // Examples: a null or empty list gives 0, 15 items give 15, and 25 items give 26 with
        // swipe-up on or 25 with it off.
        return dataSource == null || dataSource.size() == 0 ? 0 : (
                dataSource.size() < minLength ? dataSource.size() :
                        (isSwipeUpEnable ? dataSource.size() + 1 : dataSource.size()));
    }

    public class RefreshViewHolder extends RecyclerView.ViewHolder {

        public RefreshViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class DataViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;
        public LinearLayout ll_item;

        public DataViewHolder(View itemView) {
            super(itemView);
            ll_item = itemView.findViewById(R.id.ll_item);
            ll_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClick != null) {
                        // The position is read at click time, so the item matches the row's
                        // current place even after insertions or removals since binding.
                        onItemClick.onItemClick(getLayoutPosition(), dataSource.get(getLayoutPosition()));
                    }
                }
            });
            textView = itemView.findViewById(R.id.textView);
        }
    }

    public interface OnItemClick {
        void onItemClick(int position, FavriteTopicObject favriteTopicObject);
    }
}
