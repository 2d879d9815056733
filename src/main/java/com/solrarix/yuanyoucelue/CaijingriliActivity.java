/*
 * Shows a paged list of items fetched from a server by form-encoded POST, with pull-to-refresh,
 * endless scrolling and a disk cache of the first page. On create the refresh spinner is shown,
 * the list is filled from the cached JSON array if one exists, and then the first page is
 * requested with lastDownId 0. Each later page is requested with the aid of the last loaded item
 * once scrolling stops at the bottom. The isLoading flag is shared between the scroll listener and
 * the network callbacks so the listener does not start another page request while one is pending.
 * Pressing an item opens NewsContentActivity with its aid and summary.
 */
package com.solrarix.yuanyoucelue;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import com.melnykov.fab.FloatingActionButton;
import com.solrarix.yuanyoucelue.adapter.CaijingriliAdapter;
import com.solrarix.yuanyoucelue.model.CaijingriliObject;
import com.solrarix.yuanyoucelue.net.URLS;
import com.solrarix.yuanyoucelue.util.DecodeJSONUtil;
import com.solrarix.yuanyoucelue.util.SaveObjectUtil;
import com.solrarix.yuanyoucelue.widget.MySwipeBackActivity;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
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

/**
 * Acts as its own refresh listener and item-press listener, so swipe-down gestures arrive in
 * onRefresh and taps arrive in onItemPress.
 */
public class CaijingriliActivity extends MySwipeBackActivity implements SwipeRefreshLayout.OnRefreshListener,
        CaijingriliAdapter.OnItemPress{
    private RecyclerView recyclerView;
    private CaijingriliAdapter caijingriliAdapter;
    /**
     * Also held by the adapter, so it is only mutated in place and the adapter is then notified;
     * it is assigned once and never replaced.
     */
    private List<CaijingriliObject> caijingriliObjectList;
    private SwipeRefreshLayout swipeRefreshLayout;
    private FloatingActionButton fab;
    /**
     * Created lazily on the first loadData call and reused for every later request.
     */
    private OkHttpClient okHttpClient;
    /**
     * Set true when a request starts, and reset to false by the failure callback and by both
     * outcomes of the response callback; only the scroll listener reads it.
     */
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_caijingrili);

        final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.caijingrili));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CaijingriliActivity.this.onBackPressed();
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary);
        swipeRefreshLayout.setOnRefreshListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        fab = (FloatingActionButton)findViewById(R.id.fab);
        caijingriliObjectList = new ArrayList<>();
        caijingriliAdapter = new CaijingriliAdapter(caijingriliObjectList);
        caijingriliAdapter.setOnItemPress(this);
        // Positions are recorded in onScrolled and acted on in onScrollStateChanged, so each
        // decision uses the positions from the latest scroll event.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int lastVisibleItemPosition = 0;
            private int firstVisibleItemPosition = 0;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Loads the next page only when the list is non-empty, scrolling has come to rest,
                // no request is pending, and the last visible row is the adapter's last row; e.g.
                // with 20 items, lastVisibleItemPosition 19 passes and loadData gets item 19's
                // aid.
                if (caijingriliObjectList != null && caijingriliObjectList.size() > 0
                        && newState == RecyclerView.SCROLL_STATE_IDLE
                        && !isLoading
                        && lastVisibleItemPosition + 1 == recyclerView.getAdapter().getItemCount()) {
                    loadData(caijingriliObjectList.get(caijingriliObjectList.size() - 1).aid);
                }
                // The back-to-top button appears once the last visible row is past 10, and hides
                // again when the first row is back in view.
                if (recyclerView.getAdapter().getItemCount() > 0) {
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
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                // Only a LinearLayoutManager offers these position lookups; any other manager
                // leaves the recorded positions unchanged.
                if (layoutManager != null && layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
                    lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
                    firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                }
            }
        });
        recyclerView.setAdapter(caijingriliAdapter);
        // Starts hidden without animation; from then on the scroll listener decides when to show
        // it.
        fab.hide(false);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recyclerView != null) {
                    recyclerView.smoothScrollToPosition(0);
                }
            }
        });

        // The list was created empty a few lines above, so this branch runs on every onCreate.
        if(caijingriliObjectList.size() == 0) {
            if(swipeRefreshLayout != null) {
                // Moves the spinner 24dp down, converted to pixels for the screen density, so
                // setRefreshing(true) shows it before the user has pulled.
                swipeRefreshLayout.setProgressViewOffset(false, 0, (int) TypedValue
                        .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
                swipeRefreshLayout.setRefreshing(true);
            }

            // Cached rows appear first; the request started next replaces them when it succeeds,
            // because lastDownId 0 clears the list.
            loadFromDiskCache();
            loadData(0);
        }
    }

    /**
     * Reads back the JSON array text saved from the first page and decodes it into the list; a
     * missing cache, a non-String object, bad JSON or an empty decoded list leaves the list
     * unchanged.
     */
    private void loadFromDiskCache() {
        Object object = SaveObjectUtil.readObjectFromFile(SaveObjectUtil.caijingrili, MyApplication.getInstance().getCacheDirStr());
        if (object != null && object instanceof String) {
            try {
                JSONArray jsonArray = new JSONArray(object.toString());
                List<CaijingriliObject> caijingriliObjects = DecodeJSONUtil.decodeCaijingriliObjects(jsonArray);
                if(caijingriliObjects.size() > 0) {
                    caijingriliObjectList.clear();
                    caijingriliObjectList.addAll(caijingriliObjects);
                    // Clears only the temporary decoded list; its items stay in
                    // caijingriliObjectList.
                    caijingriliObjects.clear();
                    caijingriliAdapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 加载数据，lastDownId 为 0 时从头加载
     */
    private void loadData(final int lastDownId){
        // Raised before the request is queued, so a scroll that settles at the bottom in the
        // meantime does not queue the same page again.
        isLoading = true;
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }

        // The body is jsonstr= followed by the URL-encoded JSON; e.g. lastDownId 57 sends jsonstr=
        // plus the encoding of {"catid":"23","lastdownid":"57"}.
        RequestBody requestBody = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                sink.writeUtf8("jsonstr=");
                String content = URLEncoder.encode("{\"catid\":\"23\",\"lastdownid\":\"" + lastDownId + "\"}", "utf8");
                sink.writeUtf8(content);
            }
        };
        Request request = new Request.Builder()
                .url(URLS.datanewslist)
                .post(requestBody)
                .header("User-Agent", "Android")
                .build();
        // OkHttp runs these callbacks on a worker thread, so every view change below is posted
        // through runOnUiThread.
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                isLoading = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(swipeRefreshLayout.isRefreshing()) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        Toast.makeText(CaijingriliActivity.this, getString(R.string.caijingrili_load_fail), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody responseBody = response.body();
                if(responseBody != null) {
                    String responseText = responseBody.string();
                    try {
                        JSONObject jsonObject = new JSONObject(responseText);
                        // A missing list key throws JSONException and falls through to the failure
                        // handling below.
                        JSONArray jsonArray = jsonObject.getJSONArray("list");

                        List<CaijingriliObject> caijingriliObjects = DecodeJSONUtil.decodeCaijingriliObjects(jsonArray);
                        if(caijingriliObjects.size() > 0) {
                            final int newSize = caijingriliObjects.size();
                            // 第一次加载缓存一下；
                            if(lastDownId == 0) {
                                // Only the first page is cached, as the raw JSON array text that
                                // loadFromDiskCache parses.
                                SaveObjectUtil.writeObjectToFile(SaveObjectUtil.caijingrili,
                                        jsonArray.toString(), MyApplication.getInstance().getCacheDirStr());
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The size before appending is where the insert starts; e.g.
                                    // 20 old rows and 10 new ones notify an insert of 10 rows at
                                    // position 20.
                                    int oldSize = caijingriliObjectList.size();
                                    // A first load or refresh replaces the list, dropping old and
                                    // cached rows, and redraws the whole adapter.
                                    if(lastDownId == 0) {
                                        caijingriliObjectList.clear();
                                    }
                                    caijingriliObjectList.addAll(caijingriliObjects);
                                    caijingriliObjects.clear();
                                    if(lastDownId == 0) {
                                        caijingriliAdapter.notifyDataSetChanged();
                                    } else {
                                        caijingriliAdapter.notifyItemRangeInserted(oldSize, newSize);
                                    }

                                    if(swipeRefreshLayout.isRefreshing()) {
                                        swipeRefreshLayout.setRefreshing(false);
                                    }
                                }
                            });
                            // Returning here skips the failure handling below.
                            isLoading = false;
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    responseBody.close();
                }
                // Reached when the body is null, the JSON does not parse, or the page decodes to
                // no items; the spinner stops, the list scrolls to the top and the fail toast
                // appears.
                isLoading = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(swipeRefreshLayout.isRefreshing()) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        recyclerView.smoothScrollToPosition(0);
                        Toast.makeText(CaijingriliActivity.this, getString(R.string.caijingrili_load_fail), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh always reloads from the first page, whatever the value of isLoading.
        loadData(0);
    }

    @Override
    public void onItemPress(int position, Object item) {
        // Only CaijingriliObject items open the detail screen; items of any other type are
        // ignored.
        if(item instanceof CaijingriliObject) {
            CaijingriliObject caijingriliObject = (CaijingriliObject)item;
            int aid = caijingriliObject.aid;
            String summary = caijingriliObject.summary;
            Intent intent = new Intent(this, NewsContentActivity.class);
            intent.putExtra("aid", aid);
            intent.putExtra("summary", summary);
            startActivity(intent);
        }
    }
}
