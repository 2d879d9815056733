/*
 * Shows a pull-to-refresh feed of posts with a banner carousel above them, loaded from a disk
 * cache first and then from the server with OkHttp. onViewCreated reads both caches and then
 * starts the network calls. Post pages are fetched by loadPostUseLastTid: a tid of 0 replaces the
 * list, and any other tid appends the page that follows that post, which the scroll listener asks
 * for when the last row comes into view. The shared isRefreshing flag keeps load-more from
 * starting while a request is in flight. Network callbacks hand list and adapter changes to the UI
 * thread, and login or logout broadcasts and comment results redraw rows.
 */
package com.solrarix.yuanyoucelue.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.solrarix.yuanyoucelue.CommentActivity;
import com.solrarix.yuanyoucelue.MyApplication;
import com.solrarix.yuanyoucelue.R;
import com.solrarix.yuanyoucelue.ThreadDetailActivity;
import com.solrarix.yuanyoucelue.UserHomeActivity;
import com.solrarix.yuanyoucelue.WebViewActivity;
import com.solrarix.yuanyoucelue.adapter.IndexPagerAdapter;
import com.solrarix.yuanyoucelue.adapter.PostAdapter;
import com.solrarix.yuanyoucelue.model.CarouselObject;
import com.solrarix.yuanyoucelue.model.ImageObject;
import com.solrarix.yuanyoucelue.model.PostObject;
import com.solrarix.yuanyoucelue.model.ReplyObject;
import com.solrarix.yuanyoucelue.model.UserObject;
import com.solrarix.yuanyoucelue.net.URLS;
import com.solrarix.yuanyoucelue.user.LoginActivity;
import com.solrarix.yuanyoucelue.util.DecodeCarouselAsyncTask;
import com.solrarix.yuanyoucelue.util.SaveObjectUtil;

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

public class PostFragment extends MyFragment implements IndexPagerAdapter.OnItemPressListener,
        SwipeRefreshLayout.OnRefreshListener,
        PostAdapter.OnThreadPress {

    /**
     * Set when a post request starts and cleared in each of its callback paths; the scroll
     * listener checks it so a second page request is not started while one is pending.
     */
    private boolean isRefreshing = false;

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    /**
     * The orientation last seen, kept so onConfigurationChanged only resizes the banner when the
     * orientation has really changed.
     */
    private int orientation;

    /**
     * Stays null until a cache decode returns a non-empty list; onViewCreated and onRefresh use
     * null as the sign that the banner still needs loading.
     */
    private List<CarouselObject> carouselObjects;
    private IndexPagerAdapter indexPagerAdapter;
    /**
     * The banner pager lives inside the adapter's first row, so it is only known after PostAdapter
     * reports it through OnViewPagerInit.
     */
    private ViewPager viewPager;

    /**
     * The list is shared with PostAdapter, so every change to it must be followed by a notify call
     * on the adapter, made on the UI thread.
     */
    private List<PostObject> postObjects;
    private PostAdapter postAdapter;
    private OkHttpClient okHttpClient;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_post, container, false);

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary);
        swipeRefreshLayout.setOnRefreshListener(this);

        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setVerticalScrollBarEnabled(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            // Updated on every scroll event so that the idle-state check can see where the list
            // stopped.
            private int lastVisibleItemPosition = 0;
            private int firstVisibleItemPosition = 0;


            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    //最后项+1等于itemCount，准备加载更多
                    if (lastVisibleItemPosition + 1 == recyclerView.getAdapter().getItemCount() && recyclerView.getAdapter().getItemCount() > 1) {
                        // Uses the tid of the last loaded post as the paging cursor; with 20 posts
                        // loaded, the request asks for the posts after postObjects.get(19).tid.
                        if (!isRefreshing) {
                            loadPostUseLastTid(postObjects.get(postObjects.size() - 1).tid);
                        }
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

        // Created here and not in onViewCreated, because onViewCreated checks its size right after
        // this view is built.
        postObjects = new ArrayList<>();
        postAdapter = new PostAdapter(postObjects, getActivity(), this);
        postAdapter.setOnViewPagerInit(new PostAdapter.OnViewPagerInit() {
            @Override
            public void onViewPagerInit(ViewPager viewPager) {
                PostFragment.this.viewPager = viewPager;
                if (viewPager != null) {
                    ViewGroup.LayoutParams layoutParams = viewPager.getLayoutParams();
                    // Height is a third of the screen width, truncated to an int; a 1080 px wide
                    // screen gives a 360 px tall banner.
                    layoutParams.height = (int) (getScreenWidth() / 3f);
                }
            }
        });
        postAdapter.setOnThreadPress(this);
        recyclerView.setAdapter(postAdapter);

        return view;
    }

    /**
     * Lets other screens force a reload of the first page; it does nothing while the fragment is
     * not visible, and any exception from the views is swallowed.
     */
    public void outSideRefresh(){
        if (isVisible()){
            try {
                recyclerView.scrollToPosition(0);
                swipeRefreshLayout.setRefreshing(true);
                // A tid of 0 asks for the first page, so the response replaces the whole list
                // instead of appending.
                loadPostUseLastTid(0);
            }catch (Exception e){

            }
        }
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {

        Log("11111,onViewCreated");
        // Records the starting orientation so later configuration changes can be compared with it.
        orientation = getContext().getResources().getConfiguration().orientation;
        resizeViewPager();

        // Cached banner data is shown first while the network request is still running; later
        // passes skip this once carouselObjects has been set.
        if (carouselObjects == null) {
            readBannerFromCache();
            loadBanner();
        }

        if (postObjects.size() == 0) {
            // Moves the spinner's end position 24 dp down, converted to pixels for the current
            // display density, before the first-page load turns it on.
            swipeRefreshLayout.setProgressViewOffset(false, 0, (int) TypedValue
                    .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
            // The cache read runs synchronously and fills the list, then the network load replaces
            // it once the server answers.
            readPostFromCache();
            loadPostUseLastTid(0);
        }
    }

    /**
     * Advances the carousel one page; it does nothing until showBanner has created the pager
     * adapter.
     */
    public void nextPage() {
        if (indexPagerAdapter != null) {
            indexPagerAdapter.nextPage();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.orientation != orientation) {
            resizeViewPager();
            orientation = newConfig.orientation;
        }
    }

    /**
     * Finds the pager through the first child view held by the layout manager; if that row is not
     * laid out or holds no pager, it returns without resizing.
     */
    private void resizeViewPager() {
        if (postAdapter == null) {
            return;
        }
        View view = recyclerView.getLayoutManager().getChildAt(0);
        if (view == null) {
            return;
        }

        ViewPager viewPager = view.findViewById(R.id.viewPager);
        if (viewPager == null) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = viewPager.getLayoutParams();
        layoutParams.height = (int) (getScreenWidth() / 3f);
    }

    private void readBannerFromCache() {
        if (carouselObjects != null) {
            return;
        }

        DecodeCarouselAsyncTask decodeCarouselAsyncTask;

        // The cache holds the raw JSON array text written by loadBanner; a null result means no
        // file was read, and only a String result is decoded.
        Object object = SaveObjectUtil.readObjectFromFile(SaveObjectUtil.Carousels, MyApplication.getInstance().getCacheDirStr());
        if (object == null) {
            //cache don't exist
        } else if (object instanceof String) {
            //cache exist
            decodeCarouselAsyncTask = new DecodeCarouselAsyncTask(new DecodeCarouselAsyncTask.OnCarouselOK() {

                @Override
                public void ok(List<CarouselObject> carouselList, long lastModified) {
                    // An empty decoded list keeps any earlier banners, but showBanner is still
                    // called.
                    if (carouselList.size() > 0) {
                        carouselObjects = carouselList;
                    }
                    showBanner();
                }

                @Override
                public void fail() {
                    // On a decode failure the banner is only rebuilt when earlier data exists.
                    if (carouselObjects != null && carouselObjects.size() > 0) {
                        showBanner();
                    }
                }
            });
            decodeCarouselAsyncTask.execute();//new thread
        }
    }

    /**
     * Builds a new pager adapter on every call instead of updating the old one, and connects this
     * fragment as its click listener.
     */
    private void showBanner() {
        indexPagerAdapter = new IndexPagerAdapter(carouselObjects, viewPager);
        viewPager.setAdapter(indexPagerAdapter);
        indexPagerAdapter.setOnItemPressListener(this);
        indexPagerAdapter.notifyDataSetChanged();

        Log.d("appdebug", "showBanner");
    }

    /**
     * Banner refresh happens in two steps: this request only writes the server data to the cache
     * file, and readBannerFromCache then shows it. That cache read returns at once if
     * carouselObjects is already set.
     */
    private void loadBanner() {

        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
        // A random boundary per request is placed in the multipart content type.
        final String boundary = UUID.randomUUID().toString();
        RequestBody requestBody = new RequestBody() {
            @Nullable
            @Override
            public MediaType contentType() {
                return MediaType.parse("multipart/form-data; charset=utf-8; boundary=" + boundary);
            }

            // Writes nothing, so the carousel request is sent with an empty body under the
            // multipart content type.
            @Override
            public void writeTo(BufferedSink sink) throws IOException {

            }
        };
        Request request = new Request.Builder()
                .url(URLS.get_carousels)
                .post(requestBody)
                .header("User-Agent", "Android").build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                // On a network failure it falls back to whatever is already cached.
                readBannerFromCache();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    String result = response.body().string();
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int state = jsonObject.getInt("state");
                        // Only a state value of 1 counts as success; the "data" array is then
                        // stored as text under the Carousels key.
                        if (state == 1) {
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            //save to cache
                            SaveObjectUtil.writeObjectToFile(SaveObjectUtil.Carousels, jsonArray.toString(), MyApplication.getInstance().getCacheDirStr());
                        } else {
                            Log("服务器拒绝");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    responseBody.close();
                }
                // Runs after every response, whether or not the state check or the JSON parse
                // succeeded.
                readBannerFromCache();
            }
        });

    }


    /**
     * tid is the paging cursor: 0 loads the newest page, turns on the spinner and caches the
     * result, and any other value loads the page after that post and appends it.
     */
    private void loadPostUseLastTid(final int tid) {

        // Set before the request is queued so that scrolling cannot start a second load before
        // this one finishes.
        isRefreshing = true;

        if (tid == 0 && swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }

        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
        final String boundary = UUID.randomUUID().toString();
        RequestBody requestBody = new RequestBody() {
            @Nullable
            @Override
            public MediaType contentType() {
                return MediaType.parse("multipart/form-data; charset=utf-8; boundary=" + boundary);
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // Hand-built multipart body holding one form field named jsonstr, with lines
                // ending in a bare newline.
                sink.writeUtf8("--" + boundary + "\n");
                sink.writeUtf8("Content-Disposition: form-data; name=\"jsonstr\"\n\n");
                int uid = 0;
                UserObject userObject = MyApplication.getInstance().isLogin();
                // Without a logged-in user the uid sent is 0.
                if (userObject != null) {
                    uid = userObject.uid;
                }
                // Every value, numbers included, is sent as a JSON string.
                String jsontext = "{\"fid\":\"37\",\"uid\":\"" + uid + "\",\"tid\":\"" + tid + "\",\"kind\":\"0\"}";
                sink.writeUtf8(jsontext + "\n");
                sink.writeUtf8("--" + boundary + "--\n");
            }
        };
        Request request = new Request.Builder()
                .url(URLS.strategy)
                .post(requestBody)
                .header("User-Agent", "Android").build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A detached fragment has no activity to post UI work to, so the callback stops
                // there.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        Toast.makeText(getActivity(), getString(R.string.celue_load_fail), Toast.LENGTH_SHORT).show();
                    }
                });

                isRefreshing = false;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    String result;
                    try {
                        // A failure while reading the body is handed to onFailure, so it gets the
                        // same spinner reset, toast and flag reset.
                        result = response.body().string();
                    } catch (IOException e) {
                        onFailure(call, e);
                        return;
                    }
                    try {
                        JSONArray jsonArray = new JSONArray(result);

                        if (jsonArray.length() > 0) {

                            //save cache
                            if (tid == 0) SaveObjectUtil.writeObjectToFile(SaveObjectUtil.Post1, jsonArray.toString(), MyApplication.getInstance().getCacheDirStr());

                            final List<PostObject> postObjectList = decodePostObject(jsonArray);
                            if (postObjectList.size() > 0) {
                                if (getActivity() == null) {
                                    return;
                                }
                                // First page: the list is cleared and filled again inside the UI
                                // runnable, so the adapter never sees a partly changed list.
                                if (tid == 0) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            postObjects.clear();
                                            postObjects.addAll(postObjectList);
                                            // Clears the temporary list after copying, once it has
                                            // been used.
                                            postObjectList.clear();
                                            postAdapter.notifyDataSetChanged();
                                            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                                                swipeRefreshLayout.setRefreshing(false);
                                            }
                                        }
                                    });

                                } else {
                                    final int newSize = postObjectList.size();

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            int oldSize = postObjects.size();
                                            postObjects.addAll(postObjectList);
                                            postObjectList.clear();
                                            // Adapter positions are one more than list indices
                                            // because of the banner row; with 20 posts and 10 new
                                            // ones, rows 21 to 30 are announced.
                                            postAdapter.notifyItemRangeInserted(oldSize + 1, newSize);
                                            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                                                swipeRefreshLayout.setRefreshing(false);
                                            }
                                        }
                                    });
                                }

                                // This successful path returns before the failure handling below.
                                isRefreshing = false;
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    responseBody.close();
                }

                // Reached for a null body, an empty array, a JSON error, or posts that all failed
                // to decode; an empty next page therefore also shows the load-failure toast.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        Toast.makeText(getActivity(), getString(R.string.celue_load_fail), Toast.LENGTH_SHORT).show();
                    }
                });
                isRefreshing = false;
            }
        });
    }

    /**
     * Runs on the calling thread and appends the cached first page to the list.
     */
    private void readPostFromCache() {
        Object object = SaveObjectUtil.readObjectFromFile(SaveObjectUtil.Post1, MyApplication.getInstance().getCacheDirStr());
        if (object == null) {
            //cache don't exist
        } else if (object instanceof String) {
            final String saveFileStr = (String) object;
            //cache exist
            try {
                JSONArray jsonArray = new JSONArray(saveFileStr);
                List<PostObject> postObjectList = decodePostObject(jsonArray);
                postObjects.addAll(postObjectList);
                postObjectList.clear();
                // Starts at adapter position 1 to skip the banner row.
                postAdapter.notifyItemRangeChanged(1, postObjects.size());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Numeric fields arrive as strings and are parsed with Integer.parseInt. A JSONException stops
     * the loop and returns the posts decoded before the bad element, so one malformed entry drops
     * itself and all entries after it.
     */
    private List<PostObject> decodePostObject(JSONArray jsonArray) {
        List<PostObject> postObjectList = new ArrayList<>();

        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                PostObject postObject = new PostObject();
                postObject.tid = Integer.parseInt(jsonObject.getString("tid"));
                postObject.message = jsonObject.getString("message");
                postObject.authorid = Integer.parseInt(jsonObject.getString("authorid"));
                postObject.kind = Integer.parseInt(jsonObject.getString("kind"));
                postObject.praise = Integer.parseInt(jsonObject.getString("praise"));
                postObject.against = Integer.parseInt(jsonObject.getString("against"));
                postObject.opinion = Integer.parseInt(jsonObject.getString("opinion"));
                postObject.author = jsonObject.getString("author");
                postObject.customstatus = jsonObject.getString("customstatus");
                postObject.avatar = jsonObject.getString("avatar");
                postObject.dateline = jsonObject.getString("dateline");
                // Each post's "image" and "reply" arrays are required, so a post without them
                // raises the exception that ends decoding.
                JSONArray imageArray = jsonObject.getJSONArray("image");
                List<ImageObject> image = new ArrayList<>();
                for (int j = 0; j < imageArray.length(); j++) {
                    JSONObject imageJOSNObject = imageArray.getJSONObject(j);
                    ImageObject imageObject = new ImageObject();
                    imageObject.square = imageJOSNObject.getString("square");
                    imageObject.radio = imageJOSNObject.getString("radio");
                    imageObject.large = imageJOSNObject.getString("large");
                    image.add(imageObject);
                }
                postObject.image = image;

                JSONArray replyArray = jsonObject.getJSONArray("reply");
                List<ReplyObject> reply = new ArrayList<>();
                for (int j = 0; j < replyArray.length(); j++) {
                    JSONObject replyJSONObject = replyArray.getJSONObject(j);
                    ReplyObject replyObject = new ReplyObject();
                    replyObject.pid = Integer.parseInt(replyJSONObject.getString("pid"));
                    replyObject.authorid = Integer.parseInt(replyJSONObject.getString("authorid"));
                    replyObject.author = replyJSONObject.getString("author");
                    replyObject.message = replyJSONObject.getString("message");
                    // getInt is used here, unlike the other reply numbers, so this value may be
                    // either a JSON number or a numeric string.
                    replyObject.last_authorid = replyJSONObject.getInt("last_authorid");
                    replyObject.last_author = replyJSONObject.getString("last_author");
                    reply.add(replyObject);
                }
                postObject.reply = reply;
                postObjectList.add(postObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return postObjectList;
    }

    /**
     * A banner tap opens the in-app web view with the carousel's title and URL.
     */
    @Override
    public void onPress(CarouselObject carouselObject) {
        Intent intent = new Intent(getContext(), WebViewActivity.class);
        intent.putExtra("title", carouselObject.title);
        intent.putExtra("url", carouselObject.url);
        getActivity().startActivity(intent);
        Log.d("appdebug", carouselObject.title + "," + carouselObject.url);
    }

    /**
     * Pull-to-refresh retries the banner only if it never loaded, and always reloads the first
     * page of posts.
     */
    @Override
    public void onRefresh() {
        if (carouselObjects == null) {
            readBannerFromCache();
            loadBanner();
        }
        loadPostUseLastTid(0);
    }

    @Override
    public void onThreadPress(PostObject postObject) {
        Intent intent = new Intent(getActivity(), ThreadDetailActivity.class);
        intent.putExtra("tid", postObject.tid);
        getActivity().startActivity(intent);
    }

    /**
     * Opening an author's home page requires a logged-in user; otherwise the login screen is
     * opened instead.
     */
    @Override
    public void OnHeadImagePress(PostObject postObject) {
        if (MyApplication.getInstance().isLogin() != null) {
            Intent intent = new Intent(getActivity(), UserHomeActivity.class);
            intent.putExtra("authorid", postObject.authorid);
            getActivity().startActivity(intent);
        } else {
            gotoLogin();
        }
    }

    private void gotoLogin() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);
    }

    ///receive login or logout broadcast
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private BroadcastReceiver loginBroadcastReceiver;

    /**
     * The receiver is registered here and removed in onDestroy, so its lifetime matches the
     * fragment rather than its view.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerBroadcastReceiver();
    }

    @Override
    public void onDestroy() {
        unRegisterBroadcastReceiver();
        super.onDestroy();
    }

    private void registerBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MyApplication.LOGIN);
        intentFilter.addAction(MyApplication.LOGOUT);

        loginBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both actions end the same way, by redrawing every row through the adapter, so
                // rows pick up the new login state.
                if (intent.getAction().equals(MyApplication.LOGIN)) {
                    Log.d("PostFragment", "登录成功");
                } else {
                    Log.d("PostFragment", "注销成功");
                }
                if (postAdapter != null) {
                    postAdapter.notifyDataSetChanged();
                }
            }
        };
        // Registered on the host activity, so onDestroy has to unregister from that same activity.
        getActivity().registerReceiver(loginBroadcastReceiver, intentFilter);
    }

    private void unRegisterBroadcastReceiver() {
        // The null check covers a destroy that happens before registration has run.
        if (loginBroadcastReceiver != null) {
            getActivity().unregisterReceiver(loginBroadcastReceiver);
        }
    }

    //reply and return
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public static final int ToComment = 1111;

    /**
     * Handles the return from the comment screen started with the ToComment request code, adding
     * the new reply to the post it was written for.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == ToComment && resultCode == CommentActivity.RESULT_OK) {
            int uid = data.getIntExtra("uid", -1);
            int tid = data.getIntExtra("tid", -1);
            int pid = data.getIntExtra("pid", -1);
            String extraData = data.getStringExtra("extra");
            String titleStr = data.getStringExtra("name");

            //成功，在列表中对应的item追加回复
            if (PostAdapter.lastPressPosition != -1) {
                int pressedPosition = PostAdapter.lastPressPosition;
                PostAdapter.lastPressPosition = -1;

                PostObject postObject = postObjects.get(pressedPosition);
                // Comparing tids guards against the list having been reloaded while the comment
                // screen was open, which could put another post at that index.
                if (postObject.tid == tid) {
                    ReplyObject replyObject = new ReplyObject();
                    // The local reply gets only the author's nickname and the message, with no
                    // ids, and is shown in the row at adapter position index plus one.
                    replyObject.author = MyApplication.getInstance().isLogin().nickname;
                    replyObject.message = extraData;
                    postObject.reply.add(replyObject);
                    postAdapter.notifyItemChanged(pressedPosition + 1);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
