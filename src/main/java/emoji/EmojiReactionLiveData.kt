/*
 * Merges remote emoji reactions and locally posted ones into a single stream of one-shot EmojiItem
 * events. Remote reactions arrive only while this LiveData has active observers, are consumed on
 * receipt, and are skipped when their attendee id equals the current user's id. Local ones from
 * postReaction carry the current user's shortened name.
 */
package emoji

import android.graphics.RectF
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import app.attendee.AttendeeItem
import app.dialog.Emoji
import app.meeting.model2.EmojiReaction
import app.util.event.Event
import app.util.event.activeOnly
import app.util.event.setEvent

class EmojiReactionLiveData(emojiReaction: LiveData<Event<EmojiReaction>>, currentUser: LiveData<AttendeeItem?>) :
	MediatorLiveData<Event<EmojiItem>>() {

	/**
	 * Holds the current user's id, despite the name; it is compared to each reaction's attendee
	 * id.
	 */
	private var userName: String? = null
	private var shortName: String? = null
	init {
		this.addSource(currentUser) { user -> onCurrentUserChanged(user) }
		this.addSource(emojiReaction.activeOnly()) { event ->
			event?.getContentIfNotHandled()?.let { reaction ->
				// Reactions of the current user are not published again
				if (userName != reaction.attendeeId) {
					publishReaction(
						reaction.attendeeName,
						reaction.reactionType
					)
				}
			}
		}
	}

	internal fun onCurrentUserChanged(user: AttendeeItem?) {
		userName = user?.id
		shortName = shortenName(user?.name)
	}

	private fun publishReaction(attendeeName: String?, reactionType: Emoji) {
		setEvent(EmojiItem(reactionType, shortenName(attendeeName)))
	}
	fun postReaction(reaction: Emoji, initialPosition: RectF?) {
		setEvent(EmojiItem(reaction, shortName, initialPosition))
	}
	/**
	 * Example: "Anna Maria Smith" gives "Anna M."; "Anna" gives "Anna"; null or a leading space
	 * gives null.
	 */
	private fun shortenName(name: String?): String? {
		val userNames = name?.split("\\s".toRegex())
		val firstName = userNames?.getOrNull(0)
		val lastName = userNames?.getOrNull(1)?.take(1)
		return when {
			!firstName.isNullOrEmpty() && !lastName.isNullOrEmpty() -> "$firstName $lastName."
			!firstName.isNullOrEmpty() -> "$firstName"
			else -> null
		}
	}

}
