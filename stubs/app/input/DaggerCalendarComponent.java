/*
 * Stand-in for an obfuscated Heap SDK internal (not in the served heap-android-client 1.1.1; the
 * first commit's renaming gave it this name in app.input): the touch tracker type that
 * ActivityInputTracker implements.
 */
package app.input;

public interface DaggerCalendarComponent {
}
