/*
 * Converts a T, given its Type and an AdapterContext, into a JsonElement.
 */
package app.json;

import java.lang.reflect.Type;

public interface JsonSerializer<T> {
  JsonElement serialize(T value, Type typeToken, AdapterContext context);
}
