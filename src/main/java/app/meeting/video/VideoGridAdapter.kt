/*
 * Binds a list of VideoData to reusable video tiles for a BaseAdapter-based container. Each tile's
 * views are cached in a private holder kept as the view's tag. The holder's renderer is
 * initialized with the shared EGL context once, when the tile is inflated, and reused afterwards.
 * The fullscreen flag and bottom inset redraw all tiles only when their value actually changes,
 * and setData replaces the list only when it differs.
 */
package app.meeting.video

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import app.email.domain.loadAvatar
import app.email.domain.setMarginsOptional
import app.email.domain.setVisible
import app.meeting.video2.VideoData
import com.necam.mobilemeetings.R
import net.evvotec.anymeeting.ui.features.meeting.video.view.VideoViewImpl
import org.webrtc.EglBase
import kotlin.properties.Delegates.observable

class VideoGridAdapter(private val eglBaseContext: EglBase.Context) : BaseAdapter() {

    private val items = ArrayList<VideoData>()

    /**
     * Fullscreen hides each tile's name group on the next redraw.
     */
    var isFullscreen: Boolean by observable(false) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            notifyDataSetChanged()
        }
    }

    /**
     * While fullscreen, inset changes cause no redraw because names are hidden; the new inset
     * still applies on the next redraw.
     */
    var bottomInset: Int by observable(0) { _, oldValue, newValue ->
        if (oldValue != newValue && !isFullscreen) {
            notifyDataSetChanged()
        }
    }

    /**
     * Acts only on views made by getView, whose tag holds a holder; any other view is ignored.
     */
    fun setItemVisibility(view: View?, isVisible: Boolean) {
        (view?.tag as? VideoViewHolder)?.nameMargin?.visibility =
            if (isVisible) View.VISIBLE else View.GONE
    }

    fun setData(data: List<VideoData>) {
        // List equality compares elements, so passing the same three items again changes nothing
        // and triggers no redraw.
        if (items != data) {
            items.clear()
            items.addAll(data)
            notifyDataSetChanged()
        }
    }

    fun releaseVideoView(view: View) {
        (view.tag as? VideoViewHolder)?.videoView?.release()
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return items[position].id
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = items[position]
        // Reuses the holder from convertView's tag; otherwise a tile is inflated, its renderer
        // initialized and the holder stored as the tag.
        val holder = convertView?.tag as? VideoViewHolder ?: LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_video_view, parent, false).let { view ->
                VideoViewHolder(view).apply {
                    initVideoView(eglBaseContext)
                    view.tag = this
                }
            }
        holder.itemId = item.id
        holder.bindVideo(item)
        holder.userNameView?.text = item.attendeeName
        holder.placeholderUserNameView?.text = item.attendeeName
        holder.avatarView?.loadAvatar(item.avatarUrl)
        // The spinner shows while not connected or while switching camera; for example, a
        // connected tile that is switching shows the spinner and hides its video.
        holder.progressView.setVisible(!item.isConnected || item.isCameraSwitching)
        holder.videoView?.isInvisible = item.isCameraSwitching
        // The user info group is shown only while the video is not connected.
        holder.userInfoGroup?.setVisible(!item.isConnected)
        holder.nameGroup?.isVisible = !isFullscreen
        // Every redraw applies the current bottom inset as the name margin's bottom margin.
        holder.nameMargin?.setMarginsOptional(bottom = bottomInset)
        return holder.itemView
    }

    private class VideoViewHolder(val itemView: View) : Identifiable {
        val videoView: VideoViewImpl? = itemView.findViewById<View>(R.id.videoView) as? VideoViewImpl
        val progressView: View = itemView.findViewById(R.id.progress)
        val userNameView: TextView? = itemView.findViewById(R.id.userName)
        val nameMargin: View? = itemView.findViewById(R.id.nameMargin)
        val nameGroup: Group? = itemView.findViewById(R.id.nameGroup)
        val placeholderUserNameView: TextView? = itemView.findViewById(R.id.placeholderUserName)
        val avatarView: ImageView? = itemView.findViewById(R.id.attendeeAvatar)
        val userInfoGroup: Group? = itemView.findViewById(R.id.userInfoGroup)
        /**
         * Stays -1 until getView binds an item.
         */
        var itemId: Long = -1

        override fun getId(): Int {
            // The Long id is narrowed with toInt, so ids outside the Int range wrap.
            return itemId.toInt()
        }

        fun initVideoView(eglBaseContext: EglBase.Context) {
            videoView?.initRenderer(eglBaseContext, null)
        }

        fun bindVideo(data: VideoData) {
            // Only non-outgoing items are bound to the renderer; for outgoing ones the bind is
            // skipped.
            if (!data.isOutgoing) {
                videoView?.bind(data, true)
            }
        }
    }

    interface Identifiable {

        fun getId(): Int
    }
}
