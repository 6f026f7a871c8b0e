/*
 * Base class for reading and writing one type of value to JSON streams.
 */
package app.json;

import java.io.IOException;

import app.json.stream.JsonReader;
import app.json.stream.JsonWriter;

public abstract class TypeAdapter<T> {

  public abstract T read(JsonReader reader) throws IOException;
  public abstract void write(JsonWriter writer, T value) throws IOException;

  public final TypeAdapter<T> nullSafe() {
    // Each call returns a new wrapper around this adapter.
    return new NullSafeAdapter(this);
  }
}
