/*
 * Inflates the emoji cell layout into the parent and forwards taps to the adapter's listener.
 */
package app.emoji

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.dialog.Emoji
import app.email.domain.inflateView
import com.necam.mobilemeetings.R
import ui.emoji.EmojiAdapter

/**
 * One cell of the emoji reactions grid; a tap on its icon hands the emoji to the listener.
 */
class EmojiViewHolder(
    parent: ViewGroup,
    private val listener: EmojiAdapter.OnEmojiClickListener
) : RecyclerView.ViewHolder(parent.inflateView(R.layout.list_item_emoji)) {

    /**
     * Passes the emoji and the tapped view straight on; the holder keeps no state of its own.
     */
    fun onEmojiClick(emoji: Emoji, view: View) {
        listener.onEmojiSelected(emoji, view)
    }
}
