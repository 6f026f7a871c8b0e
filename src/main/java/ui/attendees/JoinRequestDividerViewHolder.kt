/*
 * Binds the divider above the join requests and drives its options popup. onOptionsClick builds a
 * fresh PopupMenu anchored at the options button, bind and dismissMenu close the current one, and
 * the dismiss callback clears the stored reference, so a holder keeps at most one open menu. The
 * id of each chosen menu item is passed to the listener's join-action callback.
 */
package ui.attendees

import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.email.domain.inflateView
import app.email.domain.setVisible
import app.meeting.attendees.Divider
import com.necam.mobilemeetings.R
import listeners.ClickListener
import attendeelist.ui.AttendeeAdapter

internal class JoinRequestDividerViewHolder(
    parent: ViewGroup,
    private val listener: AttendeeAdapter.AttendeeListListener
) : RecyclerView.ViewHolder(parent.inflateView(R.layout.list_divider_attendee)),
    PopupMenu.OnMenuItemClickListener {

    /**
     * Non-null only while a popup from this holder is showing; onMenuDismissed resets it.
     */
    private var optionsMenu: PopupMenu? = null

    @Suppress("UNUSED_PARAMETER")
    fun onMenuDismissed(menu: PopupMenu) {
        optionsMenu = null
    }

    fun onOptionsClick(view: View) {
        // Any menu that is already open is dismissed first, so repeated taps do not stack popups.
        optionsMenu?.dismiss()
        optionsMenu = PopupMenu(view.context, view, Gravity.BOTTOM or Gravity.END).also {
            it.menuInflater.inflate(R.menu.join_request_options, it.menu)
            it.setOnDismissListener(::onMenuDismissed)
            it.setOnMenuItemClickListener(this)
            it.show()
        }
    }

    fun bind(divider: Divider?) {
        if (divider == null) return
        // Hiding the button also closes a menu left open from an earlier binding.
        if (!divider.hasOptionsButton) {
            optionsMenu?.dismiss()
        }
        // A title of 0 stands for no title resource, so the text view is hidden and its text is
        // not set.
        itemView.findViewById<TextView>(R.id.title).setVisible(divider.title != 0)
        if (divider.title != 0) {
            itemView.findViewById<TextView>(R.id.title).setText(divider.title)
        }

        itemView.findViewById<ImageView>(R.id.join_request_options).setVisible(divider.hasOptionsButton)
        itemView.findViewById<ImageView>(R.id.join_request_options).setOnClickListener(ClickListener(this))
    }

    fun dismissMenu() {
        optionsMenu?.dismiss()
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        item?.let { listener.onJoinActionClick(it.itemId) }
        // Returns true so every click counts as handled, even when the item is null.
        return true
    }
}
