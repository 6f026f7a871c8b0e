package app.security;

/**
 * Checked exception for verification failures, with a message and an optional cause.
 */
public class VerificationException extends Exception {

  /**
   * The int argument is discarded and is not stored anywhere.
   */
  public VerificationException(String message, int ignored) {
    super(message);
  }

  public VerificationException(Integer errorCode, String errorMessage, Throwable cause) {
    // For example, code 3 and reason "bad" give the message "code: 3, reason: bad".
    super("code: " + errorCode + ", reason: " + errorMessage, cause);
  }

  public VerificationException(String message, Throwable cause) {
    super(message, cause);
  }
}
