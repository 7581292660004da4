// Stand-in for the Alibaba Cloud push SDK's callback, which no registry here serves.
package com.alibaba.sdk.android.push;

public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
