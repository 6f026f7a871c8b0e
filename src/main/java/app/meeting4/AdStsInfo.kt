package app.meeting4

import p3.b_2

/**
 * useAdSts is nullable, so an absent key stays distinct from false.
 */
internal data class AdStsInfo(@b_2("useAdSts") val useAdSts: Boolean?)
