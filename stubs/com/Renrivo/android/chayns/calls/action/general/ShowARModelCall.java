// Stand-in for the maker's chayns SDK (not available): the AR model call (action 272): the media results sent to the page.
package com.Renrivo.android.chayns.calls.action.general;

/** Shows a 3D model in augmented reality and returns the pictures/videos taken. */
public class ShowARModelCall {

    /** A picture or video taken in the AR view. */
    public static class MediaResult {
        private final String url;
        private final boolean isVideo;
        private final float duration;

        public MediaResult(String url, boolean isVideo, float duration) {
            this.url = url;
            this.isVideo = isVideo;
            this.duration = duration;
        }

        public String getUrl() {
            return url;
        }

        public boolean isVideo() {
            return isVideo;
        }

        public float getDuration() {
            return duration;
        }
    }
}
