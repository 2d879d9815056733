/*
 * Binds a list of HangqingObject quotes into RecyclerView rows that show the name, the percentage
 * change against last_close and the current price. A row is coloured red when the change is
 * positive and green otherwise. The constructor loads the shared drawables and colours once from
 * the application context. It also adds a scroll listener to the given RecyclerView, and that
 * listener keeps isScrolling current. Each bind then fades in the price text only while the list
 * is idle. Row taps and long presses go to the OnHangqingItemSelected callback with the row
 * position and its object.
 */
package com.solrarix.yuanyoucelue.adapter;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrarix.yuanyoucelue.MyApplication;
import com.solrarix.yuanyoucelue.R;
import com.solrarix.yuanyoucelue.model.HangqingObject;

import java.math.BigDecimal;
import java.util.List;

public class HangqingAdapter extends RecyclerView.Adapter<HangqingAdapter.HangqingViewHolder> {
    private List<HangqingObject> hangqingObjectList;
    private Drawable drawable_green,drawable_red;
    private int colorRed, colorGreen;
    private OnHangqingItemSelected onHangqingItemSelected;
    /**
     * Created once on first use and then shared by every row's price view.
     */
    private Animation animation;

    public HangqingAdapter(List<HangqingObject> hangqingObjectList, OnHangqingItemSelected onHangqingItemSelected, RecyclerView recyclerView) {
        this.onHangqingItemSelected = onHangqingItemSelected;
        this.hangqingObjectList = hangqingObjectList;
        // Both corner drawables are single instances that every bound row's ll_corner receives as
        // its background.
        drawable_green = ContextCompat.getDrawable(MyApplication.getInstance(), R.drawable.drawable_green_corner);
        drawable_red = ContextCompat.getDrawable(MyApplication.getInstance(), R.drawable.drawable_red_corner);
        colorRed = ContextCompat.getColor(MyApplication.getInstance(), R.color.color_red);
        colorGreen = ContextCompat.getColor(MyApplication.getInstance(), R.color.color_green);
        this.recyclerView = recyclerView;

        // Any state other than SCROLL_STATE_IDLE, such as dragging or settling, counts as
        // scrolling for playAlphaAnimation.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    isScrolling = false;
                } else {
                    isScrolling = true;
                }
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    private RecyclerView recyclerView;

    @Override
    public HangqingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_hangqing, parent, false);
        return new HangqingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HangqingViewHolder holder, int position) {
        // A null entry returns before any view is set, so the recycled row's views are left as
        // they were.
        HangqingObject hangqingObject = hangqingObjectList.get(position);
        if (hangqingObject == null)
            return;

        // f works out to new_price / last_close − 1, the fractional change since the last close.
        // For example, a ratio of 1.02 gives f = 0.02, which is shown as "+2.00%".
        double f = -(1 - hangqingObject.new_price / hangqingObject.last_close);
        holder.tv_name.setText(hangqingObject.name);
        // Only positive changes get an explicit "+". Negative values already carry the minus sign
        // from formatting, and a zero change is shown green as "0.00%".
        String plusOrMinus = "";
        if (f > 0) {
            holder.ll_corner.setBackgroundDrawable(drawable_red);
            holder.tv_now_value.setTextColor(colorRed);
            plusOrMinus = "+";
        } else {
            holder.ll_corner.setBackgroundDrawable(drawable_green);
            holder.tv_now_value.setTextColor(colorGreen);
        }
        // The change is scaled to percent, rounded half-up to two places and then formatted. For
        // example, f = 0.012345 becomes 1.2345, then 1.23, then "1.23%".
        holder.tv_ratio.setText(plusOrMinus + liangweixiaoshu(sishewuru2(f * 100)) + "%");
        holder.tv_now_value.setText(liangweixiaoshu(sishewuru2(hangqingObject.new_price)));

        playAlphaAnimation(holder.tv_now_value);
    }

    //四舍五入两位小数
    private double sishewuru2(double in) {
        // new BigDecimal(double) takes the exact binary value of the double, so the HALF_UP
        // rounding works on that value rather than on its printed decimal form.
        return new BigDecimal(in).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    //保留两位小数
    private String liangweixiaoshu(double in) {
        // String.format uses the default locale, so the decimal separator follows the device
        // settings.
        return String.format("%.2f", in);
    }

    @Override
    public int getItemCount() {
        return (hangqingObjectList == null) ? 0 : hangqingObjectList.size();
    }

    public class HangqingViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rl_main;
        public TextView tv_name;
        public LinearLayout ll_corner;
        public TextView tv_ratio;
        public TextView tv_now_value;

        public HangqingViewHolder(View itemView) {
            super(itemView);
            rl_main = (RelativeLayout) itemView.findViewById(R.id.rl_main);
            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            ll_corner = (LinearLayout) itemView.findViewById(R.id.ll_corner);
            tv_ratio = (TextView) itemView.findViewById(R.id.tv_ratio);
            tv_now_value = (TextView) itemView.findViewById(R.id.tv_now_value);

            rl_main.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item is looked up when the tap happens, so the callback gets whatever
                    // the list holds at that layout position at that moment.
                    int position = getLayoutPosition();
                    HangqingObject hangqingObject = hangqingObjectList.get(position);
                    onHangqingItemSelected.onHangqingItemClick(position, hangqingObject);
                }
            });
            rl_main.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int position = getLayoutPosition();
                    HangqingObject hangqingObject = hangqingObjectList.get(position);
                    onHangqingItemSelected.onHangqingItemLongPress(position, hangqingObject);
                    return true;
                }
            });
        }
    }

    public interface OnHangqingItemSelected {
        void onHangqingItemClick(int position, HangqingObject hangqingObject);

        void onHangqingItemLongPress(int position, HangqingObject hangqingObject);
    }

    /**
     * Written by the scroll listener from the constructor and read by playAlphaAnimation.
     */
    private boolean isScrolling = false;

    /**
     * Fades the view from transparent to opaque over 250 ms. fillAfter keeps the view opaque once
     * the fade ends.
     */
    private void playAlphaAnimation(final View view) {
        if (animation == null) {
            animation = new AlphaAnimation(0, 1);
            animation.setDuration(250);
            animation.setFillAfter(true);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    view.clearAnimation();
                }
            });
        }
        // While the list is dragging or settling, rows are bound without the fade.
        if (!isScrolling) {
            view.startAnimation(animation);
        }
    }
}
