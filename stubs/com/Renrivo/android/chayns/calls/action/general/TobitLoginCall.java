// Stand-in for the maker's chayns SDK (not available): the login call: names the login states.
package com.Renrivo.android.chayns.calls.action.general;

/** Logs the user in. */
public class TobitLoginCall {

    public enum STATES {
        SUCCESS, ALREADY_LOGGED_IN
    }
}
