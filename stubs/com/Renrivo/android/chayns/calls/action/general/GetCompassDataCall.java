// Stand-in for the maker's chayns SDK (not available): the compass call: the reading sent to the page and the eight compass directions.
package com.Renrivo.android.chayns.calls.action.general;

/** Reads the compass. */
public class GetCompassDataCall {

    /** A reading: degrees 0-360 and the direction's id and description. */
    public static class CompassData {
        private final double value;
        private final int direction;
        private final String directionDescription;

        public CompassData(double value, int direction, String directionDescription) {
            this.value = value;
            this.direction = direction;
            this.directionDescription = directionDescription;
        }

        public double getValue() {
            return value;
        }

        public int getDirection() {
            return direction;
        }

        public String getDirectionDescription() {
            return directionDescription;
        }
    }

    public enum Direction {
        NORTH(0, "N"), NORTH_EAST(1, "NE"), EAST(2, "E"), SOUTH_EAST(3, "SE"), SOUTH(4, "S"),
        SOUTH_WEST(5, "SW"), WEST(6, "W"), NORTH_WEST(7, "NW"), UNSPECIFIED(-1, "");

        private final int id;
        private final String description;

        Direction(int id, String description) {
            this.id = id;
            this.description = description;
        }

        public int getId() {
            return id;
        }

        public String getDescription() {
            return description;
        }
    }
}
