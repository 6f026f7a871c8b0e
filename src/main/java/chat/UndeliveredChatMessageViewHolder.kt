/*
 * Holds a row for an undelivered user message, inflated from its layout with no per-message
 * binding.
 */
package chat

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.email.domain.inflateView
import com.necam.mobilemeetings.R

class UndeliveredChatMessageViewHolder(
    parent: ViewGroup
) : RecyclerView.ViewHolder(
    parent.inflateView(R.layout.list_item_user_undelivered_chat_message)
)
