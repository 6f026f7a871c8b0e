package app.di.modules;

/**
 * A handle on a lifecycle registration; NoopLifecycleHandle is the one that holds nothing.
 */
public interface LifecycleHandle {
}
