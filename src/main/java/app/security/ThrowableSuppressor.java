/*
 * Strategy for attaching a suppressed exception to a primary throwable.
 */
package app.security;

abstract class ThrowableSuppressor {
    public abstract void addSuppressed(final Throwable throwable, final Throwable suppressed);
}
