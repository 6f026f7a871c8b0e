/*
 * Wraps one deferred action as a Runnable. Each public constructor tags its argument with a fixed
 * type code. run switches on that code, casts the stored target back to the type that code came
 * from and performs the matching action. Because the primary constructor is private, every code
 * reaching run is paired with a target of the expected type, and every code a constructor can
 * produce has a branch.
 */
package app.tasks

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import analytics.Analytics
import app.di.modules.ActivityTransitionHandler
import app.email.domain.setMarginsOptional
import app.video4.VideoPublishProcessor
import chat.adapter.ChatMessageAdapter
import com.necam.mobilemeetings.R
import work.WorkItem
import java.util.concurrent.CountDownLatch
import net.evvotec.anymeeting.ui.features.meeting.notes.view.NotesWebView
import net.evvotec.anymeeting.ui.features.meeting.toolbar.ToolbarFragment
import net.evvotec.anymeeting.ui.features.meeting.video.view.VideoViewImpl
import org.webrtc.VideoFrame

class ActivityStateRunnable private constructor(val type: Int, val target: Any) : Runnable {
    constructor(f: WorkItem) : this(1, f)
    constructor(f: String) : this(10, f)
    constructor(f: CountDownLatch) : this(13, f)
    constructor(f: VideoPublishProcessor) : this(5, f)
    constructor(f: NotesWebView) : this(7, f)
    constructor(f: ToolbarFragment) : this(8, f)
    constructor(f: VideoViewImpl) : this(9, f)
    constructor(f: VideoFrame.I420Buffer) : this(12, f)
    constructor(f: ChatMessageAdapter) : this(6, f)
    constructor(f: ActivityTransitionHandler) : this(4, f)

    /**
     * A code with no branch would make run do nothing.
     */
    override fun run() {
        when (type) {
            1 -> (target as WorkItem).execute()
            4 -> ActivityTransitionHandler.clearTransition(target as ActivityTransitionHandler)
            5 -> VideoPublishProcessor.releaseWorkerAndFilter(target as VideoPublishProcessor)
            // The new first item changes its neighbour's place in its group, so that row is rebound.
            6 -> (target as ChatMessageAdapter).notifyItemChanged(1)
            7 -> (target as NotesWebView).loadNotes()
            8 -> {
                // Shift the talking indicator past the options and leave buttons
                (target as ToolbarFragment).view!!.let {
                    // The value passed is the sum of the two widths: for example, 120 and 48 give
                    // 168.
                    it.findViewById<View>(R.id.toolbarTalkingIndicator).setMarginsOptional(it.findViewById<LinearLayout>(R.id.optionsLayout).width + it.findViewById<ImageView>(R.id.leaveMeeting).width)
                }
            }
            9 -> (target as VideoViewImpl).clearImage()
            // The target string is logged as a screen name.
            10 -> Analytics.logScreenView(target as String)
            // This drops one reference to the frame buffer, so the buffer must not be used
            // afterwards through this holder.
            12 -> (target as VideoFrame.I420Buffer).release()
            // Each run lowers the latch count by one. Threads waiting in await continue once it
            // reaches zero.
            13 -> (target as CountDownLatch).countDown()
        }
    }
}
