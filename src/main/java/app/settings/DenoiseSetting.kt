/*
 * Plain enum with no data; the declared order is the ordinal order.
 */
package app.settings

/**
 * Noise suppression levels, in the order they are offered; EXPERIMENTAL is offered only while in use.
 */
enum class DenoiseSetting {
    OFF,
    LOW,
    MEDIUM,
    HIGH,
    EXPERIMENTAL
}
