package com.solrarix.yuanyoucelue;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.solrarix.yuanyoucelue.net.URLS;
import com.solrarix.yuanyoucelue.util.BitmapUtil;
import com.solrarix.yuanyoucelue.widget.MySwipeBackActivity;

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

/**
 * 用户主页: shows the avatar and nickname of the user whose id comes in the extra "authorid"
 * (PostFragment, when a logged-in user taps an avatar).
 */
public class UserHomeActivity extends MySwipeBackActivity {
    private ImageView iv_headImage;
    private TextView tv_nickname;
    private ProgressBar progressBar;
    private OkHttpClient okHttpClient;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_home);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.user_home));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        iv_headImage = (ImageView) findViewById(R.id.iv_headImage);
        iv_headImage.setImageResource(R.drawable.pic_default_user_icon);
        tv_nickname = (TextView) findViewById(R.id.tv_nickname);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        imageLoader = MyApplication.getInstance().imageLoader;
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        int authorid = getIntent().getIntExtra("authorid", -1);
        if (authorid != -1) {
            loadUserInfo(authorid);
        } else {
            finish();
        }
    }

    private void loadUserInfo(final int authorid) {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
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
                String content = "{\"uid\":\"" + authorid + "\"}";
                sink.writeUtf8(content + "\n");
                sink.writeUtf8("--" + boundary + "--\n");
            }
        };

        Request request = new Request.Builder()
                .url(URLS.get_userhome_info)
                .post(requestBody)
                .header("User-Agent", "Android")
                .build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showFail();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    String str = responseBody.string();
                    responseBody.close();
                    try {
                        JSONObject jsonObject = new JSONObject(str);
                        int state = jsonObject.getInt("state");
                        if (state == 1) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            final String nickname = data.getString("nickname");
                            final String avatar = data.getString("avatar");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showUser(nickname, avatar);
                                }
                            });
                            return;
                        } else {
                            Log.d("UserHomeActivity", "服务器拒绝");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                showFail();
            }
        });
    }

    private void showUser(String nickname, String avatar) {
        if (isFinishing()) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        tv_nickname.setText(nickname);
        imageLoader.loadImage(avatar, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (!isFinishing() && loadedImage != null) {
                    iv_headImage.setImageDrawable(BitmapUtil.centerSquareScaleBitmap(loadedImage));
                }
            }
        });
    }

    private void showFail() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                Toast.makeText(UserHomeActivity.this, getString(R.string.user_home_load_fail), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
