/*
 * Writes "legacy" under the Bundle key "method", replacing any existing value.
 */
package net.evvotec.anymeeting.ui.features.login

import android.os.Bundle

object LegacyMethodLogger : (Bundle) -> Unit {
    override fun invoke(bundle: Bundle) {
        bundle.putString("method", "legacy")
    }
}
