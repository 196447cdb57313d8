// Stand-in for the maker's chayns SDK (not available): the call with which the page asks to be told of an app action; names the action types.
package com.Renrivo.android.chayns.calls.action.general;

/** Registers a page callback for an app action. */
public class SetActionCallbackCall {

    public enum ActionTypes {
        MAIL
    }
}
