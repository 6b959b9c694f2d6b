/*
 * Builds a 16.16 sine table once, at class load; cos reuses it by shifting the angle by 90
 * degrees.
 */
package unnamed;

// Sine and cosine of whole degrees 0..360 in 16.16 fixed point: 65536 is 1.0.
public final class TrigTables {
    private static final int[] SINE = new int[361];

    static {
        for (int i = 0; i <= 360; i++) {
            SINE[i] = (int) Math.round(Math.sin(Math.toRadians(i)) * 65536);
        }
    }

    public static final int sin(int degrees) {
        return SINE[degrees];
    }

    public static final int cos(int degrees) {
        // The modulo wraps angles past 270, so cos(270) reads index 0, which is 0.
        return SINE[(degrees + 90) % 360];
    }
}
