/*
 * Stand-in for com.tencent.tauth.IUiListener of the QQ open SDK, which no Maven registry serves. The
 * callback the QQ stand-in answers through.
 */
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();

    void onWarning(int code);
}
