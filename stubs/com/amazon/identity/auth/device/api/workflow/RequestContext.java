// Stand-in for Login with Amazon (a jar download, not served by the registry; it needs Amazon servers): the activity-bound context an interactive sign-in answers to.
package com.amazon.identity.auth.device.api.workflow;

import android.content.Context;

import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;

public final class RequestContext {
    private final String packageName;
    private AuthorizeListener listener;

    private RequestContext(Context context) {
        this.packageName = context != null ? context.getPackageName() : null;
    }

    public static RequestContext create(Context context) {
        return new RequestContext(context);
    }

    public void registerListener(AuthorizeListener listener) {
        this.listener = listener;
    }

    /** Answers are delivered when they come, so nothing waits for the activity to resume. */
    public void onResume() {
    }

    public AuthorizeListener getListener() {
        return listener;
    }

    public String getPackageName() {
        return packageName;
    }
}
