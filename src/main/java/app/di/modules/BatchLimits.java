/*
 * Holds no fields; its single constructor takes an int byte count.
 */
package app.di.modules;

public class BatchLimits {
    public BatchLimits(int bytes) {
    }
}
