/*
 * Shows one news article identified by the integer extra "aid". The article comes either from a
 * serialized NewsContentObject passed in the intent or, when that is absent, from a POST of the
 * aid to the news-content endpoint, with the JSON reply parsed off the main thread. Both paths end
 * in showView, which fills the header and HTML body and reveals the comments button and the share
 * and favorite menu items. The favorite item toggles the article in the app-wide LocalFavoriteUtil
 * when a user is logged in, and otherwise opens login. On finish, the result code reports whether
 * the article is still favorited.
 */
package com.solrarix.yuanyoucelue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melnykov.fab.FloatingActionButton;
import com.solrarix.yuanyoucelue.model.NewsContentObject;
import com.solrarix.yuanyoucelue.user.LoginActivity;
import com.solrarix.yuanyoucelue.util.LocalFavoriteUtil;
import com.solrarix.yuanyoucelue.util.ShareUtil;

import java.io.IOException;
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

import org.json.JSONException;
import org.json.JSONObject;

import zhouxi.swipebackactivity.SwipeBackActivity;

public class NewsContentActivity extends SwipeBackActivity {
    private TextView tv_title, tv_time, tv_desc;
    private ProgressBar progressBar;
    private View view1;
    private FloatingActionButton fab;
    /**
     * Article being shown. It is set from the intent or by the network callback, and read by
     * showView and by favSet when saving a favorite.
     */
    private NewsContentObject newsContentObject;
    private OkHttpClient okHttpClient;
    /**
     * Article id; -1 means no id was supplied, which makes onCreate finish at once.
     */
    private int aid;
    /**
     * Created hidden in onCreateOptionsMenu and made visible only by showView once content exists.
     */
    private MenuItem menuItemFavorite, menuItemShare;
    /**
     * Optional intent extra that is copied onto a downloaded article, so the object saved as a
     * favorite carries it.
     */
    private String summary;
    /**
     * Set true at the start of loadData; only the failure paths set it back to false.
     */
    private boolean isLoading;
    /**
     * Result code set in finish when the article is not in local favorites at exit.
     */
    public static final int RESULT_DELETE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_content);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        tv_title = (TextView) findViewById(R.id.tv_title);
        view1 = findViewById(R.id.view1);
        // Kept hidden until showView reveals it together with the content.
        view1.setVisibility(View.GONE);
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_desc = (TextView) findViewById(R.id.tv_desc);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoComments();
            }
        });
        // The comments button stays hidden until showView shows it.
        fab.hide(false);

        aid = -1;
        // If the intent has no extras, getIntExtra already yields -1 and the getExtras() call
        // throws; the catch swallows that, so the check below finishes the activity.
        try {
            aid = getIntent().getIntExtra("aid", -1);
            summary = getIntent().getStringExtra("summary");
            newsContentObject = (NewsContentObject) getIntent().getExtras().getSerializable("object");
        } catch (Exception e){

        }
        if (aid == -1){
            finish();
        }else{
            // A passed object skips the network. It is shown after a 500 ms post, so showView,
            // which touches menu items created in onCreateOptionsMenu, runs after onCreate has
            // returned.
            if (newsContentObject == null){
                // 无内容，从网络拿取
                loadData(aid);
            }else{
                // 有内容，直接显示
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (progressBar.getVisibility() == View.VISIBLE){
                            progressBar.setVisibility(View.GONE);
                        }
                        showView();
                    }
                }, 500);

            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both items start hidden; showView makes them visible and sets the favorite's title and
        // icon from the stored state.
        menuItemFavorite = menu.add(getString(R.string.add_to_favorite));
        menuItemFavorite.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItemFavorite.setIcon(R.drawable.ic_not_favorite);
        menuItemFavorite.setVisible(false);

        menuItemShare = menu.add(getString(R.string.share));
        menuItemShare.setIcon(R.drawable.abc_ic_menu_share_mtrl_alpha);
        menuItemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItemShare.setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.equals(menuItemFavorite)){
            // isLogin() returning null means no user is logged in.
            if (MyApplication.getInstance().isLogin() != null){
                // 收藏
                favSet();
            }else{
                // 登陆
                login();
            }
        }else if (item.equals(menuItemShare)){
            // The shared link is the mobile-view page for this aid, handed to the system chooser.
            String url = "http://app.example/portal.php?mod=mobile_view&aid="  + aid;
            ShareUtil.useSystemShare(this, url);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the article by aid. The body is a hand-built multipart form with one part named
     * jsonstr holding a JSON string: for example, aid 42 gives the part value {"aid":"42"} between
     * a --boundary line and a closing --boundary-- line. The reply is parsed on OkHttp's callback
     * thread, and UI work is posted with runOnUiThread.
     */
    private void loadData(final int aid){
        isLoading = true;
        if (okHttpClient == null){
            okHttpClient = new OkHttpClient();
        }
        // A fresh random boundary per request; the same value must appear in contentType and in
        // writeTo's delimiters.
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
                String s = "{\"aid\":\"" + aid + "\"}";
                sink.writeUtf8(s + "\n");
                sink.writeUtf8("--" + boundary + "--\n");
            }
        };

        Request request = new Request.Builder()
                .url("http://app.example/interface.php?action=newscontent")
                .post(requestBody)
                .header("User-Agent", "Android")
                .build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Runs on a background thread, so the progress bar change and toast are posted to
                // the UI thread.
                isLoading = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressBar.getVisibility() == View.VISIBLE)
                            progressBar.setVisibility(View.GONE);
                        Toast.makeText(NewsContentActivity.this, getString(R.string.caijingrili_load_fail), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A null body takes the else branch, which resets isLoading and shows the same
                // failure toast.
                ResponseBody responseBody = response.body();
                if (responseBody != null){
                    String string = responseBody.string();
                    try {
                        JSONObject jsonObject = new JSONObject(string);
                        NewsContentObject object = new NewsContentObject();
                        // getString throws JSONException for any missing key, and commentnum must
                        // be a numeric string or parseInt throws. Either case skips the assignment
                        // below, so newsContentObject stays null and the failure branch runs.
                        object.catname = jsonObject.getString("catname");
                        object.commentnum = Integer.parseInt(jsonObject.getString("commentnum"));
                        object.title = jsonObject.getString("title");
                        object.from = jsonObject.getString("from");
                        object.content = jsonObject.getString("content");
                        object.content1 = jsonObject.getString("content1");
                        object.date = jsonObject.getString("date");
                        object.webaddr = jsonObject.getString("webaddr");
                        // Assigned only after every field has parsed, so a partially filled object
                        // is never published.
                        newsContentObject = object;
                        newsContentObject.aid = aid;
                        newsContentObject.summary = summary;
                    } catch (JSONException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                    if (newsContentObject != null){
                        try {
                            // Pauses this background thread 200 ms before posting the UI update;
                            // the main thread is not blocked.
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressBar.getVisibility() == View.VISIBLE)
                                    progressBar.setVisibility(View.GONE);
                                showView();
                            }
                        });
                    }else{
                        // Reuses the failure handler, which resets isLoading and shows the
                        // load-failed toast.
                        onFailure(call, new IOException("no article"));
                    }
                    // Closed after the UI task is posted; the body text was already fully read
                    // into a string.
                    responseBody.close();
                }else{
                    isLoading = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressBar.getVisibility() == View.VISIBLE)
                                progressBar.setVisibility(View.GONE);
                            Toast.makeText(NewsContentActivity.this, getString(R.string.caijingrili_load_fail), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Requires newsContentObject and both menu items to be non-null. Content is rendered as HTML,
     * and the time line joins the date, a tab, the "from" label and the source. The favorite
     * item's label and icon reflect whether aid is currently stored in LocalFavoriteUtil.
     */
    private void showView() {
        view1.setVisibility(View.VISIBLE);
        tv_title.setText(newsContentObject.title);
        tv_time.setText(newsContentObject.date + "\t" + getString(R.string.from) + newsContentObject.from);
        tv_desc.setText(Html.fromHtml(newsContentObject.content));
        fab.show(true);
        menuItemShare.setVisible(true);
        // 设置收藏按钮
        boolean isFavorite = MyApplication.getInstance().getLocalFavoriteUtil().isThisNewsContentFavorite(aid);
        if (isFavorite){
            menuItemFavorite.setTitle(getString(R.string.remove_from_favorite));
            menuItemFavorite.setIcon(R.drawable.ic_is_favorite);
        }else{
            menuItemFavorite.setTitle(getString(R.string.add_to_favorite));
            menuItemFavorite.setIcon(R.drawable.ic_not_favorite);
        }
        menuItemFavorite.setVisible(true);
    }
    
    /**
     * Toggles aid in local favorites and flips the menu title and icon to match. For example, a
     * favorited article is deleted, and the item then offers add to favorite.
     */
    private void favSet(){
        LocalFavoriteUtil localFavoriteUtil = MyApplication.getInstance().getLocalFavoriteUtil();
        boolean isFavorite = localFavoriteUtil.isThisNewsContentFavorite(aid);
        if (isFavorite){
            // 在收藏夹里面
            localFavoriteUtil.deleteNewsContentFromFavorite(aid);
            menuItemFavorite.setTitle(getString(R.string.add_to_favorite));
            menuItemFavorite.setIcon(R.drawable.ic_not_favorite);
        }else{
            // 不在收藏夹里面
            localFavoriteUtil.saveNewsContentToFavorite(aid, newsContentObject);
            menuItemFavorite.setTitle(getString(R.string.remove_from_favorite));
            menuItemFavorite.setIcon(R.drawable.ic_is_favorite);
        }

    }

    private void login(){
        Intent intent = new Intent(NewsContentActivity.this, LoginActivity.class);
        startActivity(intent);
    }

    /**
     * The comments screen receives only the aid.
     */
    private void gotoComments() {
        Intent intent = new Intent(NewsContentActivity.this, NewsCommentsActivity.class);
        intent.putExtra("aid", aid);
        startActivity(intent);
    }

    /**
     * Runs on every exit, including the early finish for aid -1. When the article is not a
     * favorite at that moment, it sets RESULT_DELETE, so a caller that started this screen for a
     * result learns the entry is not stored.
     */
    @Override
    public void finish() {
        LocalFavoriteUtil localFavoriteUtil = MyApplication.getInstance().getLocalFavoriteUtil();
        boolean isFavorite = localFavoriteUtil.isThisNewsContentFavorite(aid);
        if (!isFavorite)
            setResult(RESULT_DELETE);
        super.finish();
    }
}
