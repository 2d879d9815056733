/*
 * Shows locally saved news items in a pull-to-refresh list. Each load runs on a background thread
 * and reads every file under the local favorite root directory, passing each file name, parsed as
 * an integer, to readNewsContent. The results then replace the adapter's list on the UI thread,
 * and the empty-state text is shown or hidden. Tapping a row opens NewsContentActivity for that
 * item and remembers its position; if that screen returns RESULT_DELETE, the remembered row is
 * removed. The isLoad flag stops a pull-to-refresh from starting a second load while one is
 * running.
 */
package com.solrarix.yuanyoucelue.fav;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrarix.yuanyoucelue.MyApplication;
import com.solrarix.yuanyoucelue.NewsContentActivity;
import com.solrarix.yuanyoucelue.R;
import com.solrarix.yuanyoucelue.adapter.LocalFavAdapter;
import com.solrarix.yuanyoucelue.fragment.MyFragment;
import com.solrarix.yuanyoucelue.model.NewsContentObject;
import com.solrarix.yuanyoucelue.util.LocalFavoriteUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalFavFragment extends MyFragment implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private TextView tv_no_item;
    private List<NewsContentObject> dataSource;
    private LocalFavAdapter localFavAdapter;
    private LocalFavoriteUtil localFavoriteUtil;
    /**
     * Index of the row whose detail screen was last opened; -1 means none, and it is reset to -1
     * after a removal.
     */
    private int lastPosition = -1;
    private boolean isLoad = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_localfav, container, false);

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary);
        swipeRefreshLayout.setOnRefreshListener(this);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        tv_no_item = view.findViewById(R.id.tv_no_item);
        // The adapter is handed this same list instance, so later changes mutate it in place and
        // then notify the adapter.
        dataSource = new ArrayList<>();
        localFavAdapter = new LocalFavAdapter(dataSource);
        recyclerView.setAdapter(localFavAdapter);
        localFavAdapter.setOnItemPress(new LocalFavAdapter.OnItemPress() {
            @Override
            public void onItemPress(int position, Object o) {
                // The adapter passes back an Object, cast here to the news item; the detail screen
                // gets its aid, its summary and the whole object as a serializable extra.
                NewsContentObject newsContentObject = (NewsContentObject) o;
                int aid = newsContentObject.aid;
                Intent intent = new Intent(getActivity(), NewsContentActivity.class);
                intent.putExtra("aid", aid);
                intent.putExtra("summary", newsContentObject.summary);
                Bundle bundle = new Bundle();
                bundle.putSerializable("object", newsContentObject);
                intent.putExtras(bundle);
                LocalFavFragment.this.startActivityForResult(intent, 1111);
                lastPosition = position;
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Loads only while the list is empty, as on first view creation; the spinner's end offset
        // is set to 24dp, converted to pixels for the screen density, and the spinner shows until
        // the load finishes.
        if (dataSource.size() == 0) {
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setProgressViewOffset(false, 0, (int) TypedValue
                        .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
                swipeRefreshLayout.setRefreshing(true);
            }
            load();
        }
    }

    private void load() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                isLoad = true;
                // Fetched lazily on the worker thread, then kept for later loads.
                if (localFavoriteUtil == null) {
                    localFavoriteUtil = MyApplication.getInstance().getLocalFavoriteUtil();
                }
                File file;
                File dirFile = localFavoriteUtil.getRootPath();
                File[] files = dirFile.listFiles();
                // Results collect in a separate list, so the adapter's list is only modified on
                // the UI thread; files for which readNewsContent returns null are skipped.
                final List<NewsContentObject> nowList = new ArrayList<>();
                if (files != null && files.length > 0) {
                    for (int i = 0; i < files.length; i++) {
                        file = files[i];
                        NewsContentObject newsContentObject = localFavoriteUtil.readNewsContent(Integer.parseInt(file.getName()));
                        if (newsContentObject != null) {
                            nowList.add(newsContentObject);
                        }
                    }
                }
                // Without an attached activity there is nothing to post to, so the results are
                // dropped.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dataSource.clear();
                        dataSource.addAll(nowList);
                        nowList.clear();
                        isLoad = false;
                        // Stops the spinner whether onViewCreated or a pull gesture started it.
                        if (swipeRefreshLayout.isRefreshing()) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        refreash();
                    }
                });
            }
        }).start();
    }

    private void refreash() {
        // Shows the empty-state text when there are no items and hides it otherwise, then redraws
        // every row.
        if (dataSource.size() > 0) {
            tv_no_item.setVisibility(View.GONE);
        } else {
            tv_no_item.setVisibility(View.VISIBLE);
        }
        localFavAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {
        if (!isLoad) {
            load();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked: any result equal to RESULT_DELETE removes the row at
        // lastPosition.
        if (resultCode == NewsContentActivity.RESULT_DELETE) {
            if (dataSource != null && dataSource.size() > 0 && lastPosition != -1) {
                dataSource.remove(lastPosition);

                // When the last row goes, refreash shows the empty text; otherwise
                // notifyItemRemoved animates just that one row away.
                if (dataSource.size() == 0) {
                    refreash();
                } else {
                    localFavAdapter.notifyItemRemoved(lastPosition);
                }
                lastPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
