/*
 * Runs a login screen with two routes: a phone and password posted to a server, and QQ
 * authorization through the Tencent SDK, whose openid and access token are posted to a second
 * endpoint. Both routes build the same hand-written multipart body with one "jsonstr" field and
 * send it with one OkHttpClient, created on first use. The progress dialog is shown while a call
 * runs. A reply with state 1 becomes a UserObject passed to MyApplication.login, and the screen
 * finishes. Registration is started for a result so its phone and password can fill the form, and
 * the QQ result also comes back through onActivityResult.
 */
package com.solrarix.yuanyoucelue.user;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.solrarix.yuanyoucelue.MyApplication;
import com.solrarix.yuanyoucelue.R;
import com.solrarix.yuanyoucelue.model.UserObject;
import com.solrarix.yuanyoucelue.widget.MySwipeBackActivity;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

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
 * The activity handles clicks on the register, forgot-password, login and QQ views itself; the
 * WeChat row gets no listener.
 */
public class LoginActivity extends MySwipeBackActivity implements View.OnClickListener {

    private AppCompatEditText aet_user_name, aet_user_pwd;
    private AppCompatButton btn_register, btn_forget_pwd, btn_login;
    private LinearLayout ll_wechat_login, ll_qq_login;
    /**
     * Left null until checkAndLogin or doQQLogin first needs it, then reused for every later
     * request from this activity.
     */
    private OkHttpClient okHttpClient;
    /**
     * Shown just before each request is enqueued and dismissed on the UI thread in both onFailure
     * and onResponse; it is non-cancelable, so the user cannot close it while a call is pending.
     */
    private Dialog loginDialog;
    /**
     * Request code that lets onActivityResult tell the register result apart from the QQ
     * authorization result.
     */
    public final static int GO_TO_REGISTER = 111;
    private Tencent tencent;
    /**
     * Used twice: to create the Tencent instance in initView and as the "appid" field sent to the
     * server in doQQLogin.
     */
    private static final String appid="YOUR_QQ_APP_ID";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    /**
     * Assigns every view field, the dialog and tencent, so it must run before any click or
     * onActivityResult can use them; onCreate calls it right after super.onCreate.
     */
    private void initView() {
        setContentView(R.layout.activity_login);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.login));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);

        setSupportActionBar(toolbar);
        //设置导航的监听
        //返回上一个页面
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });

        aet_user_name = (AppCompatEditText) findViewById(R.id.aet_user_name);
        aet_user_pwd = (AppCompatEditText) findViewById(R.id.aet_user_pwd);

        btn_register = (AppCompatButton) findViewById(R.id.btn_register);
        btn_register.setOnClickListener(this);

        btn_forget_pwd = (AppCompatButton) findViewById(R.id.btn_forget_pwd);
        btn_forget_pwd.setOnClickListener(this);

        btn_login = (AppCompatButton) findViewById(R.id.btn_login);
        btn_login.setOnClickListener(this);

        ll_wechat_login = (LinearLayout) findViewById(R.id.ll_wechat_login);
        ll_qq_login = (LinearLayout)findViewById(R.id.ll_qq_login);

        // INVISIBLE rather than GONE, so the row still takes its space in the layout, but it
        // cannot be seen or clicked.
        ll_wechat_login.setVisibility(View.INVISIBLE);

        loginDialog = new MaterialDialog.Builder(this).
                title(getString(R.string.logint_wait_title)).
                content(getString(R.string.login_wait)).
                progress (true,0).
                build();
        loginDialog.setCancelable(false);
        loginDialog.setCanceledOnTouchOutside(false);
        // Created before the QQ row gets its listener, so a QQ click never finds tencent null.
        tencent = Tencent.createInstance(appid,getApplicationContext());
        ll_qq_login.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_register:
                gotoRegister();
                break;
            case R.id.btn_forget_pwd:
                gotoForgetPassword();
                break;
            case R.id.btn_login:
                checkAndLogin();
                break;
            case R.id.ll_qq_login:
                // Opens the SDK authorization screen with scope "all"; the outcome reaches
                // loginListener, either directly or through handleLoginData in onActivityResult.
                tencent.login(this,"all",loginListener);
                break;
            default:
                break;
        }
    }

    private void gotoRegister() {
        Intent intent = new Intent(this, RegisterActivity.class);
        // The extra tells RegisterActivity it was opened from here; its result returns under
        // GO_TO_REGISTER.
        intent.putExtra("isFromLoginActivity", true);
        startActivityForResult(intent, GO_TO_REGISTER);
    }

    private void gotoForgetPassword() {
        Intent intent = new Intent(this, ForgetPwdActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With RESULT_OK the "phone" and "pwd" extras fill the two fields. The empty catch
        // swallows any exception, for example a null data Intent, and leaves the fields as they
        // were.
        if (requestCode == GO_TO_REGISTER) {
            Log.d("LoginActivity", "从注册回来");
            if (resultCode == RESULT_OK) {
                try {
                    String phone = data.getStringExtra("phone");
                    String pwd = data.getStringExtra("pwd");
                    aet_user_name.setText(phone);
                    aet_user_pwd.setText(pwd);
                } catch (Exception e) {
                }
            }
        }else if(requestCode==11101 || resultCode==RESULT_OK){
            // Result of the QQ login screen
            tencent.handleLoginData(data,loginListener);
        }
        // Called last, so the base activity still sees every result after the branches above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks the fields locally first. An empty phone shows a toast and focuses the name field,
     * and an empty password does the same for the password field. A request is sent only when both
     * are non-empty, and text of only spaces counts as non-empty.
     */
    private void checkAndLogin() {
        final String name = aet_user_name.getText().toString();
        final String pwd = aet_user_pwd.getText().toString();
        if (name.isEmpty()) {
            showToast(getString(R.string.press_phone_number_please));
            aet_user_name.requestFocus();
        } else if (pwd.isEmpty()) {
            showToast(getString(R.string.press_pwd_please));
            aet_user_pwd.requestFocus();
        } else {
            if (okHttpClient == null)
                okHttpClient = new OkHttpClient();

            // The same random value must appear in the Content-Type header and in the body
            // delimiters; a UUID is very unlikely to occur inside the JSON.
            final String boundary = UUID.randomUUID().toString();

            // Multipart body with a single "jsonstr" field holding the JSON payload
            RequestBody requestBody = new RequestBody() {
                @Override
                public MediaType contentType() {
                    return MediaType.parse("multipart/form-data; charset=utf-8; boundary=" + boundary);
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {


                    // One part is written: opening delimiter, disposition line, blank line, JSON,
                    // then the closing delimiter ending in "--". Lines end with \n only.
                    sink.writeUtf8("--" + boundary + "\n");
                    sink.writeUtf8("Content-Disposition: form-data; name=\"jsonstr\"\n\n");
                    // JSONObject.quote adds the surrounding quotes and escapes special characters.
                    // Phone 12345 and password a"b give {"phone":"12345","password":"a\"b"}.
                    String content = "{\"phone\":" + JSONObject.quote(name) + ",\"password\":" + JSONObject.quote(pwd) + "}";
                    sink.writeUtf8(content + "\n");
                    sink.writeUtf8("--" + boundary + "--\n");
                }
            };

            Request request = new Request.Builder()
                    .url("http://api.example/interface.php?action=login")
                    .post(requestBody)
                    .header("User-Agent", "Android")
                    .build();

            // OkHttp runs both callbacks on a worker thread, so every dialog and view change below
            // is posted with runOnUiThread.
            loginDialog.show();
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loginDialog.dismiss();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loginDialog.dismiss();
                        }
                    });
                    ResponseBody body = response.body();
                    if (body != null) {
                        String str = body.string();
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(str);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (jsonObject != null) {
                            final JSONObject finalJsonObject = jsonObject;
                            // Posted to the UI thread because readJSONObject shows toasts, moves
                            // focus and may call finish. pwd is passed along so it can be stored
                            // with the user.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        readJSONObject(finalJsonObject, pwd);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                    body.close();
                }
            });
        }
    }

    /**
     * Maps the server "state": 3 means wrong password, 2 means unknown user, 1 means success, and
     * any other value does nothing. A missing key throws JSONException, which the caller prints.
     */
    private void readJSONObject(JSONObject jsonObject, String pwd) throws JSONException {
        int state = jsonObject.getInt("state");

        if (state == 3) {
            showToast(getString(R.string.pwd_err));
            aet_user_pwd.requestFocus();
        } else if (state == 2) {
            showToast(getString(R.string.name_not_exist));
            aet_user_name.requestFocus();
        } else if (state == 1) {
            String username = jsonObject.getString("username");
            // The uid arrives as a JSON string and is converted, so "42" becomes the int 42.
            int uid = Integer.parseInt(jsonObject.getString("uid"));
            String nickname = jsonObject.getString("nickname");
            String avatar = jsonObject.getString("avatar");

            UserObject userObject = new UserObject();
            userObject.uid = uid;
            userObject.username = username;
            userObject.nickname = nickname;
            userObject.avatar = avatar;
            userObject.pwd = pwd;

            // The assembled user goes to the application-wide login before the success toast, and
            // finish closes this screen.
            MyApplication.getInstance().login(userObject);
            showToast(getString(R.string.login_success));
            finish();
        }
    }

    private void showToast(String str) {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }

    /**
     * Every callback is empty. loginListener overrides only onComplete, so SDK errors and
     * cancellations give the user no feedback.
     */
    private class BaseUiListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
        }
        protected void doComplete(JSONObject values){

        }
        @Override
        public void onError(UiError e) {

        }

        @Override
        public void onCancel() {

        }
    }


    /**
     * Gets the authorization result from both tencent.login and handleLoginData. A JSONObject with
     * "openid" and "access_token" goes on to doQQLogin; any other response type, or a missing key,
     * shows the auth_failed toast.
     */
    IUiListener loginListener = new BaseUiListener(){
        @Override
        protected void doComplete(JSONObject values) {
            super.doComplete(values);
        }

        @Override
        public void onComplete(Object response) {
            super.onComplete(response);
            if(response instanceof JSONObject){
                JSONObject jsonObject = (JSONObject)response;
                try {
                    String openid = jsonObject.getString("openid");
                    String access_token = jsonObject.getString("access_token");
                    doQQLogin(openid,access_token,appid);
                }catch (JSONException e){
                    e.printStackTrace();
                    Toast.makeText(LoginActivity.this,getString(R.string.auth_failed),Toast.LENGTH_SHORT).show();
                }
            }else{
                Toast.makeText(LoginActivity.this,getString(R.string.auth_failed),Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Uses the same transport as checkAndLogin, but the payload holds openid, access_token and
     * appid, and the action is qq_login. A network failure shows auth_failed, and the reply is
     * parsed on the worker thread, with only toasts and finish posted to the UI thread.
     */
    private void doQQLogin(final String open_id,final String access_token,final String appid){

        if (okHttpClient == null)
            okHttpClient = new OkHttpClient();

        final String boundary = UUID.randomUUID().toString();

        // Multipart body with a single "jsonstr" field holding the JSON payload
        RequestBody requestBody = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse("multipart/form-data; charset=utf-8; boundary=" + boundary);
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {


                sink.writeUtf8("--" + boundary + "\n");
                sink.writeUtf8("Content-Disposition: form-data; name=\"jsonstr\"\n\n");
                // Each value goes through JSONObject.quote, so quotes or backslashes in the token
                // stay valid JSON.
                String content = "{\"openid\":" + JSONObject.quote(open_id) + ",\"access_token\":" + JSONObject.quote(access_token) + ",\"appid\":" + JSONObject.quote(appid) + "}";
                sink.writeUtf8(content + "\n");
                sink.writeUtf8("--" + boundary + "--\n");
            }
        };

        Request request = new Request.Builder()
                .url("http://api.example/interface.php?action=qq_login")
                .post(requestBody)
                .header("User-Agent", "Android")
                .build();

        loginDialog.show();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loginDialog.dismiss();
                        Toast.makeText(LoginActivity.this,getString(R.string.auth_failed),Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loginDialog.dismiss();
                    }
                });
                ResponseBody body = response.body();
                if (body != null) {
                    String str = body.string();
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(str);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (jsonObject != null) {
                        try {
                            int state = jsonObject.getInt("state");
                            // On success MyApplication.login is called from the OkHttp worker
                            // thread, not the UI thread, and no pwd is set on the UserObject for
                            // this route.
                            if(state==1){

                                String username = jsonObject.getString("username");
                                int uid = Integer.parseInt(jsonObject.getString("uid"));
                                String nickname = jsonObject.getString("nickname");
                                String avatar = jsonObject.getString("avatar");

                                UserObject userObject = new UserObject();
                                userObject.uid = uid;
                                userObject.username = username;
                                userObject.avatar = avatar;
                                userObject.nickname = nickname;
                                MyApplication.getInstance().login(userObject);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(LoginActivity.this,getString(R.string.login_success),Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                });
                            }else{

                                // Any state other than 1 shows the server's own "msg" text; if
                                // that key is missing, the JSONException is only printed and no
                                // toast appears.
                                final String msg = jsonObject.getString("msg");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(LoginActivity.this,msg,Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }else{
                        // A reply that does not parse as JSON is reported with the auth_failed
                        // toast.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LoginActivity.this,getString(R.string.auth_failed),Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    body.close();
                }
            }
        });
    }
}
