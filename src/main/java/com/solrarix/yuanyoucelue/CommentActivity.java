/*
 * Lets the user type a comment and posts it as a hand-built multipart form request, either as a
 * top-level comment or as a reply to another comment. Callers build the launch intent with
 * toCommentActivity, which passes uid, tid and pid; pid -1 means a top-level comment. The send
 * menu action posts the trimmed text while a non-cancelable progress dialog is shown, and the
 * state field of the server's JSON reply decides the outcome. On state 1 the activity returns the
 * ids, the text and the name extra to its caller with result code RESULT_OK and finishes. A
 * TextView shows the current character count.
 */
package com.solrarix.yuanyoucelue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.solrarix.yuanyoucelue.net.URLS;
import com.solrarix.yuanyoucelue.widget.MySwipeBackActivity;

import java.io.IOException;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends MySwipeBackActivity implements TextWatcher {
    /**
     * A custom result code, 2333, that hides Activity.RESULT_OK (-1) inside this class, so callers
     * must compare against CommentActivity.RESULT_OK.
     */
    public static final int RESULT_OK = 2333;

    private EditText editText;
    private InputMethodManager inputMethodManager;
    private Dialog updateDialog;
    private TextView textView;
    private OkHttpClient okHttpClient;
    /**
     * uid, tid and pid are read from the launch intent in onCreate and are -1 when an extra is
     * missing; pid -1 selects the top-level path in send().
     */
    private int uid;
    private int tid;
    private int pid;
    /**
     * Read from the name extra and only passed back in the result; toCommentActivity does not set
     * it, so it is null for intents built there.
     */
    private String name;

    /**
     * 回复评论页面，pid 为被回复评论的 id
     */
    public static Intent toCommentActivity(Context context, int uid, int tid, int pid) {
        // These keys must match the ones onCreate reads back.
        Intent intent = new Intent(context, CommentActivity.class);
        intent.putExtra("uid", uid);
        intent.putExtra("tid", tid);
        intent.putExtra("pid", pid);
        return intent;
    }

    /** 回复主楼，pid 为 -1 **/
    public static Intent toCommentActivity(Context context, int uid, int tid) {
        // Delegates with pid -1, the value send() treats as a top-level comment.
        return toCommentActivity(context, uid, tid, -1);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.send_comment));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommentActivity.this.onBackPressed();
            }
        });

        editText = (EditText)findViewById(R.id.editText);
        editText.addTextChangedListener(this);
        inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        textView = (TextView)findViewById(R.id.textView);
        // Starts at 0 because afterTextChanged only fires on later edits.
        textView.setText("0");

        updateDialog = new MaterialDialog.Builder(this)
                .title(getString(R.string.send_comment))
                .content(getString(R.string.sending))
                .progress(true, 0)
                .build();
        // Neither the back key nor an outside touch can dismiss the dialog, so it stays up until
        // one of the network callbacks dismisses it.
        updateDialog.setCancelable(false);
        updateDialog.setCanceledOnTouchOutside(false);

        try {
            uid = getIntent().getIntExtra("uid", -1);
            tid = getIntent().getIntExtra("tid", -1);
            pid = getIntent().getIntExtra("pid", -1);
            name = getIntent().getStringExtra("name");
        } catch (Exception e) {
        }
        Log.d("devlog", uid + "," + tid + "," + pid);
        // 延迟获取焦点
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                editText.requestFocus();
            }
        }, 300);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The single item this menu holds, always shown as the send icon.
        menu.add(getString(R.string.send)).setIcon(R.drawable.ic_send).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu holds only the send item, so every selection sends without checking which item
        // was chosen.
        send();
        return super.onOptionsItemSelected(item);
    }

    private void send() {
        // The trimmed text is both what is sent and what is returned to the caller; text that is
        // empty after trimming only shows a toast.
        final String text = editText.getText().toString().trim();
        if (text.isEmpty()) {
            Toast.makeText(this, getString(R.string.cannot_sent_empty), Toast.LENGTH_SHORT).show();
        } else {
            if (okHttpClient == null) {
                okHttpClient = new OkHttpClient();
            }

            // A random UUID is used as the multipart boundary, so it is unlikely to appear in the
            // message text.
            final String boundary = UUID.randomUUID().toString();
            final RequestBody requestBody = new RequestBody() {
                @Override
                public MediaType contentType() {
                    return MediaType.parse("multipart/form-data; charset=utf-8; boundary=" + boundary);
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    // The body is one form-data part named jsonstr, framed by the boundary line
                    // and closed by the --boundary-- line.
                    sink.writeUtf8("--" + boundary + "\n");
                    sink.writeUtf8("Content-Disposition: form-data; name=\"jsonstr\"\n\n");
                    // fid 固定为 37
                    String content;
                    if (pid == -1) {
                        // JSONObject.quote escapes quotes and backslashes in the text so the
                        // hand-built JSON stays valid; e.g. uid 5 and tid 9 give
                        // {"message":"...","fid":"37","uid":"5","tid":"9"}.
                        content = "{\"message\":" + JSONObject.quote(text) + ",\"fid\":\"37\",\"uid\":\"" + uid + "\",\"tid\":\"" + tid + "\"}";
                    } else {
                        // 如果回复的是评论，则用pid
                        content = "{\"message\":" + JSONObject.quote(text) + ",\"fid\":\"37\",\"uid\":\"" + uid + "\",\"tid\":\"" + tid + "\",\"pid\":\"" + pid + "\"}";
                    }
                    sink.writeUtf8(content + "\n");
                    sink.writeUtf8("--" + boundary + "--\n");
                }
            };

            String url;
            // pid also picks the endpoint: -1 posts to addpostcomment, and any other value posts
            // to addpostcommentcomment.
            if (pid == -1) {
                url = URLS.addpostcomment;
            } else {
                url = URLS.addpostcommentcomment;
            }
            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .header("User-Agent", "Android")
                    .build();
            // Shown before the request is queued and dismissed on the UI thread in both callbacks.
            updateDialog.show();
            okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateDialog.dismiss();
                            Toast.makeText(CommentActivity.this, getString(R.string.sned_failed), Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ResponseBody responseBody = response.body();
                    // Stays -1 when the reply does not parse or has no state field, and that
                    // counts as failure.
                    int state = -1;
                    if(requestBody != null) {
                        String responseText = responseBody.string();
                        try {
                            JSONObject jsonObject = new JSONObject(responseText);
                            state = jsonObject.getInt("state");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        responseBody.close();
                    }
                    final int finalState = state;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateDialog.dismiss();
                            // Only state 1 counts as success; any other value, including the -1
                            // default, shows the failure toast.
                            if(finalState != 1) {
                                Toast.makeText(CommentActivity.this, getString(R.string.sned_failed), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(CommentActivity.this, getString(R.string.sned_success), Toast.LENGTH_SHORT).show();
                                setResultAndExit(text);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Returns the original ids, the sent text under the key extra, and the name extra to the
     * caller.
     */
    private void setResultAndExit(String str) {
        Intent intent = new Intent();
        intent.putExtra("uid", uid);
        intent.putExtra("tid", tid);
        intent.putExtra("pid", pid);
        intent.putExtra("extra", str);
        intent.putExtra("name", name);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void finish() {
        try {
            // Hides the soft keyboard whenever finish is called; any exception is swallowed so
            // that finishing still proceeds.
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        } catch (Exception e) {
        }
        super.finish();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Counts every character as typed, including whitespace that send() later trims.
        textView.setText(String.valueOf(s.length()));
    }
}
