// Stand-in for the maker's chayns SDK (not available): the page's error-listener call; its answer reports a console error of the page.
package com.Renrivo.android.chayns.calls.action.general;

/** Lets the page listen to console errors whose text contains a key. */
public class AddErrorListenerCall {

    /** A console error: line, column, source and message. */
    public static class AddErrorListenerCallResponse {
        private final int lineNumber;
        private final int columnNumber;
        private final String sourceId;
        private final String message;

        public AddErrorListenerCallResponse(int lineNumber, int columnNumber, String sourceId, String message) {
            this.lineNumber = lineNumber;
            this.columnNumber = columnNumber;
            this.sourceId = sourceId;
            this.message = message;
        }

        public int getLineNumber() {
            return lineNumber;
        }

        public int getColumnNumber() {
            return columnNumber;
        }

        public String getSourceId() {
            return sourceId;
        }

        public String getMessage() {
            return message;
        }
    }
}
