/*
 * Wraps another adapter so that JSON null and Java null map to each other in both directions,
 * delegating every non-null value.
 */
package app.json;

import java.io.IOException;

import app.json.stream.JsonReader;
import app.json.stream.JsonToken;
import app.json.stream.JsonWriter;

class NullSafeAdapter extends TypeAdapter {
  final TypeAdapter delegate;

  NullSafeAdapter(TypeAdapter delegate) {
    this.delegate = delegate;
  }

  @Override public Object read(JsonReader reader) throws IOException {
    if (reader.peek() == JsonToken.NULL) {
      // Consuming the null token advances the reader; without it, the token would be left for the
      // next read.
      reader.nextNull();
      return null;
    }
    return delegate.read(reader);
  }

  @SuppressWarnings("unchecked")
  @Override public void write(JsonWriter writer, Object value) throws IOException {
    if (value == null) {
      writer.nullValue();
      return;
    }
    delegate.write(writer, value);
  }
}
