// Stand-in for the maker's chayns SDK (not available): the radio-info call: the audio stream's state sent to the page.
package com.Renrivo.android.chayns.calls.action.general;

/** Reports the state of the site's audio stream. */
public class GetRadioInfoCall {

    /** The stream URL with its status, or with an error type and description. */
    public static class GetRadioInfoRetValue {
        private final String streamUrl;
        private final Integer status;
        private final Integer errorType;
        private final String description;

        public GetRadioInfoRetValue(String streamUrl, int status) {
            this.streamUrl = streamUrl;
            this.status = status;
            this.errorType = null;
            this.description = null;
        }

        public GetRadioInfoRetValue(String streamUrl, int errorType, String description) {
            this.streamUrl = streamUrl;
            this.status = null;
            this.errorType = errorType;
            this.description = description;
        }

        public String getStreamUrl() {
            return streamUrl;
        }

        public Integer getStatus() {
            return status;
        }

        public Integer getErrorType() {
            return errorType;
        }

        public String getDescription() {
            return description;
        }
    }
}
