/*
 * Stand-in for com.tencent.tauth.DefaultUiListener of the QQ open SDK, which no Maven registry serves:
 * an IUiListener whose callbacks do nothing until overridden.
 */
package com.tencent.tauth;

public class DefaultUiListener implements IUiListener {

    @Override
    public void onComplete(Object response) {
    }

    @Override
    public void onError(UiError error) {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onWarning(int code) {
    }
}
