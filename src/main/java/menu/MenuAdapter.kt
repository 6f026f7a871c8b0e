/*
 * Feeds a fixed list of media options to a RecyclerView, binding each row's icon, text, selection
 * check and divider. Each row's click is routed through its view holder to the given listener. Row
 * ids are stable and come from each option's hashCode.
 */
package menu

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.home.DispatchingClickListener
import app.media.MediaOption
import app.media.options.MediaOptionViewHolder
import com.necam.mobilemeetings.R

class MenuAdapter(private val listener: OnItemClickListener, private val items: List<MediaOption>):
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        init{
            setHasStableIds(true)
        }

        override fun getItemCount() = items.size

        override fun getItemId(position: Int): Long {
            // A position outside the list gives id 0; otherwise the id is the option's hashCode,
            // so options with equal hashes share an id.
            return items.getOrNull(position)?.hashCode()?.toLong() ?: 0
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items.getOrNull(position)
            (holder as? MediaOptionViewHolder)?.apply {
                val showDivider = item?.showDivider ?: false
                // A missing item, or a holder of another type, is left unbound and keeps whatever
                // the recycled row showed before.
                if(item != null) {
                    itemView.findViewById<ImageView>(R.id.icon).setImageResource(item.icon)
                    itemView.findViewById<TextView>(R.id.text).text = item.text
                    itemView.findViewById<ImageView>(R.id.checkBox).visibility = if(item.isSelected) View.VISIBLE else View.GONE
                    itemView.findViewById<View>(R.id.divider).visibility = if(showDivider) View.VISIBLE else View.GONE
                    itemView.setOnClickListener(DispatchingClickListener(this, item))
                }
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            return MediaOptionViewHolder(parent, listener)
        }

        /**
         * Implemented by the adapter's owner; the same instance is given to every view holder
         * created in onCreateViewHolder.
         */
        interface OnItemClickListener {
            fun onItemClick(item: MediaOption)
        }
}
