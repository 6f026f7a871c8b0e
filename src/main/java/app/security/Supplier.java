/*
 * Generic no-argument source of a value of type T.
 */
package app.security;

public interface Supplier<T> {
  T get();
}
