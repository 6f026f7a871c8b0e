package app.json;

public final class JsonNull extends JsonElement {
  /** An instance of this class */
  public static final JsonNull INSTANCE = new JsonNull();

  /**
   * Use the {@link #INSTANCE} constant instead of creating new instances.
   */
  @Deprecated
  public JsonNull() {}

  @Override
  public boolean equals(Object obj) {
    // Every JsonNull equals every other, so instances from the deprecated constructor still match
    // INSTANCE.
    return (this == obj) || obj instanceof JsonNull;
  }

  @Override
  public int hashCode() {
    return JsonNull.class.hashCode();
  }
}
