// Stand-in for the maker's chayns SDK (not available): what the app implements to answer the page's dialog calls; the router calls it.
package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.data.Callback;

public interface DialogFactory {
    /** Shows a confirm dialog (title, message, an ok and a cancel button); the page gets the pressed button's type (1 ok, 0 cancel, -1 none). */
    void confirm(String title, String message, String okText, String cancelText, Callback<Integer> callback);
}
