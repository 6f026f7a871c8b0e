package net.evvotec.anymeeting.ui.features.login

import android.os.Bundle

/**
 * Writes "sts" under the Bundle key "method", replacing any existing value.
 */
object StsMethodLogger : (Bundle) -> Unit {
    override fun invoke(bundle: Bundle) {
        bundle.putString("method", "sts")
    }
}
