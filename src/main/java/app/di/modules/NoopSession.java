/*
 * Singleton SessionState with a one-way flag: isSet is false until markSet is called, then stays
 * true.
 */
package app.di.modules;

public class NoopSession implements SessionState {

  public static final NoopSession INSTANCE = new NoopSession();

  private boolean set = false;

  private NoopSession() { }

  public boolean isSet() {
    return set;
  }

  public void markSet() {
    this.set = true;
  }
}
