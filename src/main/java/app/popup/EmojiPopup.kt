/*
 * Popup showing an emoji grid, built on BasePopup with the arrow layout. It serves as the
 * adapter's click listener, forwarding each selection to the caller's listener and then closing
 * itself.
 */
package app.popup

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dialog.Emoji
import com.necam.mobilemeetings.R
import ui.emoji.EmojiAdapter

class EmojiPopup(
    context: Context, private val listener: EmojiAdapter.OnEmojiClickListener,
) : BasePopup(context, R.layout.dialog_emoji_content, R.layout.popup_meeting_arrow_down),
    EmojiAdapter.OnEmojiClickListener {

    init {

        val optionsListView =
            contentView
                .findViewById<RecyclerView>(R.id.optionsListView)

        // Span count falls back to 1 when the list's layout manager is missing or not a grid.
        optionsListView.adapter = EmojiAdapter(
            this,
            (optionsListView.layoutManager as?
                    GridLayoutManager)?.spanCount ?: 1
        )

    }

    override fun onEmojiSelected(
        emoji: Emoji,
        viewEmoji: View
    ) {
        listener.onEmojiSelected(emoji, viewEmoji)
        dismiss()
    }

}
