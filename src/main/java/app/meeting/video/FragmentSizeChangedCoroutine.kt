/*
 * Sets the speaker volume on meetingConfigInteractor to 6 or 4 by screen size in dp; below API 28
 * it is always 4.
 */
package app.meeting.video

import android.app.Activity
import android.content.res.Resources
import android.graphics.Point
import android.os.Build

class FragmentSizeChangedCoroutine(private val viewModel: VideoViewModel, private val activity: Activity?) {

    suspend fun invoke() {
        val mapper = viewModel.mapper
        val voiceOutVolume = viewModel.meetingConfigInteractor

        val defaultVolume = if (Build.VERSION.SDK_INT >= 28) {
            val displayMetrics = Resources.getSystem().displayMetrics
            val display = activity?.windowManager?.defaultDisplay
            val size = Point()
            // The fallback runs only when the activity or display is null; getSize returns Unit,
            // never null.
            display?.getSize(size) ?: run {
                size.x = displayMetrics.widthPixels
                size.y = displayMetrics.heightPixels
            }

            // The longer screen side in dp decides between 6 and 4
            val orientation = Math.max(size.x, size.y)
            // Example: 2400 px at density 3.0 gives 800 dp, which is above 700, so the volume is
            // 6.
            val screenSizeDp = (orientation / displayMetrics.density).toInt()
            if (screenSizeDp > 700) 6 else 4
        } else {
            4
        }

        voiceOutVolume.setSpeakerVolume(defaultVolume)
    }
}
