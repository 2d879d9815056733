/*
 * Shows a pull-to-refresh, endlessly scrolling list of SudiObject items that it fetches page by
 * page from a server with an OkHttp multipart POST. On first display, onViewCreated shows any
 * cached first page read by LoadSudiFromDataBaseAsyncTask and starts loading page 0. Swiping down
 * reloads page 0, and reaching the last item while scrolling is idle loads page nowPage. Responses
 * arrive on an OkHttp background thread, where they are parsed and filtered by tid through
 * quchong. The results are then applied to sudiObjectList and the adapter on the UI thread.
 * Tapping an item opens SudiViewActivity with that item's tid.
 */
package com.solrarix.yuanyoucelue.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.melnykov.fab.FloatingActionButton;
import com.solrarix.yuanyoucelue.MyApplication;
import com.solrarix.yuanyoucelue.R;
import com.solrarix.yuanyoucelue.SudiViewActivity;
import com.solrarix.yuanyoucelue.adapter.SudiAdapter;
import com.solrarix.yuanyoucelue.model.SudiObject;
import com.solrarix.yuanyoucelue.util.LoadSudiFromDataBaseAsyncTask;
import com.solrarix.yuanyoucelue.util.SaveObjectUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SudiFragment extends MyFragment implements SwipeRefreshLayout.OnRefreshListener, SudiAdapter.OnSudiPress {

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private SudiAdapter sudiAdapter;
    private FloatingActionButton fab;

    /**
     * The same list instance is handed to SudiAdapter, so it must be changed in place with clear
     * and addAll rather than replaced, and each change must be followed by a notify call on the
     * adapter.
     */
    private List<SudiObject> sudiObjectList;
    /**
     * Set true when a load starts and false when it ends. The scroll listener checks it so that
     * hitting the bottom does not start another page request while one is still running.
     */
    private boolean isRefreshing = false;
    /**
     * Zero-based index of the next page to request. It becomes page + 1 after a successful
     * response and is reset to 0 by onRefresh. The server receives page + 1, so nowPage 0 asks for
     * pagenum "1".
     */
    private int nowPage = 0;

    /**
     * Holds the tids already added since the last page-0 load. It is created lazily and cleared on
     * every page-0 load, and any incoming item whose tid is already present is dropped.
     */
    private Map<Integer, Boolean> quchong;
    /**
     * Created on the first load and reused for every later request.
     */
    private OkHttpClient okHttpClient;

    /**
     * Recorded in onViewCreated and updated in onConfigurationChanged.
     */
    private int orientation;

    private View view;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_sudi, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary, R.color.colorAccent, R.color.colorPrimary);
        swipeRefreshLayout.setOnRefreshListener(this);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        // onScrolled only records the first and last visible positions; the loading and button
        // decisions wait until onScrollStateChanged reports a new state.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int lastVisibleItemPosition = 0;
            private int firstVisibleItemPosition = 0;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // A next page is requested only when scrolling has stopped, the last adapter
                // position is visible, the list is not empty and no load is running. Example: with
                // 20 items and last visible position 19, 19 + 1 == 20, so
                // loadSudiFromNetwork(nowPage) runs.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItemPosition + 1 == recyclerView.getAdapter().getItemCount() &&
                        recyclerView.getAdapter().getItemCount() > 0 && !isRefreshing) {
                    loadSudiFromNetwork(nowPage);
                }
                if (recyclerView.getAdapter().getItemCount() > 0) {
                    // The button appears once the last visible position is past 10 and hides again
                    // when the first row is back in view.
                    if (lastVisibleItemPosition > 10 && !fab.isVisible()) {
                        fab.show();
                    }
                    if (firstVisibleItemPosition == 0 && fab.isVisible()) {
                        fab.hide();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
                    firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                }
            }
        });

        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        // Hides the button without animation so it starts out hidden.
        fab.hide(false);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (recyclerView != null) {
                    recyclerView.smoothScrollToPosition(0);
                }
            }
        });

        // The list is created before the adapter so that both share one instance.
        sudiObjectList = new ArrayList<>();
        sudiAdapter = new SudiAdapter(sudiObjectList, this, recyclerView);
        recyclerView.setAdapter(sudiAdapter);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        orientation = getContext().getResources().getConfiguration().orientation;

        if (sudiObjectList.size() == 0) {
            // Moves the refresh spinner 24dp down so it can be seen during the initial load.
            swipeRefreshLayout.setProgressViewOffset(false, 0, (int) TypedValue
                    .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
            // The cache file SaveObjectUtil.Sudi1 is written after a successful page-0 load. When
            // it exists, its items are shown while the network request runs.
            if (new File(MyApplication.getInstance().getCacheDirStr(), SaveObjectUtil.Sudi1).exists()) {
                new LoadSudiFromDataBaseAsyncTask(new LoadSudiFromDataBaseAsyncTask.OnSudiLoaded() {
                    @Override
                    public void onSudiLoaded(List<SudiObject> sudiObjects) {
                        // The network result may already have filled the list, so cached items are
                        // added only if it is still empty and never overwrite fresh data.
                        if (sudiObjectList.size() == 0) {
                            sudiObjectList.addAll(sudiObjects);
                            sudiAdapter.notifyDataSetChanged();
                        }
                    }
                }, 1, null, null).execute();
            }
            loadSudiFromNetwork(nowPage);
        }
    }

    @Override
    public void onRefresh() {
        // Resetting here means that a successful reply sets nowPage to 1.
        nowPage = 0;
        loadSudiFromNetwork(0);
    }

    private void loadSudiFromNetwork(final int page) {
        isRefreshing = true;
        // The spinner is started only for page 0, which is why later failure handling uses
        // isRefreshing() to tell page-0 loads apart from later pages.
        if (page == 0 && swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }

        if (quchong == null) {
            quchong = new ArrayMap<>();
        }
        // A page-0 load replaces the whole list, so the tid filter starts over.
        if (page == 0) {
            quchong.clear();
        }

        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }

        // A random boundary is generated per request and used in both the Content-Type header and
        // the body, so the two must stay in step.
        final String boundary = UUID.randomUUID().toString();
        RequestBody requestBody = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse("multipart/form-data; charset=utf-8; boundary=" + boundary);
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // The body is written by hand as a single form part named jsonstr, which carries a
                // small JSON object, with each line ending in "\n".
                sink.writeUtf8("--" + boundary + "\n");
                sink.writeUtf8("Content-Disposition: form-data; name=\"jsonstr\"\n\n");

                // Server pages start at 1: page 0 sends pagenum "1". The page size is fixed at 20
                // in the JSON text.
                final int reqPage = page + 1;
                String content = "{\"pagenum\":\"" + reqPage + "\",\"pagesize\":\"" + 20 + "\"}";

                sink.writeUtf8(content + "\n");
                sink.writeUtf8("--" + boundary + "--\n");
            }
        };

        Request request = new Request.Builder()
                .url("http://api.example/interface.php?action=get_news_list")
                .post(requestBody)
                .header("User-Agent", "Android")
                .build();
        // enqueue runs the call asynchronously and invokes the callbacks off the UI thread. UI
        // changes therefore go through runOnUiThread, guarded against getActivity() returning null
        // once the fragment is detached.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Activity activity = getActivity();
                if (activity != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The toast appears only while the spinner is showing, that is, for
                            // page-0 loads; a failed later page ends silently.
                            if (swipeRefreshLayout.isRefreshing()) {
                                Toast.makeText(getActivity(), getString(R.string.sudi_load_fail), Toast.LENGTH_SHORT).show();
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        swipeRefreshLayout.setRefreshing(false);
                                    }
                                });
                            }
                        }
                    });
                }
                // Cleared even when there is no activity, so that a later scroll to the bottom can
                // retry.
                isRefreshing = false;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    String str;
                    try {
                        str = responseBody.string();
                    } catch (IOException e) {
                        // A failure while reading the body gets the same handling as a network
                        // error.
                        onFailure(call, e);
                        return;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(str);
                        // Only state 1 is treated as success. Any other value, or a JSON error in
                        // the outer object, falls through to the failure toast below.
                        int state = jsonObject.getInt("state");
                        if (state == 1) {
                            final List<SudiObject> nowSudi = new ArrayList<>();
                            try {
                                JSONArray jsonArray = jsonObject.getJSONArray("data");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.getJSONObject(i);
                                    SudiObject sudiObject = new SudiObject();
                                    sudiObject.tid = Integer.parseInt(object.getString("tid"));
                                    sudiObject.time = object.getString("time");
                                    sudiObject.from = object.getString("from");
                                    sudiObject.title = object.getString("title");

                                    // The first occurrence of a tid wins. For example, if page 2
                                    // repeats tid 42 from page 1 because the server's list
                                    // shifted, that item is skipped.
                                    Boolean b = quchong.get(sudiObject.tid);
                                    if (b == null) {
                                        quchong.put(sudiObject.tid, true);
                                        nowSudi.add(sudiObject);
                                    } else {
                                        Log.d("devtrace", "有重复");
                                    }
                                }
                                // The raw data array of a non-empty page 0 is cached for the next
                                // start, including any items the tid filter dropped.
                                if (page == 0 && jsonArray.length() > 0) {
                                    SaveObjectUtil.writeObjectToFile(SaveObjectUtil.Sudi1, jsonArray.toString(), MyApplication.getInstance().getCacheDirStr());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // The count is captured here because the UI runnable empties nowSudi
                            // before notifyItemRangeInserted uses the count.
                            final int nowSize = nowSudi.size();
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The old size is the position where appended items begin.
                                        // Example: with 20 existing and 18 new items, the adapter
                                        // gets notifyItemRangeInserted(20, 18).
                                        int oldSize = sudiObjectList.size();
                                        if (page == 0) {
                                            sudiObjectList.clear();
                                            sudiObjectList.addAll(nowSudi);
                                            Log.d("devtrace", "llll>>>>" + sudiObjectList.size() + nowSudi.size());
                                        } else {
                                            sudiObjectList.addAll(nowSudi);
                                            nowSudi.clear();
                                        }
                                        if (page == 0) {
                                            sudiAdapter.notifyDataSetChanged();
                                            // After a page-0 replacement the list scrolls back to
                                            // the top.
                                            recyclerView.smoothScrollToPosition(0);
                                        } else {
                                            sudiAdapter.notifyItemRangeInserted(oldSize, nowSize);
                                        }
                                        if (swipeRefreshLayout.isRefreshing()) {
                                            swipeRefreshLayout.setRefreshing(false);
                                        }
                                    }
                                });
                            }
                            // Set on the callback thread right after the UI update is posted, so
                            // it may change before that runnable runs.
                            nowPage = page + 1;
                            Log.d("devtrace", "lll:最新页数" + nowPage + "有:" + sudiObjectList.size());
                            isRefreshing = false;
                            // Returning here skips the failure handling that follows.
                            return;
                        } else {
                            Log("服务器拒绝");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    responseBody.close();
                }

                // Reached when the body is null, the state is not 1, or the outer JSON fails to
                // parse. The toast then shows for any page, and isRefreshing is cleared on the UI
                // thread.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), getString(R.string.sudi_load_fail), Toast.LENGTH_SHORT).show();
                            if (swipeRefreshLayout.isRefreshing()) {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                            isRefreshing = false;
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.orientation != orientation) {
            orientation = newConfig.orientation;
        }
    }

    @Override
    public void onSudiPress(int position, SudiObject sudiObject) {
        Intent intent = new Intent(getActivity(), SudiViewActivity.class);
        intent.putExtra("tid", sudiObject.tid);
        getActivity().startActivity(intent);
    }

}
