package janus

/**
 * Simulcast layers a subscriber asks Janus for: temporal layer and substream (spatial layer),
 * each 0 (lowest) to 2 (highest).
 */
data class VideoSubscribeConfig(val temporal: Int, val substream: Int) {

    /** A layer above the base one is asked for, so the subscription picks among simulcast layers. */
    val useSimulcast: Boolean get() = substream > 0 || temporal > 0
}
