/*
 * Loads and displays one HTML article identified by the integer "tid" extra. getContentFromNetwork
 * POSTs the tid as JSON in a one-part multipart form and reads the "content" field from the JSON
 * reply on OkHttp's background thread. It then posts to the UI thread to render the HTML with
 * clickable links and hide the progress bar. A missing tid finishes the activity; a network error,
 * unparsable JSON or missing content hides the progress bar and shows a failure toast.
 */
package com.solrarix.yuanyoucelue;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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

public class SudiViewActivity extends MySwipeBackActivity {
    private TextView textView;
    private ProgressBar progressBar;
    private OkHttpClient okHttpClient;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 初始化View
        setContentView(R.layout.activity_sudi_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.sudi_content));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        textView = (TextView) findViewById(R.id.textView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // -1 marks an absent extra.
        int tid = getIntent().getIntExtra("tid", -1);
        if (tid != -1){
            // 有tid
            // 需要从网络上拿数据，并且刷新UI
            getContentFromNetwork(tid);
        }else{
            finish();
        }

    }

    /**
     * For example, tid 7 writes the part value {"tid":"7"} under the form field name jsonstr,
     * between a --boundary line and a closing --boundary-- line. A client is created on first use
     * and kept in the field for later calls.
     */
    private void getContentFromNetwork(final int tid){
        if (okHttpClient == null){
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
                String json = "{\"tid\":\"" + tid + "\"}";
                sink.writeUtf8(json + "\n");
                sink.writeUtf8("--" + boundary + "--\n");
            }
        };

        Request request = new Request.Builder()
                .url("http://app.example/interface.php?action=get_news_detail")
                .post(requestBody)
                .header("User-Agent", "Android")
                .build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //  失败
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(SudiViewActivity.this, getString(R.string.sudi_load_fail), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // 请求数据成功
                ResponseBody responseBody = response.body();
                if (responseBody != null){
                    String s = responseBody.string();
                    // 解析json数据，获取content
                    String string = null;
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        string = jsonObject.getString("content");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // string is null only when parsing failed or the key is absent; the body is
                    // then closed and the failure path reused.
                    if (string == null) {
                        responseBody.close();
                        onFailure(call, new IOException("no content"));
                        return;
                    }
                    // Copied to a final local so the anonymous Runnable can capture it.
                    final String finalString = string;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textView.setText(Html.fromHtml(finalString));
                            // LinkMovementMethod makes anchor links in the rendered HTML respond
                            // to taps.
                            textView.setClickable(true);
                            textView.setMovementMethod(LinkMovementMethod.getInstance());
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                    responseBody.close();
                    // Logs the raw content under the appdebug tag.
                    Log.d("appdebug", string);
                }
            }
        });
    }
}
