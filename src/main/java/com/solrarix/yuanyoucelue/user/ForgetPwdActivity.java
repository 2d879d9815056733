/*
 * Resets a forgotten password by phone in two requests to the same verify action. Send-code posts
 * the phone with type "2", and a state-1 reply starts a 60-second countdown on the button that
 * blocks resending. OK first validates the form locally, then posts the phone, the code and the
 * new password. Both requests share one lazily created OkHttpClient and the isLoading flag, which
 * ignores further taps until a callback clears it. Each request shows its own non-cancelable
 * progress dialog, which the callback dismisses on the UI thread. On a state-0 reply, the server's
 * "msg" is shown as a toast.
 */
package com.solrarix.yuanyoucelue.user;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.solrarix.yuanyoucelue.R;
import com.solrarix.yuanyoucelue.widget.MySwipeBackActivity;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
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

public class ForgetPwdActivity extends MySwipeBackActivity implements View.OnClickListener {

    private AppCompatEditText aet_phone;
    private AppCompatEditText aet_verify_code;
    private AppCompatButton btn_send_verify_code;
    private AppCompatEditText aet_password;
    private AppCompatEditText aet_password_again;
    private AppCompatButton btn_ok;

    /**
     * True while the countdown runs. startTimer sets it, and the timer thread clears it when the
     * count reaches zero.
     */
    private boolean isTimeGone = false;
    /**
     * Set just before each request is enqueued and cleared in its callback. Both buttons check it,
     * so only one request runs at a time.
     */
    private boolean isLoading = false;
    /**
     * Seconds left, shown as the button's label. startTimer resets it to 60, and the timer task
     * decrements it.
     */
    private int time = 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private Dialog waitCodeDialog;
    private Dialog resetPWDDialog;

    /**
     * Binds the views and builds both progress dialogs once; each request reuses its dialog.
     */
    private void initView() {
        setContentView(R.layout.activity_forgetpwd);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.forget_pwd));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        aet_phone = (AppCompatEditText) findViewById(R.id.aet_phone);
        aet_verify_code = (AppCompatEditText) findViewById(R.id.aet_verify_code);
        btn_send_verify_code = (AppCompatButton) findViewById(R.id.btn_send_verify_code);
        btn_send_verify_code.setOnClickListener(this);
        aet_password = (AppCompatEditText) findViewById(R.id.aet_password);
        aet_password_again = (AppCompatEditText) findViewById(R.id.aet_password_again);

        btn_ok = (AppCompatButton) findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(this);

        waitCodeDialog = new MaterialDialog.Builder(this)
                .title(getString(R.string.forget_pwd))
                .content(getString(R.string.getcode_wait))
                .progress(true, 0).build();
        // The dialog cannot be dismissed by back or by an outside tap, so it stays up until the
        // request callback dismisses it.
        waitCodeDialog.setCancelable(false);
        waitCodeDialog.setCanceledOnTouchOutside(false);
        resetPWDDialog = new MaterialDialog.Builder(this)
                .title(getString(R.string.forget_pwd))
                .content(getString(R.string.reset_pwd_ing))
                .progress(true, 0).build();
        resetPWDDialog.setCancelable(false);
        resetPWDDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Created by whichever request runs first, then reused by both.
     */
    private OkHttpClient okHttpClient;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_send_verify_code:
                // Sending a code is blocked during the countdown and during any request. OK is
                // blocked only by a running request, so the form can be submitted while the
                // countdown runs.
                if(!isTimeGone && !isLoading) {
                    getVerifyCode();
                }
                break;
            case R.id.btn_ok:
                if(!isLoading) {
                    checkCode();
                }
                break;
        }
    }

    /**
     * Checks the fields in order: trimmed phone exactly 11 characters, trimmed code exactly 4,
     * password 6 to 8 characters, and confirmation equal. The first failure shows a toast, focuses
     * that field and returns without a request. For example, "1380000000" (10 digits) stops at the
     * phone check.
     */
    private void checkCode(){
        final String phone = aet_phone.getText().toString().trim();
        if (phone.length() != 11) {
            Toast.makeText(ForgetPwdActivity.this, getString(R.string.press_true_phone), Toast.LENGTH_SHORT).show();
            aet_phone.requestFocus();
            return;
        }
        final String code = aet_verify_code.getText().toString().trim();
        if (code.length() != 4) {
            Toast.makeText(ForgetPwdActivity.this, getString(R.string.press_verify_code), Toast.LENGTH_SHORT).show();
            aet_verify_code.requestFocus();
            return;
        }
        // The password is not trimmed, so spaces count toward the 6-to-8 length range and are sent
        // as typed.
        final String newPWD = aet_password.getText().toString();
        if(newPWD.length()<6||newPWD.length()>8){
            Toast.makeText(ForgetPwdActivity.this, getString(R.string.input_new_pwd_please), Toast.LENGTH_SHORT).show();
            aet_password.requestFocus();
            return;
        }
        String newPWDAgain = aet_password_again.getText().toString();
        if(!newPWD.equals(newPWDAgain)){
            Toast.makeText(ForgetPwdActivity.this, getString(R.string.woring_new_pwd_again), Toast.LENGTH_SHORT).show();
            aet_password_again.requestFocus();
            return;
        }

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
                // JSONObject.quote adds the surrounding quotes and escapes the password, while
                // phone and code are inserted raw. Phone 13800000000, code 1234 and password
                // ab"cdef give {"phone":"13800000000","code":"1234","password":"ab\"cdef"}.
                String contentString = "{" + "\"phone\":" + "\"" + phone
                        + "\"" + ",\"code\":\"" + code + "\",\"password\":" + JSONObject.quote(newPWD) + "}";
                sink.writeUtf8(contentString + "\n");
                sink.writeUtf8("--" + boundary + "--\n");
            }
        };
        Request request = new Request.Builder()
                .url("http://service-host.example/interface.php?action=verify")
                .post(requestBody)
                .header("User-Agent", "Android")
                .build();
        // The flag and the dialog are set on the UI thread before enqueue, so a second tap during
        // the request is ignored.
        isLoading = true;
        resetPWDDialog.show();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                isLoading = false;
                ForgetPwdActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resetPWDDialog.dismiss();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseBody.string());
                        final int state = jsonObject.getInt("state");
                        // On state 1, shows the use_new_code message and starts the same 60-second
                        // countdown that a sent code starts.
                        if (state == 1) {
                            ForgetPwdActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ForgetPwdActivity.this, getString(R.string.use_new_code), Toast.LENGTH_SHORT).show();
                                    startTimer();
                                }
                            });
                        } else if (state == 0) {
                            final String message = jsonObject.getString("msg");
                            ForgetPwdActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    aet_phone.requestFocus();
                                    Toast.makeText(ForgetPwdActivity.this, message, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The close, the flag reset and the dismiss run after every branch. The dismiss is
                // posted with runOnUiThread because OkHttp callbacks do not run on the UI thread.
                responseBody.close();
                isLoading = false;
                ForgetPwdActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resetPWDDialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Needs only the phone. An invalid length shows a toast but, unlike checkCode, does not move
     * focus.
     */
    private void getVerifyCode() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
        final String phone = aet_phone.getText().toString().trim();
        if (phone.length() != 11) {
            Toast.makeText(ForgetPwdActivity.this, getString(R.string.press_true_phone), Toast.LENGTH_SHORT).show();
        } else {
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
                    // For phone 13800000000, this writes {"type":"2","phone":"13800000000"}.
                    String contentString = "{" + "\"type\":\"2\",\"phone\":\"" + phone + "\"}";
                    sink.writeUtf8(contentString + "\n");
                    sink.writeUtf8("--" + boundary + "--\n");
                }
            };
            Request request = new Request.Builder()
                    .url("http://service-host.example/interface.php?action=verify")
                    .post(requestBody)
                    .header("User-Agent", "Android")
                    .build();
            isLoading = true;
            waitCodeDialog.show();
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    isLoading = false;
                    ForgetPwdActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            waitCodeDialog.dismiss();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseBody.string());
                            final int state = jsonObject.getInt("state");
                            // A state-1 reply starts the countdown with no toast; the countdown
                            // itself signals that a code was sent.
                            if (state == 1) {
                                ForgetPwdActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        startTimer();
                                    }
                                });
                            } else if (state == 0) {
                                final String message = jsonObject.getString("msg");
                                ForgetPwdActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(ForgetPwdActivity.this, message, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    responseBody.close();
                    isLoading = false;
                    ForgetPwdActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            waitCodeDialog.dismiss();
                        }
                    });
                }
            });
        }
    }

    private Timer timer;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopTimer();
    }

    /**
     * Calling cancel on a null timer throws and is caught, so this can be called whether or not a
     * countdown exists.
     */
    private void stopTimer() {
        try {
            timer.cancel();
            timer = null;
        } catch (Exception e) {

        }
    }

    /**
     * Sets the flag, resets time to 60 and cancels any earlier timer, so only one countdown runs.
     * The task runs at once and then every 1000 ms. The first run shows 59; the 60th, about 59 s
     * in, shows 0. The 61st, at 60 s, sees 0, clears the flag, restores the label and cancels the
     * timer.
     */
    private void startTimer() {
        isTimeGone = true;
        time = 60;
        stopTimer();
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // time changes on the timer thread, and the posted Runnable reads it later on the
                // UI thread, so the label shows the value at the moment the Runnable runs.
                if (time != 0) {
                    time--;
                    ForgetPwdActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btn_send_verify_code.setText(String.valueOf(time));
                            btn_send_verify_code.setBackgroundResource(R.drawable.btn_send_verify_code_press);
                        }
                    });
                } else {
                    isTimeGone = false;
                    ForgetPwdActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btn_send_verify_code.setText(getString(R.string.send_verify_code));
                            btn_send_verify_code.setBackgroundResource(R.drawable.btn_send_verify_code);
                        }
                    });
                    // Cancelling from inside the task lets the current run finish and stops all
                    // later runs.
                    stopTimer();
                }
            }
        };
        timer.schedule(task, 0, 1000);
    }

}
