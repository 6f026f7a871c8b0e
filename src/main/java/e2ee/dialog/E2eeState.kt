/*
 * Ordered steps of the enable flow, from the info page through key entry to success.
 */
package e2ee.dialog

/**
 * Steps of the host's enable-encryption dialog: the info page, entering the key, and the key
 * applied (ready to share).
 */
enum class E2eeState {
    INFO,
    ENTER_KEY,
    SUCCESS
}
