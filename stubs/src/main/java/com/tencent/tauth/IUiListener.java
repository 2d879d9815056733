/*
 * Stands in for the QQ SDK (com.tencent.tauth), which no registry serves: the listener that a
 * sign-in answers. Written from LoginActivity, its only caller.
 */
package com.tencent.tauth;

public interface IUiListener {
    /** response: a JSONObject with at least "openid" and "access_token". */
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
