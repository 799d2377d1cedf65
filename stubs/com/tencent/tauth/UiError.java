// Stand-in for the QQ SDK (com.tencent.tauth): the error a QQ call reports.
package com.tencent.tauth;

public class UiError {
    /**
     * Private here; public fields in the SDK.
     */
    private final int errorCode;
    private final String errorMessage;

    public UiError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "errorCode: " + errorCode + ", errorMsg: " + errorMessage;
    }
}
