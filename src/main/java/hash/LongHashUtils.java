/*
 * Static helper for building hash codes field by field; e.g. value 0 with result 1 and multiplier
 * 31 returns 31.
 */
package hash;

public final class LongHashUtils {

    private LongHashUtils() {
    }

    /** One step of the 31-multiplier hash scheme for a long: adds its hash, then multiplies. */
    public static int combineHash(long value, int result, int multiplier) {
        return (result + Long.hashCode(value)) * multiplier;
    }
}
