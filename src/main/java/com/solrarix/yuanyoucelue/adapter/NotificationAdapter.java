/*
 * Shows a list of notifications, one row per NotificationObject, with the reply's author, time and
 * text, the logged-in user's name and original thread text, and a read or unread label. Each row
 * first shows a default avatar, then loads the author's avatar through the shared image loader.
 * The loaded bitmap is applied only if the row still waits for that URL. Taps on a row go to the
 * listener set with setOnItemPress, along with the row's position and its item.
 */
package com.solrarix.yuanyoucelue.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.solrarix.yuanyoucelue.MyApplication;
import com.solrarix.yuanyoucelue.R;
import com.solrarix.yuanyoucelue.model.NotificationObject;
import com.solrarix.yuanyoucelue.util.BitmapUtil;

import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter {
    /**
     * Kept as the caller passed it, not copied, so binding and getItemCount read the caller's list
     * directly.
     */
    private List<NotificationObject> dataSource;
    private OnItemPress onItemPress;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    public NotificationAdapter(List<NotificationObject> dataSource) {
        this.dataSource = dataSource;
        // The application-wide image loader; the options below cache each avatar in memory and on
        // disk, so a rebound row reuses it.
        imageLoader = MyApplication.getInstance().imageLoader;
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself; the parent is
        // passed only so the layout params are resolved.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_notification, parent, false);
        return new NotificationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        NotificationObject notificationObject = dataSource.get(position);
        // A null entry binds nothing, so the row keeps whatever text and image its recycled holder
        // showed before.
        if (notificationObject != null) {
            NotificationViewHolder notificationViewHolder = (NotificationViewHolder) holder;
            notificationViewHolder.tv_author_name.setText(notificationObject.post.nickname);
            // For type 2 the author field replaces the nickname set just above; every other type
            // shows the nickname.
            if(notificationObject.type == 2) {
                notificationViewHolder.tv_author_name.setText(notificationObject.post.author);
            }
            notificationViewHolder.tv_time.setText(notificationObject.post.dateline);
            notificationViewHolder.tv_content.setText(notificationObject.post.message);

            // Every row shows the same name here, taken from the user object that isLogin()
            // returns.
            notificationViewHolder.tv_my_name.setText(MyApplication.getInstance().isLogin().nickname);

            notificationViewHolder.tv_my_text.setText(notificationObject.thread.message);
            // Status 1 shows the not-read label; any other status, including 0, shows the read
            // label.
            if (notificationObject.status == 1) {
                notificationViewHolder.tv_prop.setText(holder.itemView.getContext().getString(R.string.not_read));
            } else {
                notificationViewHolder.tv_prop.setText(holder.itemView.getContext().getString(R.string.readed));
            }

            // Resetting to the default icon first keeps a recycled row from showing the previous
            // item's avatar while the new one loads.
            notificationViewHolder.iv_headImage.setImageResource(R.drawable.pic_default_user_icon);
            String pictureURL = notificationObject.post.avatar;
            // The tag records which URL this view now waits for; the load callback compares
            // against it.
            notificationViewHolder.iv_headImage.setTag(pictureURL);
            imageLoader.loadImage(pictureURL, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // If the holder was rebound while loading (tag now the URL of another item),
                    // this result is stale and is dropped, so a late download cannot overwrite a
                    // newer avatar.
                    if (notificationViewHolder.iv_headImage.getTag() != null && notificationViewHolder.iv_headImage.getTag().equals(imageUri)) {
                        Drawable drawable = BitmapUtil.centerSquareScaleBitmap(loadedImage);
                        notificationViewHolder.iv_headImage.setImageDrawable(drawable);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Returns 0 for a null or empty list, otherwise the list size.
        return dataSource == null || dataSource.size() == 0 ? 0 : dataSource.size();
    }

    public class NotificationViewHolder extends RecyclerView.ViewHolder {
        public ImageView iv_headImage;
        public TextView tv_author_name;
        public TextView tv_prop;
        public TextView tv_time;
        public TextView tv_content;
        public TextView tv_my_name;
        public TextView tv_my_text;

        public NotificationViewHolder(View itemView) {
            super(itemView);
            iv_headImage = (ImageView) itemView.findViewById(R.id.iv_headImage);

            tv_author_name = (TextView) itemView.findViewById(R.id.tv_author_name);
            tv_prop = (TextView) itemView.findViewById(R.id.tv_prop);
            tv_time = (TextView) itemView.findViewById(R.id.tv_time);
            tv_content = (TextView) itemView.findViewById(R.id.tv_content);
            tv_my_name = (TextView) itemView.findViewById(R.id.tv_my_name);
            tv_my_text = (TextView) itemView.findViewById(R.id.tv_my_text);

            LinearLayout ll_item = (LinearLayout) itemView.findViewById(R.id.ll_item);

            // Set once per holder, but onItemPress is read at click time, so a listener set after
            // rows were created still receives taps.
            ll_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onItemPress != null) {
                        // Reads the adapter position at click time rather than at bind time, so the
                        // item passed to the listener is the row's item in the current list.
                        onItemPress.onItemPress(getAdapterPosition(), dataSource.get(getAdapterPosition()));
                    }
                }
            });
        }
    }

    /**
     * Replaces any earlier listener; passing null makes row taps do nothing.
     */
    public void setOnItemPress(OnItemPress onItemPress) {
        this.onItemPress = onItemPress;
    }

    public interface OnItemPress {
        void onItemPress(int position, NotificationObject notificationObject);
    }
}
