// Stand-in for the maker's chayns SDK (not available): what the app implements to answer the page's device calls (speech input, permissions, orientation, page changes, screen recording); the router calls it.
package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.action.general.OrientationListenerCall;
import com.Renrivo.android.chayns.calls.action.general.PageChangeListenerCall;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.ArrayList;

public interface DeviceFactory {
    /** Lets the user speak; the answer is the recognised texts, or null. */
    void speechToText(Callback<ArrayList<String>> callback);

    /** Asks for the storage permission; the answer tells whether it is granted. */
    void requestStoragePermission(Callback<Boolean> callback);

    /** Reports the device orientation once or ongoing, at most every interval ms. */
    void orientationListener(int interval, boolean onGoing, Callback<OrientationListenerCall.OrientationInfo> callback);

    /** Listens to page changes of the given types (PageChangeListenerCall.ChangeType values). */
    void pageChangeListener(boolean active, ArrayList<Integer> types, ArrayList<Integer> addTypes, ArrayList<Integer> removeTypes,
                            Callback<PageChangeListenerCall.PageChangeListenerResponse> callback);

    /** Asks for the permissions a screen recording needs; the answer tells whether they are granted. */
    void requestScreenRecordingPermissions(boolean useMicrophone, Callback<Boolean> callback);

    /** Asks the user to allow the screen capture; the answer tells whether it was allowed. */
    void startScreenRecording(Callback<Boolean> callback);
}
