// Stand-in for the maker's chayns SDK (not available): a gyroscope reading sent to the page (as JSON).
package com.Renrivo.android.chayns.calls.data;

/** Rotation values of the three axes. */
public class Gyroscope {
    private final int x;
    private final int y;
    private final int z;

    public Gyroscope(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }
}
