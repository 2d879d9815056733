/*
 * Toggles a like on a thread for a user by posting uid and tid to the praise endpoint, then
 * reports whether the server recorded a like or a removal. execute() sends the same single-part
 * multipart JSON body used by AddOrRemoveFavorite. The asynchronous callback stores the server's
 * state code in the state field, and end() maps that code to a listener call. A transport failure
 * reaches end() with state unchanged, so a first call that fails is reported as a failure.
 */
package com.solrarix.yuanyoucelue.net;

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

public class DianzanAsycTask {

    private int tid;
    private int uid;
    private OnDianzan onDianzan;

    /**
     * Holds the last server state code. Any value other than 1 or 2 is treated as failure by
     * end().
     */
    private int state = 0;  //0 未执行 1 点赞成功  2 取消点赞

    /**
     * Type codes passed to dianzanSuccess: dianzan for server state 1 and dianzanQuxiao for server
     * state 2.
     */
    public static final int dianzan = 0;
    public static final int dianzanQuxiao = 1;


    /**
     * Called from OkHttp's background thread; dianzanFailed carries no reason.
     */
    public interface OnDianzan {
        void dianzanSuccess(int uid, int tid, int type);

        void dianzanFailed(int uid, int tid);
    }

    public DianzanAsycTask(int uid, int tid, OnDianzan onDianzan) {
        this.uid = uid;
        this.tid = tid;
        this.onDianzan = onDianzan;
    }

    public void execute() {
        // A new client is built on every call, unlike AddOrRemoveFavorite, which reuses one per
        // instance.
        OkHttpClient okHttpClient = new OkHttpClient();

        //上报参数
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

                // For uid 5 and tid 42 the part body is {"uid":"5","tid":"42"}.
                String json = "{" +
                        "\"uid\":\"" + uid + "\"," +
                        "\"tid\":\"" + tid + "\"" +
                        "}";
                sink.writeUtf8(json + "\n");
                sink.writeUtf8("--" + boundary + "--\n");
            }
        };

        //接口地址
        Request request = new Request.Builder()
                .url(URLS.praise)
                .post(requestBody)
                .header("User-Agent", "Android")
                .build();

        //请求
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                end();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                ResponseBody body = response.body();
                if (body != null) {
                    // If the text is not JSON or lacks state, the field keeps its earlier value
                    // and end() reports from that.
                    String s = response.body().string(); //{"state":1}
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        int state = jsonObject.getInt("state");

                        //0 / 1 点赞成功 / 2 取消点赞
                        DianzanAsycTask.this.state = state;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    body.close();
                }

                end();
            }
        });
    }

    /**
     * Example: a reply of {"state":2} sets state to 2, so the listener gets dianzanSuccess(uid,
     * tid, dianzanQuxiao); a reply of {"state":5} falls to the last branch and calls
     * dianzanFailed.
     */
    private void end() {
        if (state == 0) {
            onDianzan.dianzanFailed(uid, tid);
        } else if (state == 1) {
            onDianzan.dianzanSuccess(uid, tid, dianzan);
        } else if (state == 2) {
            onDianzan.dianzanSuccess(uid, tid, dianzanQuxiao);
        } else {
            onDianzan.dianzanFailed(uid, tid);
        }
    }
}
