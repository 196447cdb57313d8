// Stand-in for the maker's chayns SDK (not available): the orientation-listener call: the orientations and the reading sent to the page.
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.data.Gyroscope;

/** Reports the device's orientation to the page. */
public class OrientationListenerCall {

    public enum Orientation {
        PORTRAIT, LANDSCAPE, REVERSE_PORTRAIT, REVERSE_LANDSCAPE
    }

    /** A reading: the gyroscope values, the device orientation and the screen orientation. */
    public static class OrientationInfo {
        private final Gyroscope gyroscope;
        private final Orientation orientation;
        private final Orientation screenOrientation;

        public OrientationInfo(Gyroscope gyroscope, Orientation orientation, Orientation screenOrientation) {
            this.gyroscope = gyroscope;
            this.orientation = orientation;
            this.screenOrientation = screenOrientation;
        }

        public Gyroscope getGyroscope() {
            return gyroscope;
        }

        public Orientation getOrientation() {
            return orientation;
        }

        public Orientation getScreenOrientation() {
            return screenOrientation;
        }
    }

    /** A reading that carries only the orientation (no gyroscope values). */
    public static OrientationInfo onlyResponse(Orientation orientation) {
        return new OrientationInfo(null, orientation, orientation);
    }
}
