/*
 * Sends one request that adds a thread to a user's favorites or removes it, and reports the
 * outcome to a listener. The constructor picks the endpoint from the runAdd flag. exe() then
 * builds a single-part multipart body holding a JSON object with uid and tid, and posts it
 * asynchronously through OkHttp. The callback passes runAdd, uid and tid back unchanged, so the
 * caller can tell which toggle finished. Listener calls run on OkHttp's background thread, not the
 * UI thread.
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

public class AddOrRemoveFavorite {




    /**
     * User and thread ids, written into the JSON body as quoted strings and echoed back to the
     * listener.
     */
    private int uid;
    private int tid;
    /**
     * Created lazily on the first exe() call and reused by later calls on the same instance.
     */
    private OkHttpClient okHttpClient;
    private OnAddOrRemoveFavorite onAddOrRemoveFavorite;
    /**
     * Kept only to echo to the listener, since the endpoint it selects is already fixed in
     * actionName.
     */
    private boolean runAdd;
    private String actionName;

    /**
     * true selects the add endpoint and false the cancel endpoint; a null listener means results
     * are silently dropped.
     */
    public AddOrRemoveFavorite(boolean runAdd, int uid, int tid, OnAddOrRemoveFavorite onAddOrRemoveFavorite) {
        if (runAdd) {
            actionName = URLS.addFavorite;
        } else {
            actionName = URLS.cancelFavorite;
        }
        this.runAdd = runAdd;
        this.uid = uid;
        this.tid = tid;
        this.onAddOrRemoveFavorite = onAddOrRemoveFavorite;
    }

    public void exe() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }

        //上报参数
        final String boundary = UUID.randomUUID().toString();
        // The body is written by hand: one part named jsonstr framed by the random boundary, then
        // a closing boundary line; the same boundary must appear in contentType() or the server
        // cannot split the parts.
        RequestBody requestBody = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse("multipart/form-data; charset=utf-8; boundary=" + boundary);
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                sink.writeUtf8("--" + boundary + "\n");
                sink.writeUtf8("Content-Disposition: form-data; name=\"jsonstr\"\n\n");

                // With uid 5 and tid 42 this yields {"uid":"5","tid":"42"}, with both numbers
                // quoted as strings.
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
                .url(actionName)
                .post(requestBody)
                .header("User-Agent", "Android")
                .build();

        //请求
        okHttpClient.newCall(request).enqueue(new Callback() {
            // A transport error with no response at all is reported as a failure with the same
            // arguments.
            @Override
            public void onFailure(Call call, IOException e) {
                if (onAddOrRemoveFavorite != null) {
                    onAddOrRemoveFavorite.OnAddOrRemoveFavoriteFailed(runAdd, uid, tid);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {


                ResponseBody body = response.body();
                // success stays false unless the body parses as JSON and its state field equals 1;
                // a missing body, unparseable text or a missing state key all end as failure.
                boolean success = false;
                if (body != null) {
                    String s = body.string();
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        int state = jsonObject.getInt("state");
                        if (state == 1) {
                            success = true;
                        } else {
                            success = false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    body.close();
                }

                // Exactly one listener method fires per response, chosen by success.
                if (onAddOrRemoveFavorite != null) {

                    if (success) {
                        onAddOrRemoveFavorite.OnAddOrRemoveFavoriteSuccess(runAdd, uid, tid);
                    } else {
                        onAddOrRemoveFavorite.OnAddOrRemoveFavoriteFailed(runAdd, uid, tid);
                    }
                }
            }
        });
    }

    /**
     * Both methods receive the original runAdd, uid and tid and are called from the network
     * thread, so any UI work must be posted to the main thread.
     */
    public interface OnAddOrRemoveFavorite {
        void OnAddOrRemoveFavoriteSuccess(boolean runAdd, int uid, int tid);

        void OnAddOrRemoveFavoriteFailed(boolean runAdd, int uid, int tid);
    }

}
