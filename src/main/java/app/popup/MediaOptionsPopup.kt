/*
 * Popup listing media options through MenuAdapter. It is the adapter's item listener, relaying
 * each click to the caller's listener and then dismissing. Variant 1 uses the arrow-down frame;
 * any other value uses the plain one.
 */
package app.popup

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import app.media.MediaOption
import com.necam.mobilemeetings.R
import menu.MenuAdapter

class MediaOptionsPopup(
    context: Context,
    items: List<MediaOption>,
    private val listener: MenuAdapter.OnItemClickListener,
    val variant: Int
) : BasePopup(
    context,
    R.layout.dialog_media_options_content,
     if (variant != 1) R.layout.popup_meeting else R.layout.popup_meeting_arrow_down
) , MenuAdapter.OnItemClickListener {

    init {

        contentView.findViewById<RecyclerView>(
            R.id.optionsListView
        ).adapter =
            MenuAdapter(this, items)

    }

    override fun onItemClick(item: MediaOption) {
        // Each variant forwards the item before dismissing.
        when(variant){
            0 -> {
                listener.onItemClick(item)
                this.dismiss()
            }
            else -> {
                listener.onItemClick(item)
                this.dismiss()
            }
        }
    }

}
