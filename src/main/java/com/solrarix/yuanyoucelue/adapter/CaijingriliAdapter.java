/*
 * Binds a list of items, each with a picture, title and summary, to a RecyclerView and adds one
 * load-more row after the last item when the list is non-empty. getItemCount and getItemViewType
 * agree on that layout: n items give n+1 positions, 0 to n-1 are content and n is the footer,
 * while a null or empty list shows nothing. Pictures load asynchronously through the application's
 * shared ImageLoader, and taps on a content row go to the listener set by setOnItemPress.
 */
package com.solrarix.yuanyoucelue.adapter;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.solrarix.yuanyoucelue.MyApplication;
import com.solrarix.yuanyoucelue.R;
import com.solrarix.yuanyoucelue.model.CaijingriliObject;

import java.util.List;

public class CaijingriliAdapter extends RecyclerView.Adapter {
    private List<CaijingriliObject> caijingriliObjects;
    /**
     * View type ids returned by getItemViewType and matched again in onCreateViewHolder.
     */
    private int type_content = 1;
    private int type_refresh = 2;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    public CaijingriliAdapter(List<CaijingriliObject> caijingriliObjectList) {
        caijingriliObjects = caijingriliObjectList;
        imageLoader = MyApplication.getInstance().imageLoader;
        // Loaded pictures are kept in memory and on disk, so rebinding a row reuses them instead
        // of fetching again.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    @Override
    public int getItemViewType(int position) {
        // For an empty list this still answers content, but getItemCount returns 0 then, so no
        // position is ever asked.
        if (caijingriliObjects == null || caijingriliObjects.size() == 0) {
            return type_content;
        } else if (position == caijingriliObjects.size()) {
            return type_refresh;
        } else {
            return type_content;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any other view type; getItemViewType only produces the two handled here.
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == type_content) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_caijingrili, parent, false);
            viewHolder = new ItemViewHolder(view);
        } else if (viewType == type_refresh) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_load_more, parent, false);
            viewHolder = new RefreshViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The footer holder has nothing to bind and shows its layout as inflated.
        if (holder instanceof ItemViewHolder) {
            final ItemViewHolder viewHolder = (ItemViewHolder) holder;
            CaijingriliObject caijingriliObject = caijingriliObjects.get(position);
            String pictureURL = caijingriliObject.pic;
            // The tag records which URL the row currently wants. A recycled row gets a new tag, so
            // a late callback for its old picture fails the check below and is dropped instead of
            // showing the wrong image.
            viewHolder.imageView.setTag(pictureURL);
            imageLoader.loadImage(pictureURL, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (viewHolder.imageView.getTag() != null && viewHolder.imageView.getTag().equals(imageUri)) {
                        viewHolder.imageView.setImageBitmap(loadedImage);
                    }
                }
            });
            viewHolder.tv_title.setText(caijingriliObject.title);
            viewHolder.tv_desc.setText(caijingriliObject.summary);
        }
    }

    @Override
    public int getItemCount() {
        if (caijingriliObjects == null || caijingriliObjects.size() == 0) {
            return 0;
        } else {
            return caijingriliObjects.size() + 1;
        }
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rl_main;
        public ImageView imageView;
        public TextView tv_title;
        public TextView tv_desc;

        public ItemViewHolder(View itemView) {
            super(itemView);
            rl_main = (RelativeLayout) itemView.findViewById(R.id.rl_main);
            rl_main.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemPress != null) {
                        // getLayoutPosition gives the row's current place; only positions below
                        // the list size get content rows, so it indexes the list directly.
                        int postion = getLayoutPosition();
                        CaijingriliObject caijingriliObject = caijingriliObjects.get(postion);
                        onItemPress.onItemPress(postion, caijingriliObject);
                    }
                }
            });
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            tv_title = (TextView) itemView.findViewById(R.id.tv_title);
            tv_desc = (TextView) itemView.findViewById(R.id.tv_desc);
        }
    }

    public class RefreshViewHolder extends RecyclerView.ViewHolder {
        public RefreshViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Optional; taps are ignored while it is null.
     */
    private OnItemPress onItemPress;

    public void setOnItemPress(OnItemPress onItemPress) {
        this.onItemPress = onItemPress;
    }

    /**
     * data is the CaijingriliObject at position, passed as Object.
     */
    public interface OnItemPress {
        void onItemPress(int position, Object data);
    }
}
