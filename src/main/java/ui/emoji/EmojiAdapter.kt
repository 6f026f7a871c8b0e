/*
 * Shows a fixed list of eight reactions in a RecyclerView grid. reactionAt remaps each position so
 * that the list fills the grid column by column. Binding sets each icon and routes its click
 * through a DispatchingClickListener built from the holder and the emoji, while the
 * OnEmojiClickListener is passed to every holder at creation. Item ids come from the emoji's
 * hashCode.
 */
package ui.emoji

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.dialog.Emoji
import app.home.DispatchingClickListener
import com.necam.mobilemeetings.R
import kotlin.math.ceil
import app.emoji.EmojiViewHolder

class EmojiAdapter(private val listener: OnEmojiClickListener, private val spanCount: Int) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var reactions: List<Emoji> = listOf(
        Emoji.FINE,
        Emoji.LOVE,
        Emoji.SAD,
        Emoji.LAUGHTER,
        Emoji.WOW,
        Emoji.THUMBSUP,
        Emoji.THUMBSDOWN,
        Emoji.APPLAUSE
    )

    init {
        setHasStableIds(true)
    }

    // Maps an adapter position so that the reactions fill the grid column by column
    private fun reactionAt(index: Int): Emoji? {
        // spanCount must be positive, because zero makes index / spanCount throw. With 8 reactions
        // and spanCount 3, spanSize is 3, and positions 0 to 7 map to 0,3,6,1,4,7,2,5. With
        // spanCount 5, position 4 maps to 8, which gives null, and reaction 7 is never shown.
        val spanSize = ceil(reactions.size.toDouble() / spanCount).toInt()
        val modifiedIndex = index / spanCount + index % spanCount * spanSize
        return reactions.getOrNull(modifiedIndex)
    }

    override fun getItemCount(): Int {
        return reactions.size
    }

    override fun getItemId(position: Int): Long {
        // A position with no reaction gets id 0.
        return reactionAt(position)?.hashCode()?.toLong() ?: 0L
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val emoji = reactionAt(position)
        // When there is no reaction or the holder is another type, the view keeps whatever it
        // showed before recycling.
        if (holder is EmojiViewHolder && emoji != null) {
            holder.itemView.findViewById<ImageView>(R.id.emojiIcon).setImageResource(emoji.iconResId())
            holder.itemView.findViewById<ImageView>(R.id.emojiIcon).setOnClickListener(DispatchingClickListener(holder, emoji))
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // viewType is ignored, so every item uses the same holder.
        return EmojiViewHolder(parent, listener)
    }

    interface OnEmojiClickListener {
        fun onEmojiSelected(emoji: Emoji, view: View)
    }
}
