/*
 * IUiListener whose constructor keeps nothing from the Context and whose three callbacks do
 * nothing, so an unhandled result is dropped.
 */
package com.jalrolix.m.tencentplugin;

import android.content.Context;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

/**
 * QQ SDK listener made with the calling Context; subclasses override the callbacks they act on.
 */
public class BaseUIListener implements IUiListener {
    public BaseUIListener(Context context) {
    }

    @Override
    public void onComplete(Object response) {
    }

    @Override
    public void onError(UiError e) {
    }

    @Override
    public void onCancel() {
    }
}
