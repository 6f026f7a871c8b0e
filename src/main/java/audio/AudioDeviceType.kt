/*
 * Route kinds that tag each AudioDevice and that the call router compares, e.g. HEADPHONES.
 */
package audio

/**
 * The kinds of audio route a call can use.
 */
enum class AudioDeviceType {
    HANDSET,
    HEADPHONES,
    SPEAKER,
    BLUETOOTH
}
