package janus

/**
 * Simulcast layers a subscriber asks Janus for: temporal layer and substream (spatial layer),
 * each 0 (lowest) to 2 (highest).
 */
data class VideoSubscribeConfig(val temporal: Int, val substream: Int)
