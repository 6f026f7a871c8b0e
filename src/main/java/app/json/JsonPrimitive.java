/*
 * Wraps one non-null Boolean, Number or String and converts between these forms on request.
 * Equality compares integral numbers by long value and other numbers by double value.
 */
package app.json;

import java.math.BigInteger;
import java.util.Objects;

import app.json.internal.LazilyParsedNumber;

public final class JsonPrimitive extends JsonElement {

  private final Object value;

  public JsonPrimitive(Boolean bool) {
    this.value = Objects.requireNonNull(bool);
  }

  public JsonPrimitive(Number number) {
    this.value = Objects.requireNonNull(number);
  }

  public JsonPrimitive(String string) {
    this.value = Objects.requireNonNull(string);
  }

  /**
   * Float, Double and any other Number type count as non-integral here.
   */
  private static boolean isIntegral(JsonPrimitive primitive) {
    Object value = primitive.value;
    if (value instanceof Number) {
      Number number = (Number) value;
      return number instanceof BigInteger
          || number instanceof Long || number instanceof Integer
          || number instanceof Short || number instanceof Byte;
    }
    return false;
  }

  @Override
  public boolean getAsBoolean() {
    if (value instanceof Boolean) return ((Boolean) value);
    // Non-Boolean values go through their string form, so only a case-insensitive "true" yields
    // true; the number 1 gives false.
    return Boolean.parseBoolean(getAsString());
  }

  @Override
  public int getAsInt() {
    // Numbers narrow via intValue, dropping any fraction; strings must parse exactly, so "1.5"
    // throws NumberFormatException.
    return value instanceof Number ? getAsNumber().intValue() : Integer.parseInt(getAsString());
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || JsonPrimitive.class != o.getClass()) {
      return false;
    }
    JsonPrimitive other = (JsonPrimitive) o;
    if (value == null) {
      return other.value == null;
    }

    // Integer 5 and Long 5 are equal here, as both reduce to the long 5.
    if (isIntegral(this) && isIntegral(other)) {
      return getAsNumber().longValue() == other.getAsNumber().longValue();
    }

    // Mixed or fractional numbers compare as doubles, with NaN made equal to NaN; otherwise the
    // raw values' own equals decides.
    if (value instanceof Number && other.value instanceof Number) {
      double a = getAsNumber().doubleValue();
      double b = other.getAsNumber().doubleValue();
      return a == b || (Double.isNaN(a) && Double.isNaN(b));
    }
    return value.equals(other.value);
  }

  @Override public int hashCode() {
    if (value == null) {
      return 31;
    }

    long value;
    // Integral numbers hash by their long value and other numbers by their double bits, both
    // folded to 32 bits by xoring the halves; Long 5 hashes to 5.
    if (isIntegral(this)) {
      value = getAsNumber().longValue();
    } else {
      Object thisValue = this.value;
      if (thisValue instanceof Number) {
        value = Double.doubleToLongBits(getAsNumber().doubleValue());
      } else {
        return thisValue.hashCode();
      }
    }
    return (int) (value ^ (value >>> 32));
  }

  @Override
  public long getAsLong() {
    return value instanceof Number ? getAsNumber().longValue() : Long.parseLong(getAsString());
  }

  public double getAsDouble() {
    return value instanceof Number ? getAsNumber().doubleValue() : Double.parseDouble(getAsString());
  }

  public Number getAsNumber() {
    Object value = this.value;
    // A string is wrapped in LazilyParsedNumber; a Boolean value fails the cast with
    // ClassCastException.
    return value instanceof String ? new LazilyParsedNumber((String) value) : (Number) value;
  }

  public String getAsString() {
    Object value = this.value;
    if (value instanceof Number) {
      return getAsNumber().toString();
    } else if (value instanceof Boolean) {
      return ((Boolean) value).toString();
    } else {
      return (String) value;
    }
  }

  public boolean isBoolean() {
    return value instanceof Boolean;
  }

  public boolean isNumber() {
    return value instanceof Number;
  }

  public boolean isString() {
    return value instanceof String;
  }

}
