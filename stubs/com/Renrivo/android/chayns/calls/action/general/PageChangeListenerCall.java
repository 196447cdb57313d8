// Stand-in for the maker's chayns SDK (not available): the page-change-listener call: change types and the change report sent to the page.
package com.Renrivo.android.chayns.calls.action.general;

/** Tells the page of changes it listens to (e.g. a push notification was opened). */
public class PageChangeListenerCall {

    public enum ChangeType {
        PUSH_NOTIFICATION(1);

        private final int value;

        ChangeType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** A change report: its type, name and details. */
    public static class PageChangeListenerResponse {
        private final int type;
        private final String name;
        private final PageChangeCallbackObject value;

        public PageChangeListenerResponse(int type, String name, PageChangeCallbackObject value) {
            this.type = type;
            this.name = name;
            this.value = value;
        }
    }

    /** Details of a change: site, tapp, parameters, location, action, URL and extra data. */
    public static class PageChangeCallbackObject {
        private final Object siteId;
        private final int tappId;
        private final String params;
        private final int locationId;
        private final String action;
        private final String url;
        private final Object data;

        public PageChangeCallbackObject(Object siteId, int tappId, String params, int locationId, String action, String url, Object data) {
            this.siteId = siteId;
            this.tappId = tappId;
            this.params = params;
            this.locationId = locationId;
            this.action = action;
            this.url = url;
            this.data = data;
        }
    }
}
