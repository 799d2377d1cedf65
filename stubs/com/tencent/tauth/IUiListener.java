// Stand-in for the QQ SDK (com.tencent.tauth): callback of a QQ login, share or API call.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
