/*
 * Lets the user type feedback and submit it. The publish button POSTs the trimmed text as a JSON
 * field inside a one-part multipart form, while a non-cancelable progress dialog covers the
 * screen. A successful HTTP reply closes the activity; a network error or non-2xx status dismisses
 * the dialog and shows a failure toast. The dialog is built in onCreate and must exist before
 * sendFeedBack runs.
 */
package com.solrarix.yuanyoucelue;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.solrarix.yuanyoucelue.widget.CenterToolbarText;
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

public class SendFeedbackActivity extends MySwipeBackActivity {
    private AppCompatEditText editText;
    /**
     * Indeterminate progress dialog that neither back nor an outside touch can dismiss; it is
     * shown for the length of the request.
     */
    private Dialog dialog;
    private OkHttpClient okHttpClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        dialog = new MaterialDialog.Builder(SendFeedbackActivity.this)
                .title(getString(R.string.feedback))
                .content(getString(R.string.submit_now))
                .progress(true, 0)
                .build();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Uses the custom centered toolbar: its left button cancels through back navigation and its
     * right button submits.
     */
    private void initView() {
        setContentView(R.layout.activity_send_feedback);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        CenterToolbarText centerToolbarText = (CenterToolbarText) findViewById(R.id.centerToolbarText);
        centerToolbarText.getTextView().setText(getString(R.string.feedback));
        Button btnBack = centerToolbarText.getBtnBack();
        btnBack.setText(getString(R.string.cancel));
        Button right_button = centerToolbarText.getRight_button();
        right_button.setText(getString(R.string.publish));
        editText = (AppCompatEditText) findViewById(R.id.editText);
        // 设置点击事件
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        right_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedBack();
            }
        });
    }

    /**
     * The text is read and trimmed once, when the button is pressed, so whitespace-only input is
     * sent as an empty string. Each press builds a new request with its own boundary.
     */
    private void sendFeedBack() {
        if (okHttpClient == null){
            okHttpClient = new OkHttpClient();
        }
        final String boundary = UUID.randomUUID().toString();
        final String contentString = editText.getText().toString().trim();
        RequestBody requestBody = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse("multipart/form-data; charset=utf-8; boundary=" + boundary);
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                sink.writeUtf8("--" + boundary + "\n");
                sink.writeUtf8("Content-Disposition: form-data; name=\"jsonstr\"\n\n");
                // {"content":"test"}
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("content", contentString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String jsonString = jsonObject.toString();
                sink.writeUtf8(jsonString + "\n");
                sink.writeUtf8("--" + boundary + "--\n");
            }
        };
        Request request = new Request.Builder()
                .url("http://app.example/interface.php?action=addopinion")
                .post(requestBody)
                .header("User-Agent", "Android")
                .build();
        dialog.show();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 意见提交失败
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        Toast.makeText(SendFeedbackActivity.this, getString(R.string.sned_failed), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Non-2xx replies are closed and routed to onFailure, so the dialog is dismissed
                // and the failure toast shown.
                if (!response.isSuccessful()) {
                    response.close();
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                // 意见提交成功
                ResponseBody responseBody = response.body();
                if (responseBody != null){
                    // The body is read and discarded; only the success status is used.
                    responseBody.string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // finish is queued before dismiss, but both run inside this same
                            // UI-thread task.
                            finish();
                            dialog.dismiss();
                        }
                    });
                    responseBody.close();
                }
            }
        });
    }
}
