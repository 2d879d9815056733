/*
 * Shows dated records, each with a net position and its change, in a RecyclerView, followed by one
 * load-more row when the list is non-empty. As in the other list adapters, n records give n+1
 * positions with the footer at position n, and a null or empty list shows nothing. Each number is
 * rounded half-up to two decimals and then printed with two decimals, and the change is coloured
 * red at zero or above and green below zero.
 */
package com.solrarix.yuanyoucelue.adapter;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrarix.yuanyoucelue.MyApplication;
import com.solrarix.yuanyoucelue.R;
import com.solrarix.yuanyoucelue.model.ETFContentObject;

import java.math.BigDecimal;
import java.util.List;

public class ETFAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<ETFContentObject> dataSource;
    private int type_etf = 1;
    private int type_load = 2;
    /**
     * Looked up once from the application resources so binding does not fetch them for every row.
     */
    private int colorRed;
    private int colorGreen;

    public ETFAdapter(List<ETFContentObject> list) {
        dataSource = list;
        Resources resources = MyApplication.getInstance().getResources();
        colorRed = resources.getColor(R.color.color_red);
        colorGreen = resources.getColor(R.color.color_green);
    }

    @Override
    public int getItemViewType(int position) {
        if (dataSource == null || dataSource.size() == 0) {
            return type_etf;
        } else if (position == dataSource.size()) {
            // With 3 records, positions 0 to 2 are records and 3 is the footer.
            return type_load;
        } else {
            return type_etf;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == type_etf) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_etf_title, parent, false);
            viewHolder = new ETFViewHolder(view);
        } else if (viewType == type_load) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_load_more, parent, false);
            viewHolder = new LoadViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ETFViewHolder) {
            ETFViewHolder etfViewHolder = (ETFViewHolder) holder;

            ETFContentObject etfContentObject = dataSource.get(position);
            if (etfContentObject != null) {
                etfViewHolder.tv_date.setText(etfContentObject.date);
                // Rounds and then formats: a net position of 12.3456 becomes 12.35 and is shown as
                // "12.35".
                etfViewHolder.tv_jingchicangliang.setText(liangweixiaoshu(sishewuru2(etfContentObject.net_position)));
                etfViewHolder.tv_zengjian.setText(liangweixiaoshu(sishewuru2(etfContentObject.change)));
                // Zero counts as a rise and gets red; only a negative change is green.
                if (etfContentObject.change >= 0) {
                    etfViewHolder.tv_zengjian.setTextColor(colorRed);
                } else {
                    etfViewHolder.tv_zengjian.setTextColor(colorGreen);
                }
            }
        }
    }

    /**
     * String.format uses the default locale, so on some devices the decimal separator is a comma.
     */
    private String liangweixiaoshu(double in) {
        return String.format("%.2f", in);
    }

    /**
     * new BigDecimal(double) takes the exact binary value of in, so a half that the double cannot
     * hold exactly rounds by that stored value rather than by the decimal written in source.
     */
    private double sishewuru2(double in) {
        return new BigDecimal(in).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    @Override
    public int getItemCount() {
        if (dataSource == null || dataSource.size() == 0) {
            return 0;
        } else {
            return dataSource.size() + 1;
        }
    }

    public class ETFViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_date;
        public TextView tv_jingchicangliang;
        public TextView tv_zengjian;

        public ETFViewHolder(View itemView) {
            super(itemView);
            tv_date = (TextView) itemView.findViewById(R.id.tv_date);
            // Clears any text the layout defines so a new row starts blank until it is bound.
            tv_date.setText(null);
            tv_jingchicangliang = (TextView) itemView.findViewById(R.id.tv_jingchicangliang);
            tv_jingchicangliang.setText(null);
            tv_zengjian = (TextView) itemView.findViewById(R.id.tv_zengjian);
            tv_zengjian.setText(null);
            View view1 = itemView.findViewById(R.id.view1);
            view1.setVisibility(View.GONE);
            View view2 = itemView.findViewById(R.id.view2);
            view2.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the load-more layout as inflated; nothing is bound to it.
     */
    public class LoadViewHolder extends RecyclerView.ViewHolder {
        public LoadViewHolder(View itemView) {
            super(itemView);
        }
    }
}
