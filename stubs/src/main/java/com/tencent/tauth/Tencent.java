/*
 * Stands in for the QQ SDK (com.tencent.tauth), which no registry serves, with just what
 * LoginActivity calls. It is a plain sign-in stand-in: there is no QQ app to open, so login
 * answers the listener at once (on the main thread, after the caller returns) with a JSONObject
 * holding an "openid", the same for every sign-in on this install (kept in SharedPreferences),
 * and a fresh "access_token". LoginActivity sends both to its own server's qq_login.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.UUID;

public class Tencent {

    /** Extra of a sign-in result intent: the JSON answer as a string. */
    public static final String KEY_RESPONSE = "key_response";

    private static final String PREFS = "tencent_stand_in";
    private static final String PREF_OPENID = "openid";

    /** Kept as given; the stand-in signs in without it. */
    private final String appId;
    private final Context context;

    private Tencent(String appId, Context context) {
        this.appId = appId;
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    /**
     * Signs in: answers listener.onComplete with {"ret":0,"openid","access_token","expires_in"}.
     * scope is accepted and not used.
     */
    public void login(Activity activity, String scope, final IUiListener listener) {
        if (listener == null) {
            return;
        }
        final JSONObject response = new JSONObject();
        try {
            response.put("ret", 0);
            response.put("openid", getOpenId());
            response.put("access_token", newHex());
            response.put("expires_in", "7776000");
        } catch (JSONException e) {
            final UiError uiError = new UiError(-1, "login failed", e.toString());
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(uiError);
                }
            });
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(response);
            }
        });
    }

    /**
     * Passes a sign-in screen's result to listener. Only an intent carrying KEY_RESPONSE is one;
     * for anything else (LoginActivity calls this for other results too) nothing is called and
     * false is returned.
     */
    public static boolean handleLoginData(Intent data, IUiListener listener) {
        if (data == null || listener == null || !data.hasExtra(KEY_RESPONSE)) {
            return false;
        }
        String str = data.getStringExtra(KEY_RESPONSE);
        if (str == null) {
            listener.onCancel();
            return true;
        }
        try {
            listener.onComplete(new JSONObject(str));
        } catch (JSONException e) {
            listener.onError(new UiError(-4, "bad response", str));
        }
        return true;
    }

    /** The install's openid: made once, then read back. */
    private String getOpenId() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String openid = sharedPreferences.getString(PREF_OPENID, null);
        if (openid == null) {
            openid = newHex();
            sharedPreferences.edit().putString(PREF_OPENID, openid).apply();
        }
        return openid;
    }

    /** 32 upper-case hex digits, the shape of the SDK's openid and access_token. */
    private static String newHex() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
    }
}
