/*
 * Two-method contract for a one-way flag, read by isSet() and raised by markSet().
 */
package app.di.modules;

/**
 * Whether the tracking session has been marked as set up; once marked it stays so.
 */
public interface SessionState {

    boolean isSet();

    void markSet();
}
