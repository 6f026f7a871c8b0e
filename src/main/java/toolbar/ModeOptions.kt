package toolbar

import app.media.MediaOption
import app.meeting.dialogs.MeetingDialogMapper
import com.necam.mobilemeetings.R

/**
 * The video mode entries of the toolbar's grid options popup; option ids are the icons, which
 * ToolbarFragment.onItemClick matches. The current mode is marked selected: no video outranks
 * active talker, and the grid is selected when neither is on.
 */
fun MeetingDialogMapper.showModeOptions(isVideoDisabled: Boolean, isActiveTalker: Boolean): List<MediaOption> =
    listOf(
        MediaOption(
            R.drawable.ic_mode_active_talker,
            getString(R.string.mode_active_talker),
            isSelected = !isVideoDisabled && isActiveTalker
        ),
        MediaOption(
            R.drawable.ic_mode_video_grid,
            getString(R.string.mode_video_grid),
            isSelected = !isVideoDisabled && !isActiveTalker
        ),
        MediaOption(
            R.drawable.ic_mode_no_video,
            getString(R.string.mode_no_video),
            isSelected = isVideoDisabled
        )
    )
