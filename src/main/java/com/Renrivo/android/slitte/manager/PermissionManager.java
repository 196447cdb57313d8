/*
 * Wraps the platform runtime-permission flow per permission group. checkPermission and
 * checkCustomPermission answer at once when the group is already granted; otherwise they park
 * their callback in a static map keyed by group and call ActivityCompat.requestPermissions with
 * the group's request code. The activity must forward its result to onRequestPermissionsResult,
 * which maps the code back to the group, reduces the grant results to one boolean and drains both
 * maps. All state is static and shared by every activity, so a result answers callbacks registered
 * from any of them.
 */
package com.Renrivo.android.slitte.manager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks the app's runtime permissions and asks for missing ones. The activities hand every
 * permission result on to onRequestPermissionsResult, which answers the waiting callbacks.
 */
public class PermissionManager {

    /** The groups of permissions the app asks for; each has its own request code. */
    public enum PERMISSIONS {
        /**
         * LOCATION requests both location permissions in one dialog; hasPermission and the result
         * handling both require every permission of the group, so coarse alone counts as not
         * granted.
         */
        LOCATION(1, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
        PHOTO(2, Manifest.permission.CAMERA);

        /**
         * Sent with requestPermissions and matched back by byRequestCode; each constant needs a
         * distinct code, since byRequestCode returns the first match.
         */
        private final int requestCode;
        private final String[] permissions;

        PERMISSIONS(int requestCode, String... permissions) {
            this.requestCode = requestCode;
            this.permissions = permissions;
        }

        public String[] getPermissions() {
            return permissions;
        }

        /** True when every permission of the group is granted (always below Android 6). */
        public boolean hasPermission() {
            Context context = SlitteApp.Companion.getAppContext();
            // On Android 6 and later without an app context the answer is false, since nothing can
            // be checked.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context == null) {
                return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
            }
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Linear search over the constants; a code no group owns gives null, which
         * onRequestPermissionsResult ignores, so results of other requests pass through untouched.
         */
        static PERMISSIONS byRequestCode(int requestCode) {
            for (PERMISSIONS p : values()) {
                if (p.requestCode == requestCode) {
                    return p;
                }
            }
            return null;
        }
    }

    /** State reported to custom callbacks: ASKED while the system dialog is open. */
    public enum PermissionStatus {
        ASKED,
        GRANTED,
        DENIED
    }

    public interface PermissionCallback {
        void callback(boolean granted);
    }

    /**
     * Callbacks waiting for a result, by group; a non-empty list means a dialog for that group is
     * open, and onRequestPermissionsResult removes the whole list. A first call with a null
     * callback leaves an empty list, so a later call asks again.
     */
    private static final Map<PERMISSIONS, List<IValueCallback<Boolean>>> pendingCallbacks = new HashMap<>();
    /**
     * At most one custom callback per group; a later putCustomCallback replaces the earlier one,
     * which then never hears the result.
     */
    private static final Map<PERMISSIONS, IValueCallback<PermissionStatus>> customCallbacks = new HashMap<>();

    public static void checkPermission(Activity activity, PERMISSIONS permission, final PermissionCallback callback) {
        checkPermission(activity, permission, new IValueCallback<Boolean>() {
            @Override
            public void callback(Boolean granted) {
                if (callback != null) {
                    // A null Boolean is reported as not granted.
                    callback.callback(granted != null && granted);
                }
            }
        });
    }

    /**
     * Answers at once when the group is granted, or when there is no activity to ask from;
     * otherwise asks the user and answers once the result arrives.
     */
    public static void checkPermission(Activity activity, PERMISSIONS permission, IValueCallback<Boolean> callback) {
        // With no activity nothing can be asked, so the callback gets hasPermission again: true
        // only when the group is granted.
        if (permission.hasPermission() || activity == null) {
            if (callback != null) {
                callback.callback(permission.hasPermission());
            }
            return;
        }
        synchronized (pendingCallbacks) {
            List<IValueCallback<Boolean>> callbacks = pendingCallbacks.get(permission);
            // Checked before adding: a caller arriving while a dialog is open only joins the list
            // and shares the one result, so two quick calls for LOCATION show one dialog.
            boolean asking = callbacks != null && !callbacks.isEmpty();
            if (callbacks == null) {
                callbacks = new ArrayList<>();
                pendingCallbacks.put(permission, callbacks);
            }
            if (callback != null) {
                callbacks.add(callback);
            }
            if (asking) {
                return;
            }
        }
        ActivityCompat.requestPermissions(activity, permission.getPermissions(), permission.requestCode);
    }

    /**
     * Like checkPermission, but reports ASKED when the system dialog opens; the callback stays
     * registered for the result.
     */
    public static void checkCustomPermission(Activity activity, PERMISSIONS permission, IValueCallback<PermissionStatus> callback) {
        // Here the callback must not be null, unlike checkPermission; a missing activity reports
        // DENIED rather than asking.
        if (permission.hasPermission()) {
            callback.callback(PermissionStatus.GRANTED);
            return;
        }
        if (activity == null) {
            callback.callback(PermissionStatus.DENIED);
            return;
        }
        // Registered before ASKED is reported and before the dialog opens, so the result finds the
        // callback; ASKED arrives synchronously on the caller's thread.
        putCustomCallback(permission, callback);
        callback.callback(PermissionStatus.ASKED);
        ActivityCompat.requestPermissions(activity, permission.getPermissions(), permission.requestCode);
    }

    /** Registers a callback that gets the next result for this group. */
    public static void putCustomCallback(PERMISSIONS permission, IValueCallback<PermissionStatus> callback) {
        synchronized (customCallbacks) {
            customCallbacks.put(permission, callback);
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PERMISSIONS permission = PERMISSIONS.byRequestCode(requestCode);
        if (permission == null) {
            return;
        }
        // An empty grantResults counts as denied; otherwise one refused entry denies the whole
        // group, e.g. fine refused and coarse granted gives false.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        List<IValueCallback<Boolean>> callbacks;
        synchronized (pendingCallbacks) {
            // The list is taken out under the lock and called outside it, so a callback can start
            // a new request for the same group, which then builds a fresh list.
            callbacks = pendingCallbacks.remove(permission);
        }
        if (callbacks != null) {
            for (IValueCallback<Boolean> callback : callbacks) {
                callback.callback(granted);
            }
        }
        IValueCallback<PermissionStatus> custom;
        synchronized (customCallbacks) {
            // The custom callback is removed here, so it hears only this one result.
            custom = customCallbacks.remove(permission);
        }
        if (custom != null) {
            custom.callback(granted ? PermissionStatus.GRANTED : PermissionStatus.DENIED);
        }
    }
}
