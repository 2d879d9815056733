/*
 * Feeds a RecyclerView with a banner row at position 0, one row per PostObject, and a trailing
 * load-more footer. Post rows are offset by one, so each data index is the adapter position minus
 * 1. Binding fills in text and shows placeholder images, then loads the avatar and first picture
 * through the shared image loader. Each load applies only if the view's tag still holds its URL.
 * Tapping like runs DianzanAsycTask, updates the post's opinion and praise, and refreshes the row
 * on the UI thread through the activity. Tapping comment starts CommentActivity from the fragment
 * for a result and records the tapped index in lastPressPosition.
 */
package com.solrarix.yuanyoucelue.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.solrarix.yuanyoucelue.CommentActivity;
import com.solrarix.yuanyoucelue.MyApplication;
import com.solrarix.yuanyoucelue.R;
import com.solrarix.yuanyoucelue.ShowPictureActivity;
import com.solrarix.yuanyoucelue.fragment.PostFragment;
import com.solrarix.yuanyoucelue.model.ImageObject;
import com.solrarix.yuanyoucelue.model.PostObject;
import com.solrarix.yuanyoucelue.model.ReplyObject;
import com.solrarix.yuanyoucelue.net.DianzanAsycTask;
import com.solrarix.yuanyoucelue.user.LoginActivity;
import com.solrarix.yuanyoucelue.util.BitmapUtil;
import com.solrarix.yuanyoucelue.util.DateUtil;

import java.util.List;

public class PostAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<PostObject> dataSource;
    private OnThreadPress onThreadPress;
    private OnViewPagerInit onViewPagerInit;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    /**
     * View types returned by getItemViewType and switched on in onCreateViewHolder; a value
     * outside these three would leave onCreateViewHolder returning null.
     */
    public static final int TYPE_BANNER = 0;
    public static final int TYPE_POST = 1;
    public static final int TYPE_FOOTER = 2;

    /**
     * Static, so shared by all instances; -1 until a comment tap stores the tapped post's data
     * index (adapter position minus 1).
     */
    public static int lastPressPosition = -1;
    /**
     * The four drawables are loaded once here from the application context and reused in every
     * bind rather than being looked up per row.
     */
    private Drawable pic_default_user_icon;
    private Drawable pic_default_head_image;
    private Drawable pic_dianzan_unselected;
    private Drawable pic_dianzan_selected;

    /**
     * The activity is only used to post like results to the UI thread, and the fragment only to
     * start the comment screen; if either is null, that step is skipped.
     */
    private Activity activity;
    private Fragment fragment;

    public PostAdapter(List<PostObject> postObjects, Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;

        dataSource = postObjects;
        imageLoader = MyApplication.getInstance().imageLoader;
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        pic_default_user_icon = ContextCompat.getDrawable(MyApplication.getInstance(), R.drawable.pic_default_user_icon);
        pic_default_head_image = ContextCompat.getDrawable(MyApplication.getInstance(), R.drawable.pic_default_head_image);
        pic_dianzan_unselected = ContextCompat.getDrawable(MyApplication.getInstance(), R.drawable.pic_dianzan_unselected);
        pic_dianzan_selected = ContextCompat.getDrawable(MyApplication.getInstance(), R.drawable.pic_dianzan_selected);
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 posts the count is 5: position 0 is the banner, 1 to 3 are posts, and 4 (greater
        // than the size 3) is the footer. With no posts only position 0 exists, so only the banner
        // is created.
        int viewType = TYPE_POST;
        if (position == 0) {
            viewType = TYPE_BANNER;
        } else {
            if (dataSource.size() > 0) {
                if(position > dataSource.size()) {
                    viewType = TYPE_FOOTER;
                }
            }
        }
        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (viewType == TYPE_BANNER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_banner, parent, false);
            holder = new BannerViewHolder(view);
        } else if (viewType == TYPE_POST) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_post, parent, false);
            holder = new PostViewHolder(view);
        } else if (viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_load_more, parent, false);
            holder = new FooterViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Each time the banner is bound, its ViewPager is handed to the onViewPagerInit callback
        // to set it up.
        if (holder instanceof BannerViewHolder) {
            BannerViewHolder bannerViewHolder = (BannerViewHolder) holder;
            if (onViewPagerInit != null) {
                onViewPagerInit.onViewPagerInit(bannerViewHolder.viewPager);
            }
        } else if (holder instanceof PostViewHolder) {
            final PostViewHolder postViewHolder = (PostViewHolder) holder;
            //顶上去 banner_view 占的位置
            PostObject postObject = dataSource.get(position - 1);
            if (postObject != null) {
                postViewHolder.tv_author_name.setText(postObject.author);
                String message = postObject.message;
                // Long text is cut to 97 characters plus "...", so a 150-character message shows
                // as exactly 100 characters; text up to 100 characters is shown whole.
                if (message.length() > 100) {
                    message = message.substring(0, 97) + "...";
                }
                postViewHolder.tv_post_content.setText(message);
                postViewHolder.tv_prop.setText(postObject.customstatus);
            }

            // Shared default icon first so a recycled row doesn't keep the previous avatar while
            // the new one loads.
            postViewHolder.iv_headimage.setImageDrawable(pic_default_user_icon);
            String pictureURL = postObject.avatar;
            postViewHolder.iv_headimage.setTag(pictureURL);
            imageLoader.loadImage(pictureURL, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Applies the bitmap only while the tag still equals the loaded URL; a row
                    // rebound to another post in the meantime ignores this result.
                    if (postViewHolder.iv_headimage.getTag() != null && postViewHolder.iv_headimage.getTag().equals(imageUri)) {
                        Drawable drawable = BitmapUtil.centerSquareScaleBitmap(loadedImage);
                        postViewHolder.iv_headimage.setImageDrawable(drawable);
                    }
                }
            });


            final List<ImageObject> imageObjects = postObject.image;
            // Only the first image of the post is shown; with none the picture view is hidden and
            // its tap listener cleared.
            if (imageObjects.size() == 0) {
                postViewHolder.iv_pic.setVisibility(View.GONE);
                postViewHolder.iv_pic.setOnClickListener(null);
            } else {
                postViewHolder.iv_pic.setImageDrawable(pic_default_head_image);
                postViewHolder.iv_pic.setVisibility(View.VISIBLE);
                // The click listener is cleared on every bind and attached only once this post's
                // picture has loaded, so a recycled row never opens the previous post's image and
                // a tap before loading does nothing.
                postViewHolder.iv_pic.setOnClickListener(null);
                String imgURL = imageObjects.get(0).square;
                postViewHolder.iv_pic.setTag(imgURL);

                imageLoader.loadImage(imgURL, options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        if (postViewHolder.iv_pic.getTag() != null && postViewHolder.iv_pic.getTag().equals(imageUri)) {
                            postViewHolder.iv_pic.setImageBitmap(loadedImage);

                            postViewHolder.iv_pic.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(v.getContext(), ShowPictureActivity.class);
                                    // The tap opens the first image's large URL, while the
                                    // thumbnail shown is its square URL.
                                    intent.putExtra("url", imageObjects.get(0).large);
                                    v.getContext().startActivity(intent);
                                }
                            });
                        }
                    }
                });
            }

            postViewHolder.tv_date.setText(DateUtil.getComputeDateAndTime(postObject.dateline));
            postViewHolder.tv_dianzan_count.setText(String.valueOf(postObject.praise));
            // The liked icon shows only when a user is logged in and the post's opinion is 1;
            // logged-out users always see the unliked icon.
            if (MyApplication.getInstance().isLogin() != null) {
                if (postObject.opinion == 1) {
                    postViewHolder.iv_dianzan.setImageDrawable(pic_dianzan_selected);
                } else {
                    postViewHolder.iv_dianzan.setImageDrawable(pic_dianzan_unselected);
                }
            } else {
                postViewHolder.iv_dianzan.setImageDrawable(pic_dianzan_unselected);
            }

            // With replies the comment block is shown and rebuilt; with none its text is cleared
            // as well as hidden, so no old comments carry over on recycle.
            int commentCount = postObject.reply.size();
            if (commentCount > 0) {
                postViewHolder.tv_comment.setVisibility(View.VISIBLE);
                showComents(postViewHolder.tv_comment, postObject.reply);
            } else {
                postViewHolder.tv_comment.setText(null);
                postViewHolder.tv_comment.setVisibility(View.GONE);
            }


        }
    }

    /**
     * Builds one styled text of all replies: each line is the author in the accent color,
     * optionally the replyed text and the last_author in the accent color, then "：" and the
     * message. For two replies, A with no last_author and message hi, and B with last_author C and
     * message ok, the result is "A：hi" and a second line "B", the replyed text, "C：ok".
     */
    private void showComents(TextView textView, List<ReplyObject> replyObjects) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        for (int i = 0; i < replyObjects.size(); i++) {
            ReplyObject replyObject = replyObjects.get(i);
            SpannableString spannableString = new SpannableString(replyObject.author);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(textView.getContext().getResources().getColor(R.color.colorAccent));
            spannableString.setSpan(colorSpan, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.append(spannableString);
            // Null, empty or whitespace-only last_author skips the replyed part, leaving just the
            // author.
            if (replyObject.last_author != null && !replyObject.last_author.trim().isEmpty()) {
                spannableStringBuilder.append(textView.getContext().getResources().getText(R.string.replyed));
                spannableString = new SpannableString(replyObject.last_author);
                ForegroundColorSpan cspan2 = new ForegroundColorSpan(textView.getContext().getResources().getColor(R.color.colorAccent));
                spannableString.setSpan(cspan2, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableStringBuilder.append(spannableString);
            }
            spannableStringBuilder.append("：");
            spannableStringBuilder.append(replyObject.message);
            // A newline goes only between replies, so there is no trailing blank line after the
            // last one.
            if (i < replyObjects.size() - 1) {
                spannableStringBuilder.append("\n");
            }
        }
        textView.setText(spannableStringBuilder);
    }

    @Override
    public int getItemCount() {
        // Posts plus banner plus footer; a null or empty list gives 1, the banner alone, and no
        // footer.
        if(dataSource != null && dataSource.size() > 0) {
            return dataSource.size() + 2;
        }
        return 1;
    }

    public class BannerViewHolder extends RecyclerView.ViewHolder {
        private ViewPager viewPager;

        public BannerViewHolder(View itemView) {
            super(itemView);
            viewPager = (ViewPager) itemView.findViewById(R.id.viewPager);
        }
    }

    public class PostViewHolder extends RecyclerView.ViewHolder {
        public ImageView iv_headimage;
        public TextView tv_author_name;
        public TextView tv_prop;
        public TextView tv_date;
        public TextView tv_post_content;
        public ImageView iv_pic;

        public ImageView iv_dianzan;
        public TextView tv_dianzan_count;

        public TextView tv_comment_count;
        public TextView tv_comment;

        public LinearLayout ll_item;
        public LinearLayout ll_dianzan;
        public LinearLayout ll_comment;

        public PostViewHolder(View itemView) {
            super(itemView);
            ll_item = (LinearLayout) itemView.findViewById(R.id.ll_item);
            iv_headimage = (ImageView) itemView.findViewById(R.id.iv_headImage);
            tv_author_name = (TextView) itemView.findViewById(R.id.tv_author_name);
            tv_prop = (TextView) itemView.findViewById(R.id.tv_prop);
            tv_date = (TextView) itemView.findViewById(R.id.tv_date);
            tv_post_content = (TextView) itemView.findViewById(R.id.tv_post_content);
            iv_pic = (ImageView) itemView.findViewById(R.id.iv_pic);

            iv_dianzan = (ImageView) itemView.findViewById(R.id.iv_dianzan);
            tv_dianzan_count = (TextView) itemView.findViewById(R.id.tv_dianzan_count);

            tv_comment_count = (TextView) itemView.findViewById(R.id.tv_comment_count);
            // The count view is given a tab at creation and isn't written again in
            // onBindViewHolder.
            tv_comment_count.setText("\t");
            tv_comment = (TextView)itemView.findViewById(R.id.tv_comment);

            // Listeners are attached once per holder and read the position at click time;
            // subtracting 1 skips the banner to reach the data index.
            ll_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onThreadPress != null) {
                        int truePostition = getLayoutPosition() - 1;
                        PostObject postObject = dataSource.get(truePostition);
                        onThreadPress.onThreadPress(postObject);
                    }
                }
            });

            iv_headimage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onThreadPress != null) {
                        int truePostition = getLayoutPosition() - 1;
                        PostObject postObject = dataSource.get(truePostition);
                        onThreadPress.OnHeadImagePress(postObject);
                    }
                }
            });

            ll_dianzan = (LinearLayout) itemView.findViewById(R.id.ll_dianzan);
            ll_dianzan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is captured at tap time and reused in the callback to find the
                    // same post and row to refresh.
                    final int position = getLayoutPosition();
                    if (MyApplication.getInstance().isLogin() != null) {
                        int uid = MyApplication.getInstance().isLogin().uid;
                        PostObject postObject = dataSource.get(position - 1);
                        int tid = postObject.tid;
                        // On success the post object itself is changed, so the next bind shows the
                        // new icon and count without reloading data.
                        DianzanAsycTask dianzanAsycTask = new DianzanAsycTask(uid, tid, new DianzanAsycTask.OnDianzan() {
                            @Override
                            public void dianzanSuccess(int uid, int tid, final int status) {
                                PostObject postObject = dataSource.get(position - 1);
                                // dianzan means now liked: opinion becomes 1 and the count goes
                                // up by 1. dianzanQuxiao means now unliked: opinion becomes 0 and
                                // the count goes down by 1. Any other status leaves the post unchanged
                                // but still refreshes the row.
                                if (status == DianzanAsycTask.dianzan) {
                                    postObject.opinion = 1;
                                    postObject.praise += 1;
                                } else if (status == DianzanAsycTask.dianzanQuxiao) {
                                    postObject.opinion = 0;
                                    postObject.praise -= 1;
                                }
                                // notifyItemChanged is posted via runOnUiThread so the row is
                                // redrawn on the UI thread whatever thread the task reports on;
                                // with no activity the post is still updated but the row isn't
                                // refreshed until it is bound again.
                                if(activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            notifyItemChanged(position);
                                        }
                                    });
                                }

                            }

                            @Override
                            public void dianzanFailed(int uid, int tid) {
                                if(activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // v is the tapped view from this onClick, used only
                                            // for its context to show the failure toast.
                                            Toast.makeText(v.getContext(), v.getContext().getString(R.string.dianzan_failed), Toast.LENGTH_SHORT).show();
                                        }
                                    });

                                }
                            }
                        });
                        dianzanAsycTask.execute();
                    } else {
                        Intent intent = new Intent(v.getContext(), LoginActivity.class);
                        v.getContext().startActivity(intent);
                    }
                }
            });

            ll_comment = (LinearLayout) itemView.findViewById(R.id.ll_comment);
            ll_comment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Needs both a logged-in user and a fragment; logged in but without a
                    // fragment, the tap does nothing.
                    if (MyApplication.getInstance().isLogin() != null) {
                        if(fragment != null) {
                            int position = getLayoutPosition();
                            PostObject postObject = dataSource.get(position - 1);
                            int tid = postObject.tid;
                            int uid = MyApplication.getInstance().isLogin().uid;
                            Intent intent = CommentActivity.toCommentActivity(fragment.getContext(), uid, tid);
                            // The comment screen is started from the fragment with its request
                            // code ToComment, so its result goes to that fragment.
                            fragment.startActivityForResult(intent, PostFragment.ToComment);

                            // Recorded after the comment screen is launched, so whoever handles
                            // the result can tell which post's comments to refresh.
                            lastPressPosition = position - 1;
                        }
                    } else {
                        Intent intent = new Intent(v.getContext(), LoginActivity.class);
                        v.getContext().startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * The footer binds no data; onBindViewHolder skips it because it matches neither banner nor
     * post.
     */
    public class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Must be set before the banner row binds, since the banner is set up only through this
     * callback during binding.
     */
    public void setOnViewPagerInit(OnViewPagerInit onViewPagerInit) {
        this.onViewPagerInit = onViewPagerInit;
    }

    public void setOnThreadPress(OnThreadPress onThreadPress) {
        this.onThreadPress = onThreadPress;
    }

    public interface OnViewPagerInit {
        void onViewPagerInit(ViewPager viewPager);
    }

    /**
     * onThreadPress fires for a tap on the row body and OnHeadImagePress for a tap on the avatar,
     * each with the tapped post.
     */
    public interface OnThreadPress {
        void onThreadPress(PostObject postObject);

        void OnHeadImagePress(PostObject postObject);
    }
}
