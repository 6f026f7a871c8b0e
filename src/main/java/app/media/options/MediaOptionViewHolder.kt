/*
 * Row holder inflated from the media option layout. A click on a media option is forwarded to the
 * menu listener with only the item, and the clicked view is ignored.
 */
package app.media.options

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.email.domain.inflateView
import app.media.MediaOption
import com.necam.mobilemeetings.R
import menu.MenuAdapter

class MediaOptionViewHolder(
    parent: ViewGroup,
    private val listener: MenuAdapter.OnItemClickListener
) : RecyclerView.ViewHolder(
    parent.inflateView(
        R.layout.list_item_media_option
    )
) {

    @Suppress("UNUSED_PARAMETER")
    fun handleClick(item: MediaOption, view: View) {
        listener.onItemClick(item)
    }
}
