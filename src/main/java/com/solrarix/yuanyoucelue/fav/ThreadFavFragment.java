/*
 * Shows the user's favorite topics from a server in a pull-to-refresh list that loads more pages
 * as the user scrolls. load(lastTid) posts a hand-built multipart form holding the user id and a
 * topic-id cursor. A cursor of 0 replaces the list, and any other cursor appends the returned
 * page. The size of each page decides whether ThreadFavAdapter shows its load-more footer, and the
 * scroll listener requests the next page when that footer comes into view. Tapping a row opens
 * ThreadDetailActivity; if that screen reports the topic is no longer a favorite, the row is
 * removed.
 */
package com.solrarix.yuanyoucelue.fav;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.solrarix.yuanyoucelue.MyApplication;
import com.solrarix.yuanyoucelue.R;
import com.solrarix.yuanyoucelue.ThreadDetailActivity;
import com.solrarix.yuanyoucelue.adapter.ThreadFavAdapter;
import com.solrarix.yuanyoucelue.fragment.MyFragment;
import com.solrarix.yuanyoucelue.model.FavriteTopicObject;
import com.solrarix.yuanyoucelue.util.DecodeJSONUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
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

public class ThreadFavFragment extends MyFragment implements SwipeRefreshLayout.OnRefreshListener,ThreadFavAdapter.OnItemClick {
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private ThreadFavAdapter threadFavAdapter;
    private TextView tv_no_item;
    private OkHttpClient okHttpClient;
    private List<FavriteTopicObject> dataSource;
    private boolean isLoading = false;
    /**
     * Serves both as the request code for the detail screen and as the result code it must return
     * before a row is considered for removal.
     */
    public static final int ThreadFavToDetail = 11223;
    /**
     * Position of the row last opened in the detail screen, -1 when none.
     */
    private int lastPressPosition = -1;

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
        // Stays hidden until a load finishes and checkAndShowText decides whether the list is
        // empty.
        tv_no_item.setVisibility(View.GONE);
        dataSource = new ArrayList<>();
        threadFavAdapter = new ThreadFavAdapter(dataSource);
        // The footer stays off until the first page shows whether more items may follow.
        threadFavAdapter.setSwipeUpEnable(false);
        recyclerView.setAdapter(threadFavAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            // Updated on every scroll, so that onScrollStateChanged can check, once scrolling
            // stops, whether the last visible row is the footer.
            private int firstVisibleItemPosition = 0;
            private int lastVisibleItemPosition = 0;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Example: with 20 items plus the footer, the last visible position 20 is
                // TYPE_REFRESH, so the tid of item 19 is sent as the cursor for the next page;
                // nothing is sent while a request is in flight.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && recyclerView.getLayoutManager() != null &&
                        recyclerView.getLayoutManager() instanceof LinearLayoutManager &&
                        dataSource.size() > 0) {
                    int type = recyclerView.getAdapter().getItemViewType(lastVisibleItemPosition);
                    if (type == ThreadFavAdapter.TYPE_REFRESH && !isLoading) {
                        FavriteTopicObject favriteTopicObject = dataSource.get(dataSource.size() - 1);
                        load(favriteTopicObject.tid);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                if (recyclerView.getLayoutManager() != null &&
                        recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                    firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                    lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
                }
            }
        });
        threadFavAdapter.setOnItemClick(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Loads only while the list is empty; the spinner's end offset is set to 24dp, converted
        // for screen density, and the spinner shows until the first response arrives.
        if (dataSource.size() == 0) {
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setProgressViewOffset(false, 0, (int) TypedValue
                        .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
                swipeRefreshLayout.setRefreshing(true);
            }
            load(0);//首次加载
        }
    }

    @Override
    public void onRefresh() {
        // A pull reloads from the start with tid 0, which replaces the list instead of appending
        // to it.
        if (!isLoading) {
            load(0);
        }
    }

    private void load(final int lastTid) {
        Log.d("appdev", "5554");
        // Set before the request is sent; cleared in onFailure and at the end of onResponse.
        isLoading = true;
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
        // A random boundary is unlikely to appear inside the body; the same value goes in the
        // content type and in the part delimiters.
        final String boundary = UUID.randomUUID().toString();
        RequestBody requestBody = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse("multipart/form-data; charset=utf-8; boundary=" + boundary);
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                sink.writeUtf8("--" + boundary + "\n");
                sink.writeUtf8("Content-Disposition: form-data; name=\"jsonstr\"\n\n");

                // If reading the logged-in user throws, uid stays 0 and the request is still sent.
                int uid = 0;
                try {
                    uid = MyApplication.getInstance().isLogin().uid;
                } catch (Exception e) {
                }
                String content = "{\"uid\":\"" + uid + "\",\"tid\":\"" + lastTid + "\"}";
                sink.writeUtf8(content + "\n");
                sink.writeUtf8("--" + boundary + "--\n");
            }
        };

        Request request = new Request.Builder().url("http://api.example/interface.php?action=favoritetopiclist").post(requestBody).
                header("User-Agent", "Android").build();
        // enqueue calls back on an OkHttp background thread, so each change to views or to the
        // list below is posted through runOnUiThread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                isLoading = false;
                if(getActivity() != null){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(),getString(R.string.fav_request_failed),Toast.LENGTH_SHORT).show();
                            if (recyclerView != null && dataSource.size() > 0) {
                                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                                int firstVisble = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
                                if (firstVisble > 0) {
                                    recyclerView.smoothScrollToPosition(firstVisble - 1);
                                } else {
                                    recyclerView.smoothScrollToPosition(0);
                                }
                            }

                            if (swipeRefreshLayout != null) {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                            checkAndShowText();
                        }
                    });
                }

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody responseBody = response.body();
                String content;
                try {
                    // A failure while reading the body goes through onFailure, so both cases get
                    // the same handling, including clearing isLoading.
                    content = responseBody.string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                responseBody.close();
                try {
                    // The body must be a JSON array; anything else falls into the JSONException
                    // branch, which repeats the failure handling.
                    JSONArray jsonArray = new JSONArray(content);

                    if (jsonArray.length() > 0) {
                        final List<FavriteTopicObject> newFavriteTopicObject = DecodeJSONUtil.decodeFavriteTopicObject(jsonArray);
                        if (newFavriteTopicObject.size() > 0) {

                            int newSize = newFavriteTopicObject.size();

                            // a full page means more items may follow
                            boolean isEnableRefresh = true;
                            // With minLength 20, a page of 20 keeps the footer on, while a page of
                            // 12 turns it off, so scrolling requests no further page.
                            if (newSize < threadFavAdapter.minLength) {
                                isEnableRefresh = false;
                            }

                            if (getActivity() != null) {
                                final boolean finalIsEnableRefresh = isEnableRefresh;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A cursor of 0 means a first-page load (the initial load
                                        // or a pull), so the old items are discarded; otherwise
                                        // the page is appended.
                                        if (lastTid == 0) {
                                            dataSource.clear();
                                        }

                                        // Taken after any clear, so the insert notice starts at
                                        // the right index: 20 existing items plus 20 new ones
                                        // announce items 20 to 39.
                                        int oldLength = dataSource.size();

                                        dataSource.addAll(newFavriteTopicObject);
                                        newFavriteTopicObject.clear();

                                        if (lastTid == 0) {
                                            threadFavAdapter.notifyDataSetChanged();
                                        } else {
                                            threadFavAdapter.notifyItemRangeInserted(oldLength, newSize);
                                        }
                                        // Set after the insert notice, so the footer is added or
                                        // removed against the new item count.
                                        threadFavAdapter.setSwipeUpEnable(finalIsEnableRefresh);
                                        if (swipeRefreshLayout != null) {
                                            swipeRefreshLayout.setRefreshing(false);
                                        }
                                        checkAndShowText();
                                    }
                                });
                            }

                        } else {
                            // The array had entries but none decoded: the list stays unchanged and
                            // the footer is turned off.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        threadFavAdapter.setSwipeUpEnable(false);
                                        if (swipeRefreshLayout != null) {
                                            swipeRefreshLayout.setRefreshing(false);
                                        }
                                        checkAndShowText();
                                    }
                                });
                            }
                        }
                    } else if (getActivity() != null) {
                        // An empty array on a first-page load clears the list, so favorites
                        // removed on the server disappear; on a later page the existing items stay
                        // and only the footer is turned off.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (lastTid == 0) {
                                    dataSource.clear();
                                    threadFavAdapter.notifyDataSetChanged();
                                }
                                threadFavAdapter.setSwipeUpEnable(false);
                                if (swipeRefreshLayout != null) {
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                                checkAndShowText();
                            }
                        });
                    }
                } catch (JSONException e) {

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getContext(),getString(R.string.fav_request_failed),Toast.LENGTH_SHORT).show();
                                if (recyclerView != null && dataSource.size() > 0) {
                                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                                    int firstVisble = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
                                    if (firstVisble > 0) {
                                        recyclerView.smoothScrollToPosition(firstVisble - 1);
                                    } else {
                                        recyclerView.smoothScrollToPosition(0);
                                    }
                                }
                                if (swipeRefreshLayout != null) {
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                                checkAndShowText();
                            }
                        });
                    }

                }

                // Cleared here on the background thread once the response is handled; the
                // read-error path returns early because onFailure clears it itself.
                isLoading = false;
            }
        });
    }


    /**
     * Visibility is changed only when it differs from the wanted state: hidden when items exist,
     * shown when the list is empty.
     */
    private void checkAndShowText() {
        if (dataSource.size() > 0) {
            if(tv_no_item.getVisibility() != View.GONE){
                tv_no_item.setVisibility(View.GONE);
            }
        } else {
            if(tv_no_item.getVisibility() != View.VISIBLE){
                tv_no_item.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onItemClick(int position, FavriteTopicObject favriteTopicObject) {
        if(favriteTopicObject != null){

            lastPressPosition = position;

            // Only the topic's tid is sent; starting from the fragment sends the result back to
            // this fragment's onActivityResult.
            Intent intent = new Intent(getContext(),ThreadDetailActivity.class);
            intent.putExtra("tid",favriteTopicObject.tid);
            startActivityForResult(intent,ThreadFavToDetail);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        boolean needDelete = false;
        // A row is removed only when both codes equal ThreadFavToDetail and the isFavorite extra
        // is false; a missing extra counts as true, so the row stays.
        if(requestCode == ThreadFavToDetail && resultCode == ThreadFavToDetail){
            boolean isFavorite = true;
            if(lastPressPosition != -1){
                isFavorite = data.getBooleanExtra("isFavorite",true);

                if(!isFavorite){
                    needDelete = true;
                }
            }
        }
        if(needDelete){
            dataSource.remove(lastPressPosition);

            threadFavAdapter.notifyItemRemoved(lastPressPosition);

            checkAndShowText();
        }
        // Reset on every result, so a later result cannot remove a row that was not just opened.
        lastPressPosition = -1;

        super.onActivityResult(requestCode, resultCode, data);
    }


}
