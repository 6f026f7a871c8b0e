/*
 * A single click listener that stands in for nine different click handlers. Each public
 * constructor stores a fixed action code together with the two objects that handler needs. onClick
 * switches on that code, casts target and argument back to the types that constructor took, and
 * calls the matching handler. The primary constructor is private, so every instance pairs a code
 * with the types its branch expects. Codes 0 and 8 dial a number and log an analytics event, code
 * 1 joins a meeting from the lobby, and codes 2 to 7 forward the click to a palette, view holder
 * or attendee handler.
 */
package app.home

import analytics.Analytics
import android.view.View
import app.attendee.AttendeeItem
import app.chat.ChatMessage
import app.dialog.Emoji
import app.dialog.MeetingJoinData
import app.email.domain.dialNumber
import app.emoji.EmojiViewHolder
import app.media.MediaOption
import app.media.options.MediaOptionViewHolder
import chat.AttendantChatMessageViewHolder
import chat.UserChatMessageViewHolder
import chat.recipients.AttendeeViewHolder
import net.evvotec.anymeeting.ui.features.lobby.LobbyFragment
import net.evvotec.anymeeting.ui.features.meeting.annotationtool.view.PalletColorView
import net.evvotec.anymeeting.ui.features.meeting.annotationtool.view.PalletLayout
import net.evvotec.anymeeting.ui.features.settings.SettingsFragment

// The constructor used decides what a click does
class DispatchingClickListener private constructor(
    val action: Int,
    val target: Any,
    val argument: Any,
) : View.OnClickListener {

    /**
     * Code 0 dials a conference number from the home screen. Code 8, the settings constructor,
     * does the same with a different analytics event.
     */
    constructor(fragment: HomeContentFragment, number: String) : this(
        action = 0, target = fragment, argument = number,
    )

    /**
     * Code 1 stores the join data as the target and the lobby fragment as the argument, the
     * reverse of the fragment-first order that code 0 uses.
     */
    constructor(dto: MeetingJoinData, fragment: LobbyFragment) : this(
        action = 1, target = dto, argument = fragment,
    )

    constructor(layout: PalletLayout, colorView: PalletColorView) : this(
        action = 2, target = layout, argument = colorView,
    )

    constructor(holder: EmojiViewHolder, emoji: Emoji) : this(
        action = 3, target = holder, argument = emoji,
    )

    constructor(holder: MediaOptionViewHolder, option: MediaOption) : this(
        action = 4, target = holder, argument = option,
    )

    constructor(holder: AttendantChatMessageViewHolder, message: ChatMessage) : this(
        action = 5, target = holder, argument = message,
    )

    constructor(holder: UserChatMessageViewHolder, message: ChatMessage) : this(
        action = 6, target = holder, argument = message,
    )

    constructor(item: AttendeeItem, viewHolder: AttendeeViewHolder) : this(
        action = 7, target = item, argument = viewHolder,
    )

    constructor(fragment: SettingsFragment, number: String) : this(
        action = 8, target = fragment, argument = number,
    )

    /**
     * The clicked view is passed on only by codes 3 to 7. Codes 0, 1 and 8 ignore it.
     */
    override fun onClick(view: View) {
        when (action) {
            0 -> {
                val fragment = target as HomeContentFragment
                val number = argument as String
                // If the fragment has no context, for example because it is detached, no call is
                // dialled, but the event below is still logged.
                fragment.context?.dialNumber(number)
                Analytics.logEvent("Press Call conference phone number")
            }

            1 -> {
                val dto = target as MeetingJoinData
                val fragment = argument as LobbyFragment
                // The event is logged before the join request, so it is recorded even if joining
                // fails.
                Analytics.logEvent("Mobile App - Lobby - Press Join Meeting on Meeting Started")
                fragment.lobbyViewModel.joinMeeting(dto)
            }

            // Actions 2 to 7 hand off to the stored pair's handlers, passing the clicked view along.
            2 -> (target as PalletLayout).selectColor((argument as PalletColorView).id)

            // The emoji handler gets the stored emoji together with the clicked view.
            3 -> (target as EmojiViewHolder).onEmojiClick(argument as Emoji, view)

            4 -> (target as MediaOptionViewHolder).handleClick(argument as MediaOption, view)

            5 -> AttendantChatMessageViewHolder.onMessageClick(
                target as AttendantChatMessageViewHolder, argument as ChatMessage, view,
            )

            6 -> UserChatMessageViewHolder.onMessageClick(
                target as UserChatMessageViewHolder, argument as ChatMessage, view,
            )

            // Here the item comes first and the holder second, matching the constructor's
            // parameter order.
            7 -> AttendeeViewHolder.onItemClicked(
                target as AttendeeItem, argument as AttendeeViewHolder, view,
            )

            else -> {
                // Only code 8 can reach this branch, because the constructors produce no codes
                // other than 0 to 8.
                val fragment = target as SettingsFragment
                val number = argument as String
                fragment.context?.dialNumber(number)
                Analytics.logEvent("Mobile App - Settings - Tap Join by Phone")
            }
        }
    }

}
