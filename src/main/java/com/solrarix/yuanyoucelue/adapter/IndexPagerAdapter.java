/*
 * Drives a looping image carousel over a list of CarouselObject. getCount reports
 * Integer.MAX_VALUE pages for any non-null list, and getTruePosition maps each page index back
 * into the list by modulo. Each page inflates a layout and shows a placeholder. It then loads the
 * cover through the shared ImageLoader and swaps the bitmap in only if the ImageView's tag still
 * equals that URL. notifyDataSetChanged rebuilds a row of dot indicators inside the ViewPager's
 * RelativeLayout parent, and the page-change listener recolours them and records the scroll state.
 * nextPage advances one page only when that state is idle and no finger is on a MyViewPager.
 */
package com.solrarix.yuanyoucelue.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.solrarix.yuanyoucelue.MyApplication;
import com.solrarix.yuanyoucelue.R;
import com.solrarix.yuanyoucelue.model.CarouselObject;
import com.solrarix.yuanyoucelue.util.DpUtil;
import com.solrarix.yuanyoucelue.widget.MyViewPager;

import java.util.List;

public class IndexPagerAdapter extends PagerAdapter {
    private List<CarouselObject> objectList;
    private ViewPager viewPager;
    private Drawable defaultPictrue;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private OnItemPressListener itemPressListener;
    /**
     * The dot diameter is 6dp converted to pixels. Both dot drawables and each dot view use it.
     */
    private int ballSize;
    /**
     * Unselected dots are white and the selected dot uses colorPrimary. Each drawable is a single
     * instance shared by all dots.
     */
    private GradientDrawable defaultBall;
    private GradientDrawable selectedBall;
    private Context context;
    /**
     * True only after addBalls has placed a dot row. changeBallColor does nothing while it is
     * false.
     */
    private boolean isBallsReally = false;

    public IndexPagerAdapter(List<CarouselObject> objectList, ViewPager viewPager) {
        this.objectList = objectList;
        this.viewPager = viewPager;
        defaultPictrue = viewPager.getContext().getResources().getDrawable(R.drawable.pic_default_picture);

        context = viewPager.getContext();
        ballSize = DpUtil.Dp2Px(context, 6);
        defaultBall = new GradientDrawable();
        defaultBall.setColor(context.getResources().getColor(android.R.color.white));
        defaultBall.setShape(GradientDrawable.OVAL);
        defaultBall.setSize(ballSize, ballSize);


        selectedBall = new GradientDrawable();
        selectedBall.setColor(context.getResources().getColor(R.color.colorPrimary));
        selectedBall.setShape(GradientDrawable.OVAL);
        selectedBall.setSize(ballSize, ballSize);

        imageLoader = MyApplication.getInstance().imageLoader;
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // onPageSelected recolours the dots, and onPageScrollStateChanged stores the state that
        // nextPage checks before advancing.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                changeBallColor(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                IndexPagerAdapter.this.state = state;
            }
        });
    }

    @Override
    public int getCount() {
        // A null list gives no pages. Any non-null list, even an empty one, reports
        // Integer.MAX_VALUE so that swiping never reaches an end.
        if (objectList == null) {
            return 0;
        } else {
            return Integer.MAX_VALUE;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page key is the inflated layout itself, as returned by instantiateItem, so identity
        // comparison is enough.
        return object == view;
    }

    @Override
    public int getItemPosition(Object object) {
        // After a data change every page is built again from the list.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, final int position, Object object) {
        // Only View keys are removed, so the null key returned for an empty list is skipped.
        if (object instanceof View)
            container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View pagerItemLayout = null;
        // With an empty list no view is added and null is returned as the page key.
        if (objectList.size() > 0) {
            pagerItemLayout = LayoutInflater.from(container.getContext()).inflate(R.layout.view_index_rousel, container, false);
            container.addView(pagerItemLayout);

            // The page index is mapped into the list. For example, with 3 items, page 7 becomes
            // index 1.
            final int truePosition = getTruePosition(position);
            final CarouselObject carouselObject = objectList.get(truePosition);

            final ImageView imageView = (ImageView) pagerItemLayout.findViewById(R.id.imageView);
            imageView.setImageDrawable(defaultPictrue);
            final String pictureURL = carouselObject.cover;
            // The URL tag lets the load callback check that this ImageView still expects the same
            // URL before replacing the placeholder.
            imageView.setTag(pictureURL);
            imageLoader.loadImage(pictureURL, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The placeholder keeps the layout's scale type, and only the loaded bitmap is
                    // switched to CENTER_CROP.
                    if (imageView.getTag() != null && imageView.getTag().equals(imageUri)) {
                        imageView.setImageBitmap(loadedImage);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                }
            });
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemPressListener != null) {
                        // The item is looked up again when tapped, so a list changed afterwards
                        // gives the current entry at that index.
                        CarouselObject carouselObject1 = objectList.get(getTruePosition(position));
                        itemPressListener.onPress(carouselObject1);
                    }
                }
            });
        }
        return pagerItemLayout;
    }

    /**
     * Requires a non-empty list, because with size 0 and position 0 the modulo would divide by
     * zero. Every caller shown checks the size first. For non-negative positions both branches
     * equal position % size.
     */
    private int getTruePosition(int position) {
        int result = 0;
        if (position < objectList.size()) {
            result = position;
        } else {
            result = position % objectList.size();
        }
        return result;
    }

    @Override
    public void notifyDataSetChanged() {
        // super runs first so the pages are rebuilt through POSITION_NONE. The dot row is then
        // rebuilt to match the new list size.
        super.notifyDataSetChanged();
        addBalls();

    }

    private void addBalls() {
        // Cleared first so that changeBallColor stays inert when the pager has no RelativeLayout
        // parent and no dots get added.
        isBallsReally = false;
        if (viewPager != null) {
            ViewParent viewParent = viewPager.getParent();
            if (viewParent != null) {
                if (viewParent instanceof RelativeLayout) {
                    RelativeLayout relativeLayout = (RelativeLayout) viewParent;
                    for (int i = 0; i < relativeLayout.getChildCount(); i++) {    //删除仅存的球
                        View view = relativeLayout.getChildAt(i);
                        // The "balls" tag marks the dot row so that it can be found here and by
                        // changeBallColor through findViewWithTag.
                        if (view.getTag() != null && view.getTag().equals("balls")) {
                            relativeLayout.removeView(view);
                        }
                    }

                    LinearLayout linearLayout = new LinearLayout(viewPager.getContext());  //添加新的球
                    linearLayout.setTag("balls");
                    // The dot row sits in the parent's bottom-right corner, 12dp in from the right
                    // edge.
                    RelativeLayout.LayoutParams linearLayoutLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    linearLayoutLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    linearLayoutLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    linearLayoutLayoutParams.rightMargin = DpUtil.Dp2Px(context, 12);
                    linearLayout.setLayoutParams(linearLayoutLayoutParams);
                    relativeLayout.addView(linearLayout);

                    // Adds one dot per list item, all unselected at first. Each dot is ballSize
                    // square with 1.8dp side margins and an 8dp bottom margin, so each one takes
                    // 6dp + 3.6dp of width.
                    for (int i = 0; i < objectList.size(); i++) {
                        int ballMargin = DpUtil.Dp2Px(context, 1.8f);
                        View view = new View(context);
                        LinearLayout.LayoutParams viewLP = new LinearLayout.LayoutParams(ballSize, ballSize);
                        viewLP.leftMargin = ballMargin;
                        viewLP.rightMargin = ballMargin;
                        viewLP.bottomMargin = DpUtil.Dp2Px(context, 8);
                        view.setLayoutParams(viewLP);
                        view.setBackgroundDrawable(defaultBall);
                        linearLayout.addView(view);
                    }
                    isBallsReally = true;
                    // After a rebuild, the dot of the page shown is marked as selected.
                    changeBallColor(viewPager.getCurrentItem());
                }
            }
        }
    }

    private void changeBallColor(int position) {
        // an empty list has no balls to color and no position to map
        if (isBallsReally && objectList.size() > 0) {
            position = getTruePosition(position);
            // Finds the dot row through the pager's parent by tag. Its child i stands for list
            // index i.
            ViewGroup viewGroup = (ViewGroup) ((ViewGroup) viewPager.getParent()).findViewWithTag("balls");
            if (viewGroup != null) {
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    View childView = viewGroup.getChildAt(i);
                    if (i == position) {
                        childView.setBackgroundDrawable(selectedBall);
                    } else {
                        childView.setBackgroundDrawable(defaultBall);
                    }
                }
            }
        }
    }

    /**
     * Written by the page-change listener and read by nextPage. It starts as idle.
     */
    private int state = ViewPager.SCROLL_STATE_IDLE;

    /**
     * Does nothing for an empty list, for a pager that is not a MyViewPager, while a finger is on
     * the pager, or while a swipe is still in progress.
     */
    public void nextPage() {

        if (viewPager != null && objectList.size() > 0) {
            if (viewPager instanceof MyViewPager) {
                MyViewPager myViewPager = (MyViewPager) viewPager;
                if (!myViewPager.isFingerInViewPager() && state == ViewPager.SCROLL_STATE_IDLE) {
                    // The page index only ever increases; the reported Integer.MAX_VALUE count and
                    // the modulo in getTruePosition keep the displayed items cycling. The
                    // resulting onPageSelected call moves the selected dot.
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                }
            }
        }
    }

    /**
     * Optional. While it is null, image taps are ignored.
     */
    public void setOnItemPressListener(OnItemPressListener itemPressListener) {
        this.itemPressListener = itemPressListener;
    }

    public interface OnItemPressListener {
        void onPress(CarouselObject carouselObject);
    }
}
