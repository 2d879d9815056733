/*
 * Lists SudiObject entries as rows showing a shortened time and a title, followed by a single
 * load-more footer row. Item positions match data indexes one-to-one, and the footer sits at the
 * last position. Row taps report the position and item to the callback given in the constructor.
 */
package com.solrarix.yuanyoucelue.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrarix.yuanyoucelue.R;
import com.solrarix.yuanyoucelue.model.SudiObject;

import java.util.List;

public class SudiAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<SudiObject> dataSource;
    private OnSudiPress onSudiPress;

    private final static int TYPE_ITEM = 0;
    private final static int TYPE_FOOTER = 1;

    /**
     * The list and callback are fixed here for the adapter's life; the recyclerView argument is
     * not stored.
     */
    public SudiAdapter(List<SudiObject> sudiObjects, OnSudiPress onSudiPress, RecyclerView recyclerView) {
        this.dataSource = sudiObjects;
        this.onSudiPress = onSudiPress;
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is the footer: with 4 items the count is 5, positions 0 to 3 are items
        // and 4 is the footer.
        return (position + 1 == getItemCount()) ? TYPE_FOOTER : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_sudi, parent, false);
            holder = new SudiViewHolder(view);
        } else if (viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_load_more, parent, false);
            holder = new LoadViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SudiViewHolder) {
            SudiViewHolder sudiViewHolder = (SudiViewHolder) holder;
            SudiObject sudiObject = dataSource.get(position);
            if (sudiObject != null) {
                // Drops the last 3 characters and then the first 5; for a 19-character value that
                // keeps characters 5 to 15. Every space left is then turned into a line break, so
                // the text splits across lines. A time shorter than 8 characters makes substring
                // throw.
                String time1 = sudiObject.time.substring(0, sudiObject.time.length() - 3).substring(5);
                time1 = time1.replace(" ", "\n");
                sudiViewHolder.tv_time.setText(time1);
                sudiViewHolder.tv_desc.setText(sudiObject.title);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Items plus one footer; a null or empty list gives 0, so no footer shows either.
        return dataSource == null || dataSource.size() == 0 ? 0 : dataSource.size() + 1;
    }

    public class SudiViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_time;
        public TextView tv_desc;
        public LinearLayout ll_item;

        public SudiViewHolder(View itemView) {
            super(itemView);
            tv_time = (TextView) itemView.findViewById(R.id.tv_time);
            tv_desc = (TextView) itemView.findViewById(R.id.tv_desc);
            ll_item = (LinearLayout) itemView.findViewById(R.id.ll_item);

            ll_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onSudiPress != null) {
                        // Position is read at click time and, with no header, is directly the data
                        // index.
                        int position = getLayoutPosition();
                        SudiObject sudiObject = dataSource.get(position);
                        onSudiPress.onSudiPress(position, sudiObject);
                    }
                }
            });
        }
    }

    /**
     * Load-more footer with nothing to bind.
     */
    public class LoadViewHolder extends RecyclerView.ViewHolder {

        public LoadViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface OnSudiPress {
        void onSudiPress(int position, SudiObject sudiObject);
    }
}
