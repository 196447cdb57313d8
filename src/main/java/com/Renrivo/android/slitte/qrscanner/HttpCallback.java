package com.Renrivo.android.slitte.qrscanner;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Gets the answer of a code lookup: the response (with a body) or the failure.
 */
public interface HttpCallback {
    void onResponse(Response response);

    void onFailure(Call call, IOException e);
}
