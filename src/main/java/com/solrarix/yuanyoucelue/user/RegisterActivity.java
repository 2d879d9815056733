/*
 * Runs a sign-up screen that checks a nickname, password, phone number and four-character code,
 * then posts them to a web service. The code is fetched by a separate request; success starts a
 * 60-second countdown on the send button that blocks resending. Both requests share one lazily
 * created OkHttpClient and one isLoading flag, so only one request can be in flight from the
 * buttons. Network callbacks hop back to the UI thread to dismiss the blocking progress dialogs.
 * On successful registration, the phone and password are returned as the activity result.
 */
package com.solrarix.yuanyoucelue.user;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.solrarix.yuanyoucelue.R;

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

import zhouxi.swipebackactivity.SwipeBackActivity;

public class RegisterActivity extends SwipeBackActivity implements View.OnClickListener {
    /**
     * Set from the launching intent; decides whether leaving this screen must start LoginActivity
     * or only finish.
     */
    private boolean isFromLoginActivity = false;
    private AppCompatEditText aet_nickname;
    private AppCompatEditText aet_password;
    private AppCompatEditText aet_password_again;
    private AppCompatEditText aet_password_phone;
    private AppCompatButton btn_send_verify_code;
    private AppCompatEditText aet_verify_code;
    private LinearLayout ll_back_to_login;
    private AppCompatButton btn_register;
    private OkHttpClient okHttpClient;
    private Timer timer;
    /**
     * True from a successful code request until the countdown reaches zero; while true, taps on
     * the send-code button are ignored.
     */
    private boolean isTimeGone = false;
    /**
     * Shared by both requests: onClick refuses to start either request while one is pending, and
     * every callback path resets it.
     */
    private boolean isLoading = false;
    private Dialog waitCodeDialog;
    private Dialog waitRegisterDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to false when the extra is absent, so leaving by the back arrow or the
        // back-to-login link then opens LoginActivity.
        isFromLoginActivity = getIntent().getBooleanExtra("isFromLoginActivity", false);
        initView();
    }

    private void initView() {
        setContentView(R.layout.activity_register);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAndGotoLogin();
            }
        });
        aet_nickname = (AppCompatEditText) findViewById(R.id.aet_nickname);
        aet_password = (AppCompatEditText) findViewById(R.id.aet_password);
        aet_password_again = (AppCompatEditText) findViewById(R.id.aet_password_again);
        aet_password_phone = (AppCompatEditText) findViewById(R.id.aet_password_phone);
        btn_send_verify_code = (AppCompatButton) findViewById(R.id.btn_send_verify_code);
        aet_verify_code = (AppCompatEditText) findViewById(R.id.aet_verify_code);
        btn_send_verify_code.setOnClickListener(this);
        btn_register = (AppCompatButton) findViewById(R.id.btn_register);
        btn_register.setOnClickListener(this);
        ll_back_to_login = (LinearLayout) findViewById(R.id.ll_back_to_login);
        ll_back_to_login.setOnClickListener(this);
        waitCodeDialog = new MaterialDialog.Builder(this)
                .title(getString(R.string.register))
                .content(getString(R.string.getcode_wait))
                .progress(true, 0)
                .build();
        // The wait dialogs cannot be dismissed by the user; only the network callbacks close them,
        // which keeps isLoading and the visible state in step.
        waitCodeDialog.setCancelable(false);
        waitCodeDialog.setCanceledOnTouchOutside(false);
        waitRegisterDialog = new MaterialDialog.Builder(this)
                .title(getString(R.string.register))
                .content(getString(R.string.register_waiting))
                .progress(true, 0)
                .build();
        waitRegisterDialog.setCancelable(false);
        waitRegisterDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Validates fields in screen order and stops at the first failure with a toast, focusing that
     * field except for the phone. Example: nickname "abc" (3 chars after trim) fails; "abcd"
     * passes. Only when all checks pass is the request sent.
     */
    private void doRegister() {
        String nickName = aet_nickname.getText().toString().trim();
        if (nickName.length() < 4 || nickName.length() > 15) {
            Toast.makeText(RegisterActivity.this, getString(R.string.invaild_nick_name), Toast.LENGTH_SHORT).show();
            aet_nickname.requestFocus();
            return;
        }
        // The password is not trimmed, so spaces count toward its 6 to 8 character range and must
        // match the repeat field exactly.
        final String pwd = aet_password.getText().toString();
        if (pwd.length() >= 6 && pwd.length() <= 8) {
            final String pwd2 = aet_password_again.getText().toString();
            if (!pwd.equals(pwd2)) {
                Toast.makeText(RegisterActivity.this, getString(R.string.woring_new_pwd_again), Toast.LENGTH_SHORT).show();
                aet_password_again.requestFocus();
                return;
            }
        } else {
            Toast.makeText(RegisterActivity.this, getString(R.string.invaild_pwd), Toast.LENGTH_SHORT).show();
            aet_password.requestFocus();
            return;
        }
        final String phone = aet_password_phone.getText().toString().trim();
        // Only the length is checked: any 11 characters after trimming pass, digits or not.
        if (phone.length() != 11) {
            Toast.makeText(RegisterActivity.this, getString(R.string.press_true_phone), Toast.LENGTH_SHORT).show();
            return;
        }
        final String code = aet_verify_code.getText().toString().trim();
        if (code.length() != 4) {
            Toast.makeText(RegisterActivity.this, getString(R.string.press_verify_code), Toast.LENGTH_SHORT).show();
            aet_verify_code.requestFocus();
            return;
        }
        // Created on first use by either request and then reused for the activity's lifetime.
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
        // A fresh random boundary per request, used both in the Content-Type header and in the
        // delimiter lines written by writeTo.
        final String boundary = UUID.randomUUID().toString();
        // Hand-built multipart body with a single "jsonstr" field
        RequestBody body = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse("multipart/form-data; charset=utf-8; boundary=" + boundary);
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                sink.writeUtf8("--" + boundary + "\n");
                sink.writeUtf8("Content-Disposition: form-data; name=\"jsonstr\"\n\n");
                // JSONObject.quote adds the surrounding quotes and escapes each user value, so a
                // quote or backslash in a nickname cannot break the JSON; email is always sent
                // empty.
                String content = "{\"email\":\"\",\"password\":" + JSONObject.quote(pwd) + ",\"phone\":" + JSONObject.quote(phone) + ",\"nickname\":" + JSONObject.quote(nickName) + ",\"captcha\":" + JSONObject.quote(code) + "}";
                sink.writeUtf8(content + "\n");
                sink.writeUtf8("--" + boundary + "--\n");
            }
        };
        Request request = new Request.Builder().url("http://service.example/interface.php?action=register").post(body).header("User-Agent", "Android").build();
        // Set before enqueue on the UI thread, so a second tap on register is rejected as soon as
        // this method returns.
        isLoading = true;
        waitRegisterDialog.show();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure only resets the loading state and closes the dialog; no
                // message is shown.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isLoading = false;
                        waitRegisterDialog.dismiss();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    try {
                        // A missing "state" or "msg" key or a body that is not JSON throws
                        // JSONException, which skips the success runnable and falls through to the
                        // reset below.
                        JSONObject jsonObject = new JSONObject(responseBody.string());
                        final int state = jsonObject.getInt("state");
                        final String msg = jsonObject.getString("msg");
                        // Only state 1 counts as success; any other state still shows the server's
                        // msg but keeps the user on this screen.
                        final boolean finalRegSuccess = state == 1;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                isLoading = false;
                                waitRegisterDialog.dismiss();
                                Toast.makeText(RegisterActivity.this, msg, Toast.LENGTH_SHORT).show();
                                if (finalRegSuccess) {
                                    Intent intent = new Intent();
                                    intent.putExtra("phone", phone);
                                    intent.putExtra("pwd", pwd);
                                    // Finishing with RESULT_OK hands the entered phone and
                                    // password back to whichever activity started this one for a
                                    // result.
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            }
                        });
                        // Returning here skips the fallback reset below, since the success
                        // runnable already clears isLoading and dismisses the dialog.
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    responseBody.close();

                }
                // Reached when the body is null or parsing failed, so the dialog never stays up
                // after a response.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isLoading = false;
                        waitRegisterDialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Requests a verification code for the entered phone; unlike doRegister it checks nothing
     * else, so the code can be fetched before the other fields are filled.
     */
    private void getVerifyCode() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
        final String phone = aet_password_phone.getText().toString().trim();
        if (phone.length() != 11) {
            Toast.makeText(RegisterActivity.this, getString(R.string.press_true_phone), Toast.LENGTH_SHORT).show();
            return;
        }
        final String boundary = UUID.randomUUID().toString();
        RequestBody body = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse("multipart/form-data; charset=utf-8; boundary=" + boundary);
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                sink.writeUtf8("--" + boundary + "\n");
                sink.writeUtf8("Content-Disposition: form-data; name=\"jsonstr\"\n\n");
                String content = "{\"type\":\"1\",\"phone\":" + JSONObject.quote(phone) + "}";
                sink.writeUtf8(content + "\n");
                sink.writeUtf8("--" + boundary + "--\n");
            }
        };
        Request request = new Request.Builder().url("http://service.example/interface.php?action=verify").post(body).header("User-Agent", "Android").build();
        isLoading = true;
        waitCodeDialog.show();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                isLoading = false;
                runOnUiThread(new Runnable() {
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
                        int state = jsonObject.getInt("state");
                        // State 1 starts the countdown and state 0 shows the server message; any
                        // other state does neither, and only the dialog is dismissed.
                        if (state == 1) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    startTimer();
                                }
                            });
                        } else if (state == 0) {
                            final String message = jsonObject.getString("msg");

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(RegisterActivity.this, message, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    responseBody.close();
                }
                // Runs after every branch, including parse errors, so the wait dialog is always
                // closed once a response arrives.
                isLoading = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        waitCodeDialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Seconds left in the resend countdown; written by the timer thread and read by the UI
     * runnables it posts.
     */
    private int time = 60;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a running countdown so its task stops posting updates to a destroyed activity.
        stopTimer();
    }

    /**
     * Cancels and clears the current timer; when none exists yet, the exception from the null
     * reference is swallowed, so callers can call it unconditionally.
     */
    private void stopTimer() {
        try {
            timer.cancel();
            timer = null;
        } catch (Exception e) {

        }
    }

    /** Counts down the resend button once a second until it can be used again. */
    private void startTimer() {
        isTimeGone = true;
        time = 60;
        // Cancels any earlier countdown first so two timers never decrement time together.
        stopTimer();
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Trace: the first run at delay 0 turns 60 into 59 and shows "59"; the sixtieth
                // run shows "0"; the sixty-first run sees 0, restores the label and background,
                // and clears isTimeGone, about 60 seconds after start.
                if (time != 0) {
                    time--;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btn_send_verify_code.setText(String.valueOf(time));
                            btn_send_verify_code.setBackgroundResource(R.drawable.btn_send_verify_code_press);
                        }
                    });

                } else {
                    isTimeGone = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btn_send_verify_code.setText(getString(R.string.send_verify_code));
                            btn_send_verify_code.setBackgroundResource(R.drawable.btn_send_verify_code);
                        }
                    });
                    // The task cancels its own timer once the countdown ends, so no further runs
                    // occur.
                    stopTimer();
                }
            }
        };
        // First run immediately, then every 1000 ms on the Timer's background thread, which is why
        // UI changes go through runOnUiThread.
        timer.schedule(task, 0, 1000);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_send_verify_code:
                // Sending a code needs both an expired countdown and no pending request;
                // registering needs only the latter.
                if (!isTimeGone && !isLoading) {
                    getVerifyCode();
                }
                break;
            case R.id.btn_register:
                if (!isLoading) {
                    doRegister();
                }
                break;
            case R.id.ll_back_to_login:
                checkAndGotoLogin();
                break;
            default:
                break;
        }
    }

    /**
     * Used by the toolbar arrow and the back-to-login link: when this screen was not opened from
     * LoginActivity, it starts one before finishing; otherwise it only finishes.
     */
    private void checkAndGotoLogin() {
        if (!isFromLoginActivity) {
            Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
            startActivity(intent);
        }
        finish();
    }
}
