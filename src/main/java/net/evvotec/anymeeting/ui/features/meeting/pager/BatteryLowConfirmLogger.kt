/*
 * Fills the analytics bundle for a battery-low dialog confirm with the current video feeds count.
 */
package net.evvotec.anymeeting.ui.features.meeting.pager

import android.os.Bundle
import analytics.Analytics

internal object BatteryLowConfirmLogger : (Bundle) -> Unit {
    override fun invoke(p1: Bundle) {
        with(Analytics) { p1.putVideoFeedsCount() }
    }
}
