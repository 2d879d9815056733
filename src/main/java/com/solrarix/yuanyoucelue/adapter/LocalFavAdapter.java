/*
 * Shows a list of NewsContentObject entries as rows with a fixed icon, a title and a description.
 * The description is the summary when it is present; otherwise it is the content parsed as HTML
 * and limited to two lines. Row taps go to an optional OnItemPress listener with the position and
 * the entry.
 */
package com.solrarix.yuanyoucelue.adapter;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrarix.yuanyoucelue.MyApplication;
import com.solrarix.yuanyoucelue.R;
import com.solrarix.yuanyoucelue.model.NewsContentObject;

import java.util.List;

public class LocalFavAdapter extends RecyclerView.Adapter<LocalFavAdapter.LocalFavViewHolder> {
    private List<NewsContentObject> dataSource;
    /**
     * Loaded once and set on every row, because rows never show a per-item image.
     */
    private Drawable caijingrili_normal;

    public LocalFavAdapter(List<NewsContentObject> dataSource) {
        this.dataSource = dataSource;
        caijingrili_normal = MyApplication.getInstance().getResources().getDrawable(R.drawable.caijingrili_normal);
    }

    @Override
    public LocalFavViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_caijingrili, parent, false);
        return new LocalFavViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LocalFavViewHolder holder, int position) {
        NewsContentObject caijingriliObject = dataSource.get(position);
        // The same icon is set on every bind, so recycled rows never keep a different image.
        holder.imageView.setImageDrawable(caijingrili_normal);
        holder.tv_title.setText(caijingriliObject.title);

        // A non-null summary is shown as plain text. Otherwise the HTML content is converted to
        // styled text by Html.fromHtml.
        if (caijingriliObject.summary != null) {
            holder.tv_desc.setText(caijingriliObject.summary);
        } else {
            holder.tv_desc.setMaxLines(2);
            holder.tv_desc.setText(Html.fromHtml(caijingriliObject.content));
        }
    }

    @Override
    public int getItemCount() {
        return dataSource == null ? 0 : dataSource.size();
    }


    public class LocalFavViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rl_main;
        public ImageView imageView;
        public TextView tv_title, tv_desc;

        public LocalFavViewHolder(View itemView) {
            super(itemView);
            rl_main = (RelativeLayout) itemView.findViewById(R.id.rl_main);
            rl_main.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener set, taps are ignored. The entry is read from the list at
                    // the row's layout position when the tap happens.
                    if (onItemPress != null) {
                        int position = getLayoutPosition();
                        NewsContentObject caijingriliObject = dataSource.get(position);
                        onItemPress.onItemPress(position, caijingriliObject);
                    }
                }
            });

            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            tv_title = (TextView) itemView.findViewById(R.id.tv_title);
            tv_desc = (TextView) itemView.findViewById(R.id.tv_desc);
        }
    }

    private OnItemPress onItemPress;

    public void setOnItemPress(OnItemPress onItemPress) {
        this.onItemPress = onItemPress;
    }

    public interface OnItemPress {
        /**
         * The object passed is the NewsContentObject at that position, typed as Object.
         */
        void onItemPress(int position, Object object);
    }
}
