package app.security;

/**
 * A no-argument supplier that returns a value of type T.
 */
public interface ResultSupplier<T> {
  T get();
}
