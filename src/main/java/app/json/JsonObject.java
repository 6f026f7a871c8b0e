/*
 * Holds a JSON object's members in a LinkedTreeMap keyed by name; equality and hash code come from
 * that map alone.
 */
package app.json;

import java.util.Map;
import java.util.Set;

import app.json.internal.LinkedTreeMap;

public final class JsonObject extends JsonElement {
  private final LinkedTreeMap<String, JsonElement> members;

  public JsonObject() {
    this.members = new LinkedTreeMap<>();
  }

  @Override
  public boolean equals(Object o) {
    return (o == this) || (o instanceof JsonObject
        && ((JsonObject) o).members.equals(members));
  }

  @Override
  public int hashCode() {
    return members.hashCode();
  }

  public void add(String property, JsonElement value) {
    // Storing JsonNull.INSTANCE for null keeps a JSON null distinct from an absent member: get
    // returns null only for a missing name, and has reports true for a stored null.
    members.put(property, value == null ? JsonNull.INSTANCE : value);
  }

  public Set<Map.Entry<String, JsonElement>> entrySet() {
    return members.entrySet();
  }

  public JsonElement get(String memberName) {
    return members.get(memberName);
  }

  public JsonPrimitive getAsJsonPrimitive(String memberName) {
    // Returns null for a missing name but throws ClassCastException when the member is not a
    // JsonPrimitive.
    return (JsonPrimitive) members.get(memberName);
  }

  public boolean has(String memberName) {
    return members.containsKey(memberName);
  }

  public Set<String> keySet() {
    return members.keySet();
  }

  public int size() {
    return members.size();
  }

  public JsonElement remove(String memberName) {
    return members.remove(memberName);
  }
}
