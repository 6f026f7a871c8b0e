/*
 * Unchecked exception used for asset-service failures.
 */
package app.security;

public class AssetServiceException extends RuntimeException {
    public AssetServiceException(String message) {
        super(message);
    }

    /**
     * Stage 2 leaves the message null. Any other stage, such as 0 or 1, gives the bind-failure
     * message.
     */
    public AssetServiceException(int stage) {
        super(stage != 2 ? "Failed to bind to the service." : null);
    }

    public AssetServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public AssetServiceException(Throwable cause) {
        super(cause);
    }
}
