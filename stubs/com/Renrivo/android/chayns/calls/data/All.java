// Stand-in for the maker's chayns SDK (not available): the calls router as the calls interfaces see it (ChaynsCalls implements it).
package com.Renrivo.android.chayns.calls.data;

/**
 * Takes one call of a page and hands it to the factory the app registered for it.
 */
public interface All {

    /**
     * Handles a call given as JSON: {"action": 272 or "showARModel", "value": {...},
     * "callback": "fn", "errorCallback": "fn"}. The answer is sent to the page as fn(json).
     *
     * @return false when the JSON is unreadable or no registered factory handles the action
     */
    boolean handleCall(ICallsWebview webview, String json);
}
