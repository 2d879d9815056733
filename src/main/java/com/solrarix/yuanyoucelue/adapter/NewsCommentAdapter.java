/*
 * Renders comments as rows with the author, date, message and avatar. It may also append one
 * loading footer row after them for paging. getItemViewType treats positions inside the list as
 * comments and any position past the end as the footer. getItemCount decides whether that footer
 * row exists, based on whether the list size is a multiple of 20 and on the public end flag.
 * Avatars load through the shared ImageLoader over a placeholder, and a result is applied only if
 * the ImageView's tag still holds that URL.
 */
package com.solrarix.yuanyoucelue.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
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
import com.solrarix.yuanyoucelue.model.NewsCommentObject;
import com.solrarix.yuanyoucelue.util.BitmapUtil;

import java.util.List;

public class NewsCommentAdapter extends RecyclerView.Adapter {

    /**
     * View type ids. 1 marks a comment row and 2 marks the loading footer.
     */
    private int type_comment = 1;
    private int type_refresh = 2;

    List<NewsCommentObject> dataSource;
    private ImageLoader imageLoader;
    /**
     * Public flag read only by getItemCount. While it is true, a list whose size is a multiple of
     * 20 gets no footer.
     */
    public boolean end;
    private DisplayImageOptions options;
    private Drawable pic_default_user_icon;

    public NewsCommentAdapter(List<NewsCommentObject> newsCommentObjectList) {
        dataSource = newsCommentObjectList;

        imageLoader = MyApplication.getInstance().imageLoader;
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        pic_default_user_icon = ContextCompat.getDrawable(MyApplication.getInstance(), R.drawable.pic_default_user_icon);

    }

    @Override
    public int getItemViewType(int position) {
        // The only position past the list that getItemCount can produce is index size, which is
        // the footer.
        if (position < dataSource.size()) {
            return type_comment;
        } else {
            return type_refresh;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        // Any other viewType returns null, but getItemViewType only ever produces these two.
        if (viewType == type_comment) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_news_comment, parent, false);
            viewHolder = new CommentViewHolder(view);
        } else if (viewType == type_refresh) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_load_more, parent, false);
            viewHolder = new LoadingViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Footer holders are left unbound because their inflated layout has nothing per item.
        if (holder instanceof CommentViewHolder) {
            final CommentViewHolder commentViewHolder = (CommentViewHolder) holder;
            NewsCommentObject newsCommentObject = dataSource.get(position);
            commentViewHolder.tv_name.setText(newsCommentObject.author);
            commentViewHolder.tv_time.setText(newsCommentObject.date);
            commentViewHolder.tv_comment.setText(newsCommentObject.message);

            // The placeholder is reset on every bind so that a recycled row does not show the
            // previous comment's avatar while the new one loads.
            commentViewHolder.imageView.setImageDrawable(pic_default_user_icon);
            final String pictureURL = newsCommentObject.avatar;
            // Holders are recycled and re-tagged on each bind, so a late load for a URL the holder
            // no longer shows is dropped in the callback.
            commentViewHolder.imageView.setTag(pictureURL);
            imageLoader.loadImage(pictureURL, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (commentViewHolder.imageView.getTag() != null && commentViewHolder.imageView.getTag().equals(imageUri)) {
                        // The loaded bitmap is passed through BitmapUtil.centerSquareScaleBitmap
                        // before display.
                        Drawable drawable = BitmapUtil.centerSquareScaleBitmap(loadedImage);
                        commentViewHolder.imageView.setImageDrawable(drawable);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Fewer than 20 comments never get a footer. Full pages get one until end is set: 20 gives
        // 21 and 40 gives 41, or 20 and 40 once end is set. A partial last page, such as 45, gives
        // 45.
        int i = 0;
        if (dataSource == null || dataSource.size() == 0) {
            i = 0;
        } else {
            int dataSourceCount = dataSource.size();
            if (dataSourceCount >= 20) {  //进行无限加载
                if (dataSourceCount % 20 != 0) {
                    i = dataSourceCount;
                } else {
                    if (end) {  //已加载到头
                        i = dataSourceCount;
                    } else {
                        i = dataSourceCount + 1;
                    }
                }
            } else {
                i = dataSourceCount;
            }
        }
        return i;
    }

    /**
     * Looks up the row's views once when the holder is inflated, so each bind only sets their
     * content.
     */
    public class CommentViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public TextView tv_name, tv_time, tv_comment;

        public CommentViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            tv_time = (TextView) itemView.findViewById(R.id.tv_time);
            tv_comment = (TextView) itemView.findViewById(R.id.tv_comment);
        }
    }

    /**
     * Has no fields because the footer content never changes.
     */
    public class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }
}
