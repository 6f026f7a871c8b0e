/*
 * A callback contract that reports either success or failure with its exception.
 */
package callback;

public interface FailureCallback {
    void onSuccess();

    void onFailure(Exception e);
}
