package chat

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.email.domain.inflateViewWithDefaults
import com.necam.mobilemeetings.R

/**
 * Layout only; nothing is bound per item.
 */
class ServiceChatMessageViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
    parent.inflateViewWithDefaults(R.layout.list_item_service_chat_message)
)
