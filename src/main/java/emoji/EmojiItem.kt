/*
 * One emoji reaction to display, with optional sender name and start rectangle.
 */
package emoji

import android.graphics.RectF
import app.dialog.Emoji

data class EmojiItem(
	val type: Emoji,
	val name: String? = null,
	val initialPosition: RectF? = null,
)
