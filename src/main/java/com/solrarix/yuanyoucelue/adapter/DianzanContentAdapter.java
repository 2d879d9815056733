/*
 * Lays out tiles for a list of entries with avatars: a leading icon tile, one avatar tile per
 * entry, a blank tile fixed at position 7 once there are at least six entries, and a final text
 * tile showing a total count given separately from the list. Every tile inflates the same layout
 * at the height passed in; the four holder classes differ only in which of its icon, avatar and
 * text children onBindViewHolder makes visible. getItemCount, getItemViewType and the index shift
 * in onBindViewHolder must agree, so that entry k sits at position k+1 before the blank tile and
 * k+2 after it.
 */
package com.solrarix.yuanyoucelue.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.solrarix.yuanyoucelue.MyApplication;
import com.solrarix.yuanyoucelue.R;
import com.solrarix.yuanyoucelue.model.ThreadDetailObject_latest_praises;
import com.solrarix.yuanyoucelue.util.BitmapUtil;

import java.util.List;

public class DianzanContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private int type_head = 0;
    private int type_content = 1;
    private int type_empty = 2;
    private int type_end = 3;
    private List<ThreadDetailObject_latest_praises> dataSource;
    /**
     * Forced onto every inflated tile in onCreateViewHolder, so all tiles share this height
     * whatever the layout declares.
     */
    private int height;
    private ImageLoader imageLoader;
    /**
     * Total shown in the end tile; it is independent of dataSource.size(), which only decides how
     * many avatar tiles there are.
     */
    private int showCount;
    private DisplayImageOptions options;

    public DianzanContentAdapter(List<ThreadDetailObject_latest_praises> list, int totalCount, int heightParent) {
        dataSource = list;
        showCount = totalCount;
        height = heightParent;
        imageLoader = MyApplication.getInstance().imageLoader;
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 7 is tested before the last position. With five entries there are seven
        // positions, 0 to 6, so 7 never occurs and 6 is the end tile; with six entries position 7
        // is blank and 8 is the end.
        if (position == 0) {
            return type_head;
        } else if (position == 7) {
            return type_empty;
        } else if (position == getItemCount() - 1) {
            return type_end;
        } else {
            return type_content;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_view_dianzan_content, parent, false);
        view.getLayoutParams().height = height;
        if (viewType == type_content) {
            viewHolder = new ContentViewHolder(view);
        } else if (viewType == type_empty) {
            viewHolder = new EmptyViewHolder(view);
        } else if (viewType == type_head) {
            viewHolder = new HeadViewHolder(view);
        } else if (viewType == type_end) {
            viewHolder = new EndViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ContentViewHolder) {
            final ContentViewHolder contentViewHolder = (ContentViewHolder) holder;
            // A recycled tile may have shown the icon or the text, so all three children are set
            // on every bind.
            contentViewHolder.tv_text.setVisibility(View.GONE);
            contentViewHolder.iv_top.setVisibility(View.GONE);
            contentViewHolder.iv_head.setVisibility(View.VISIBLE);
            // Maps a position back to a list index by dropping the head tile and, past position 7,
            // the blank tile: position 3 reads entry 2 and position 9 reads entry 7.
            int p = position - 1;
            if (position > 7) {
                p--;
            }
            ThreadDetailObject_latest_praises threadDetailObject_latest_praises = dataSource.get(p);
            if (threadDetailObject_latest_praises != null) {
                String pictureURL = dataSource.get(p).avatar;
                // The tag check below drops a late avatar for a URL this tile no longer shows, as
                // happens after recycling.
                contentViewHolder.iv_head.setTag(pictureURL);
                imageLoader.loadImage(pictureURL, options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        if (contentViewHolder.iv_head.getTag() != null && contentViewHolder.iv_head.getTag().equals(imageUri)) {
                            Drawable drawable = BitmapUtil.centerSquareScaleBitmap(loadedImage);
                            contentViewHolder.iv_head.setImageDrawable(drawable);
                        }
                    }
                });
            }
        } else if (holder instanceof EndViewHolder) {
            EndViewHolder viewHolder = (EndViewHolder) holder;
            viewHolder.iv_head.setVisibility(View.GONE);
            viewHolder.iv_top.setVisibility(View.GONE);
            viewHolder.tv_text.setVisibility(View.VISIBLE);
            // The zan_guo format string is filled with showCount, not the number of avatars drawn.
            viewHolder.tv_text.setText(String.format(viewHolder.itemView.getContext().getString(R.string.zan_guo), showCount));
        } else if (holder instanceof EmptyViewHolder) {
            EmptyViewHolder viewHolder = (EmptyViewHolder) holder;
            viewHolder.tv_text.setVisibility(View.GONE);
            viewHolder.iv_top.setVisibility(View.GONE);
            viewHolder.iv_head.setVisibility(View.GONE);
        } else if (holder instanceof HeadViewHolder) {
            HeadViewHolder viewHolder = (HeadViewHolder) holder;
            viewHolder.tv_text.setVisibility(View.GONE);
            viewHolder.iv_top.setVisibility(View.VISIBLE);
            viewHolder.iv_head.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // s entries give s+2 tiles (head, s avatars, end), plus the blank tile once s reaches 6: 4
        // entries give 6 tiles, 6 give 9 and 10 give 13.
        return dataSource.size() >= 6 ? dataSource.size() + 3 : dataSource.size() + 2;
    }

    /**
     * Holds the three children every tile has; the subclasses below only let onBindViewHolder tell
     * tile kinds apart with instanceof.
     */
    public class BaseViewHolder extends RecyclerView.ViewHolder {
        public ImageView iv_head;
        public TextView tv_text;
        public ImageView iv_top;

        public BaseViewHolder(View itemView) {
            super(itemView);
            iv_head = (ImageView) itemView.findViewById(R.id.iv_head);
            tv_text = (TextView) itemView.findViewById(R.id.tv_text);
            iv_top = (ImageView) itemView.findViewById(R.id.iv_top);
        }
    }

    public class ContentViewHolder extends BaseViewHolder {
        public ContentViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class EmptyViewHolder extends BaseViewHolder {
        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class HeadViewHolder extends BaseViewHolder {
        public HeadViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class EndViewHolder extends BaseViewHolder {
        public EndViewHolder(View itemView) {
            super(itemView);
        }
    }
}
