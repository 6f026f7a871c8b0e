/*
 * A parse-failure exception that passes its message, its cause or both unchanged to
 * AssetServiceException.
 */
package app.json;

import app.security.AssetServiceException;

public final class JsonParseException extends AssetServiceException {

  public JsonParseException(String message) {
    super(message);
  }

  public JsonParseException(String message, Throwable cause) {
    super(message, cause);
  }

  public JsonParseException(Throwable cause) {
    super(cause);
  }
}
