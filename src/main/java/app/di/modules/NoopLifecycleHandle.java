/*
 * LifecycleHandle with no members of its own, shared through INSTANCE.
 */
package app.di.modules;

public class NoopLifecycleHandle implements LifecycleHandle {

  public static final LifecycleHandle INSTANCE = new NoopLifecycleHandle();

}
