/*
 * Shows the comments of one article, chosen by the aid intent extra, in a paged list and lets a
 * logged-in user post new comments. Both loading and posting send a multipart POST whose single
 * jsonstr part carries a JSON object. Pages are requested by cid: 0 fetches the first page on
 * create and on swipe refresh, and scrolling to the bottom requests the page after the last loaded
 * item's cid. OkHttp callbacks run off the UI thread and hand every view change to runOnUiThread.
 * The isLoading flag keeps a load or post from starting while another is in flight, and end stops
 * further paging once a page comes back short or empty.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solrarix.yuanyoucelue.adapter.NewsCommentAdapter;
import com.solrarix.yuanyoucelue.model.NewsCommentObject;
import com.solrarix.yuanyoucelue.model.UserObject;
import com.solrarix.yuanyoucelue.user.LoginActivity;
import com.solrarix.yuanyoucelue.util.DecodeJSONUtil;
import com.solrarix.yuanyoucelue.widget.MySwipeBackActivity;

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
import org.json.JSONObject;

public class NewsCommentsActivity extends MySwipeBackActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private EditText editText;
    private Button button;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private TextView tv_no_comments;
    private List<NewsCommentObject> newsCommentObjectList;
    private NewsCommentAdapter newsCommentAdapter;
    private OkHttpClient okHttpClient;
    /**
     * Expected page size: a page with fewer items than this is treated as the last one.
     */
    private final int pageLimit = 20;
    /**
     * Set once a short or empty page arrives and cleared by a refresh, so bottom scrolling stops
     * requesting more pages.
     */
    private boolean end = false;
    /**
     * Set when a request starts and cleared in its callbacks; both scroll-triggered loads and the
     * send button check it.
     */
    private boolean isLoading = false;
    /**
     * Article id read from the intent; -1 means none was supplied and the activity closes.
     */
    private int aid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_comments);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.comment));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        editText = (EditText) findViewById(R.id.editText);
        button = (Button) findViewById(R.id.button);
        button.setOnClickListener(this);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary);
        swipeRefreshLayout.setOnRefreshListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        tv_no_comments = (TextView) findViewById(R.id.tv_no_comments);
        tv_no_comments.setVisibility(View.GONE);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        newsCommentObjectList = new ArrayList<>();
        newsCommentAdapter = new NewsCommentAdapter(newsCommentObjectList);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            private int lastVisibleItemPosition = 0;
            private int firstVisibleItemPosition = 0;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // 当不滑动的时候
                if (newsCommentObjectList != null && (newsCommentObjectList.size() > 0) && newState == RecyclerView.SCROLL_STATE_IDLE && !isLoading) {
                    // lastVisibleItemPosition comes from onScrolled. For example, with 20 items
                    // and position 19 visible, 19 + 1 == 20 loads the page after item 19's cid.
                    if (lastVisibleItemPosition + 1 == recyclerView.getAdapter().getItemCount()) {
                        if (!end)
                            loadData(newsCommentObjectList.get(newsCommentObjectList.size() - 1).cid);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    if (layoutManager instanceof LinearLayoutManager) {
                        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                        lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
                        firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                    }
                }
            }
        });
        recyclerView.setAdapter(newsCommentAdapter);
        try {
            aid = getIntent().getIntExtra("aid", -1);
        } catch (Exception e) {
        }
        if (aid == -1) {
            finish();
        } else {
            if (newsCommentObjectList.size() == 0) {
                if (swipeRefreshLayout != null) {
                    // Places the refresh spinner 24dp down and shows it while the first page
                    // loads, since no swipe gesture started it.
                    swipeRefreshLayout.setProgressViewOffset(false, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
                    swipeRefreshLayout.setRefreshing(true);
                }
                loadData(0);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button:
                // Taps are ignored while a request is running, so a post cannot overlap a load or
                // another post.
                if (!isLoading) {
                    UserObject userObject = MyApplication.getInstance().isLogin();
                    if (userObject == null) {
                        // Without a stored user the login screen opens instead, and the text stays
                        // in the field.
                        login();
                    } else {
                        send();
                    }
                }
                break;
            default:
                break;
        }
    }

    /*
        发送评论
         */
    private void send() {
        final String text = editText.getText().toString().trim();
        // Text that is empty after trimming is never sent; a toast is shown instead.
        if (text.length() > 0) {
            isLoading = true;
            if (okHttpClient == null) {
                okHttpClient = new OkHttpClient();
            }
            // A random boundary keeps the part delimiter from matching anything in the comment
            // body.
            final String boundary = UUID.randomUUID().toString();
            RequestBody requestBody = new RequestBody() {
                @Override
                public MediaType contentType() {
                    return MediaType.parse("multipart/form-data; charset=utf-8" + "; boundary="
                            + boundary);
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    sink.writeUtf8("--" + boundary + "\n");
                    sink.writeUtf8("Content-Disposition: form-data; name=\"jsonstr\"" + "\n\n");
                    // The user is read again here because OkHttp writes the body later, on its own
                    // thread.
                    UserObject userObject = MyApplication.getInstance().isLogin();
                    // JSONObject.quote escapes and quotes the message, so quotes or newlines typed
                    // by the user keep the JSON well-formed.
                    String content = "{\"username\":\"" + userObject.username + "\",\"message\":" + JSONObject.quote(text) + ",\"uid\":\"" + userObject.uid + "\",\"aid\":\"" + aid + "\"}";
                    sink.writeUtf8(content + "\n");
                    sink.writeUtf8("--" + boundary + "--\n");
                }
            };
            Request.Builder builder = new Request.Builder();
            builder.url("http://app-server.example/interface.php?action=addcomment");
            builder.post(requestBody);

            builder.header("User-Agent", "Android");
            Request request = builder.build();
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    isLoading = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sendFailed();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        // Stays false when the body is not valid JSON or has no boolean "result",
                        // so such replies count as a failed send.
                        boolean result = false;
                        try {
                            JSONObject jsonObject = new JSONObject(responseBody.string());
                            result = jsonObject.getBoolean("result");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (result) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // text is the trimmed string captured when the send began, not
                                    // whatever the field holds now.
                                    sendSuccess(text);
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    sendFailed();
                                }
                            });
                        }
                        // Cleared only after the UI task is queued; the body is closed once read.
                        isLoading = false;
                        responseBody.close();
                    }
                }
            });
        } else {
            Toast.makeText(this, getString(R.string.text_to_short), Toast.LENGTH_SHORT).show();
        }
    }

    //加载数据
    private void loadData(final int cid) {
        // Set before the request is queued, so scroll and button handlers see the load as running
        // right away.
        isLoading = true;
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
        final String boundary = UUID.randomUUID().toString();
        RequestBody requestBody = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse("multipart/form-data; charset=utf-8" + "; boundary="
                        + boundary);
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                sink.writeUtf8("--" + boundary + "\n");
                sink.writeUtf8("Content-Disposition: form-data; name=\"jsonstr\"" + "\n\n");
                // cid 0 asks for the first page; any other value is the cid of the last comment
                // already shown.
                String content = "{\"aid\":\"" + aid + "\",\"cid\":\"" + cid + "\"}";
                sink.writeUtf8(content + "\n");

                sink.writeUtf8("--" + boundary + "--\n");
            }
        };
        Request.Builder builder = new Request.Builder();
        builder.url("http://app-server.example/interface.php?action=comments");
        builder.post(requestBody);

        builder.header("User-Agent", "Android");
        Request request = builder.build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                isLoading = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (swipeRefreshLayout.isRefreshing()) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        Toast.makeText(NewsCommentsActivity.this, getString(R.string.caijingrili_load_fail), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    String string = responseBody.string();
                    try {
                        final JSONArray jsonArray = new JSONArray(string);
                        // The decoded page is applied on the UI thread; the shared list is only
                        // touched there.
                        List<NewsCommentObject> temp = DecodeJSONUtil.decodeNewsCommentObjects(jsonArray);
                        if (temp.size() > 0) {
                            final int newSize = temp.size();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Read on the UI thread before appending, so it is the start
                                    // index of the newly inserted range.
                                    int oldSize = newsCommentObjectList.size();
                                    // A refresh replaces the whole list and clears end, so paging
                                    // can continue after pulling down.
                                    if (cid == 0) {//刷新数据
                                        end = false;
                                        newsCommentObjectList.clear();
                                    }
                                    // The adapter's end flag is reset before appending and set
                                    // again below if this page turns out to be the last.
                                    newsCommentAdapter.end = false;
                                    newsCommentObjectList.addAll(temp);
                                    // addAll has already copied the references, so clearing temp
                                    // leaves the shown list intact.
                                    temp.clear();
                                    tv_no_comments.setVisibility(View.GONE);
                                    // A refresh redraws everything; a page load notifies only the
                                    // appended range, e.g. 20 old items and 20 new ones give an
                                    // insert at 20 with count 20.
                                    if (cid == 0) {
                                        newsCommentAdapter.notifyDataSetChanged();
                                    } else {
                                        newsCommentAdapter.notifyItemRangeInserted(oldSize, newSize);
                                    }
                                    if (swipeRefreshLayout.isRefreshing()) {
                                        swipeRefreshLayout.setRefreshing(false);

                                    }
                                    // A short page ends paging: for example, 7 items returned
                                    // against a limit of 20 sets end, and the adapter is redrawn
                                    // with its end flag set.
                                    if (newSize < pageLimit) {
                                        end = true;
                                        newsCommentAdapter.end = true;
                                        newsCommentAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        } else {//没有数据
                            // An empty first page means the article has no comments, so the list
                            // is cleared and the empty-state text is shown.
                            if (cid == 0) {

                                isLoading = false;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        newsCommentObjectList.clear();
                                        end = true;
                                        if (swipeRefreshLayout.isRefreshing()) {
                                            swipeRefreshLayout.setRefreshing(false);
                                        }
                                        newsCommentAdapter.notifyDataSetChanged();
                                        tv_no_comments.setVisibility(View.VISIBLE);
                                    }
                                });
                                isLoading = false;
                                // Returns early so the shared error handling below does not run.
                                return;
                            } else {
                                // An empty later page only marks the end of the list; the comments
                                // already shown stay.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        end = true;
                                        newsCommentAdapter.end = true;
                                        if (swipeRefreshLayout.isRefreshing()) {
                                            swipeRefreshLayout.setRefreshing(false);
                                        }
                                        newsCommentAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                        isLoading = false;
                        // Success returns here; only a parse error or a missing body falls through
                        // to the error handling below.
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // The body is closed here on a parse error, then the shared failure
                        // handling below runs.
                        responseBody.close();
                    }

                }
                // Reached when the body is missing or is not a JSON array: the spinner stops, the
                // list scrolls to the top and a load-failure toast is shown.
                isLoading = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (swipeRefreshLayout.isRefreshing()) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        recyclerView.smoothScrollToPosition(0);
                        Toast.makeText(NewsCommentsActivity.this, getString(R.string.comment_load_cail), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private void login() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        // A pull-down always reloads from the first page; the cid == 0 branch in onResponse
        // replaces the list.
        loadData(0);
    }

    /**
     * Adds the sent comment locally at the top, built from the stored user and a fixed cid,
     * instead of reloading from the server.
     */
    private void sendSuccess(String str) {
        NewsCommentObject newsCommentObject = new NewsCommentObject();
        newsCommentObject.cid = 1111;
        UserObject userObject = MyApplication.getInstance().isLogin();
        newsCommentObject.author = userObject.nickname;
        newsCommentObject.message = str;
        newsCommentObject.avatar = userObject.avatar;
        newsCommentObject.date = getString(R.string.now);
        // Inserted at index 0, so the scroll listener still pages from the last loaded comment's
        // cid.
        newsCommentObjectList.add(0, newsCommentObject);
        newsCommentAdapter.notifyItemInserted(0);
        recyclerView.smoothScrollToPosition(0);
        tv_no_comments.setVisibility(View.GONE);
        // The field is cleared only if it still holds the sent text, so anything typed during the
        // request is kept.
        if (str.equals(editText.getText().toString().trim())) {
            editText.setText(null);
        }
        Toast.makeText(this, getString(R.string.send_comment_success), Toast.LENGTH_SHORT).show();
    }

    private void sendFailed() {
        Toast.makeText(this, getString(R.string.send_comment_fail), Toast.LENGTH_SHORT).show();
    }

}
