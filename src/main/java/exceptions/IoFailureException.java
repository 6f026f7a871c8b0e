/*
 * An IOException subtype built from a message alone, without a cause.
 */
package exceptions;

import java.io.IOException;

public class IoFailureException extends IOException {
    public IoFailureException(String message) {
        super(message);
    }
}
