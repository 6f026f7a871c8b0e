/*
 * Builds the meeting pager's page list and creates the fragment for each page. Changing any of the
 * observable properties or videoCount rebuilds the list and submits it to AsyncListDiffer. The
 * list listener then jumps to a newly added incoming screen share page and reports the current
 * page to pageChangeListener. Page ids come from each item's screen, mode and page, so
 * FragmentStateAdapter can match fragments to items across updates.
 */
package net.evvotec.anymeeting.ui.features.meeting.pager

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.meeting.observers.ContentPane
import app.meeting.observers.VideoLayoutMode
import app.meeting.observers.VideoScreen
import app.meeting.screenshareout.ScreenShareOutFragment
import app.meeting.video.MeetingVideoFragment
import screenshare.ScreenShareFragment
import java.lang.ref.WeakReference
import kotlin.properties.Delegates

/**
 * Adapter for the meeting pager. The page list is derived from the video mode, the
 * screen share state and the number of video pages; list updates flow through
 * [AsyncListDiffer].
 */
class MeetingPagerAdapter(
    fragment: Fragment,
    hasScreenShare: Boolean?,
    videoCount: Int?,
    videoMode: VideoLayoutMode?,
) : FragmentStateAdapter(fragment) {

    /**
     * Held weakly so the adapter does not keep the pager alive. It stays empty until attachPager;
     * until then, scroll requests are skipped and the listener is given position 0.
     */
    private var pagerRef = WeakReference<ViewPager2?>(null)

    /**
     * Each of these properties rebuilds only when its value actually changes. Their initial values
     * are assigned without a rebuild, and init builds the first list.
     */
    var videoMode: VideoLayoutMode by Delegates.observable(videoMode ?: VideoLayoutMode.GRID) { _, oldValue, newValue ->
        if (oldValue != newValue) rebuildItems()
    }

    var isSharingScreen: Boolean by Delegates.observable(false) { _, oldValue, newValue ->
        if (oldValue != newValue) rebuildItems()
    }

    var hasScreenShare: Boolean by Delegates.observable(hasScreenShare ?: false) { _, oldValue, newValue ->
        if (oldValue != newValue) rebuildItems()
    }

    var hasVideos: Boolean by Delegates.observable(false) { _, oldValue, newValue ->
        if (oldValue != newValue) rebuildItems()
    }

    /** Number of video pages shown in grid mode. */
    var videoCount: Int = videoCount ?: 0
        set(value) {
            // In GRID mode a count of 0 or less adds no grid pages. The list then falls back to
            // page 0 only if no share page was added either.
            if (field != value) {
                field = value
                rebuildItems()
            }
        }

    fun interface PageChangeListener {
        fun onPageSelected(item: VideoScreen?, itemCount: Int)
    }

    var pageChangeListener: PageChangeListener? = null

    /**
     * Declared before the init block, so rebuildItems there already has a differ to submit to.
     */
    private val differ = AsyncListDiffer(this, ItemDiffCallback())

    /**
     * Both checks use ==, so an item whose fields change is treated as a removed item plus a new
     * one rather than an updated one.
     */
    private class ItemDiffCallback : DiffUtil.ItemCallback<VideoScreen>() {
        override fun areItemsTheSame(
            oldItem: VideoScreen,
            newItem: VideoScreen
        ): Boolean = oldItem == newItem

        override fun areContentsTheSame(
            oldItem: VideoScreen,
            newItem: VideoScreen
        ): Boolean = oldItem == newItem
    }

    /** Stable id derived from the item's identity (never from positional order). */
    private fun itemIdFor(item: VideoScreen): Long = when (item.screen) {
        // Share pages get fixed ids at the top of the Int range. A video page's id is its mode's
        // hashCode plus its page: GRID pages 0 to 2 get h, h+1 and h+2, where h is the GRID hash.
        // An active-talker page has no page number and adds 0.
        ContentPane.SCREEN_SHARE_OUT -> Int.MAX_VALUE
        ContentPane.SCREEN_SHARE_IN -> Int.MAX_VALUE - 1
        else ->
            (item.videoMode.hashCode() + (item.page ?: 0))
    }.toLong()

    /**
     * Linear scan that returns the first matching position, or -1 when absent; SCREEN_SHARE_IN in
     * [SHARE_IN, VIDEOS] gives 0.
     */
    private fun indexOfTypeIn(list: List<VideoScreen>, type: ContentPane): Int {
        var i = 0
        for (item in list) {
            if (item.screen == type) return i
            i++
        }
        return -1
    }

    /**
     * Sharing one's own screen yields only the outgoing share page. Otherwise, hasScreenShare true
     * with GRID and videoCount 2 gives [SHARE_IN, VIDEOS 0, VIDEOS 1]. ACTIVE_TALKER with no
     * videos and no share gives just the fallback VIDEOS page 0.
     */
    private fun rebuildItems() {
        val list = mutableListOf<VideoScreen>()
        if (isSharingScreen) {
            list.add(VideoScreen(ContentPane.SCREEN_SHARE_OUT))
        } else {
            if (hasScreenShare) {
                list.add(VideoScreen(ContentPane.SCREEN_SHARE_IN))
            }
            when (videoMode) {
                VideoLayoutMode.GRID -> {
                    var videoPage = 0
                    while (videoPage < videoCount) {
                        list.add(
                            VideoScreen(
                                screen = ContentPane.VIDEOS,
                                page = videoPage,
                                videoMode = videoMode
                            )
                        )
                        videoPage++
                    }
                }
                VideoLayoutMode.ACTIVE_TALKER -> {
                    if (hasVideos) {
                        list.add(
                            VideoScreen(
                                screen = ContentPane.VIDEOS,
                                videoMode = videoMode
                            )
                        )
                    }
                }
                // Without video no video page is added; the fallback below gives page 0.
                VideoLayoutMode.NO_VIDEO -> Unit
            }
            // Reached in NO_VIDEO mode, in GRID mode with no pages, or in ACTIVE_TALKER mode
            // without videos, whenever no share page was added.
            if (list.isEmpty()) {
                // Always keep at least one video page.
                list.add(
                    VideoScreen(
                        screen = ContentPane.VIDEOS,
                        page = 0,
                        videoMode = videoMode
                    )
                )
            }
        }
        // The diff may be applied after this call returns, so currentList and itemCount change
        // only when the list listener fires. The first list, submitted to an empty differ, is
        // applied at once.
        differ.submitList(list)
    }

    init {
        // The listener is added after this first submit, so it is not told about the initial list.
        rebuildItems()

        // Scrolls to the incoming screen share page when it is added to the list.
        differ.addListListener { previousList, currentList ->
            if (previousList.size != currentList.size) {
                // Only a list that newly gains SCREEN_SHARE_IN triggers a jump: [VIDEOS 0]
                // becoming [SHARE_IN, VIDEOS 0] moves to position 0. A list that already had the
                // share page, or a change that keeps the size, leaves the position alone.
                val shareType = ContentPane.SCREEN_SHARE_IN
                val newIdx = indexOfTypeIn(currentList, shareType)
                val oldIdx = indexOfTypeIn(previousList, shareType)
                if (newIdx >= 0 && oldIdx < 0) {
                    // Posting defers the jump until after this listener returns. The false
                    // argument moves without animation.
                    pagerRef.get()?.post { pagerRef.get()?.setCurrentItem(newIdx, false) }
                }
            }

            // Called after every applied list, with the item at the pager's current position (0
            // when no pager is attached) and the new count.
            pageChangeListener?.let { listener ->
                val pager = pagerRef.get()
                listener.onPageSelected(getItem(pager?.currentItem ?: 0), itemCount)
            }
        }
    }

    /**
     * The scroll and page reporting above only reach a pager after this call; it also installs
     * this adapter on the pager.
     */
    fun attachPager(viewPager: ViewPager2) {
        pagerRef = WeakReference(viewPager)
        viewPager.adapter = this
    }

    fun getItem(position: Int): VideoScreen? =
        differ.currentList.getOrNull(position)

    /** Position of a screen [type] in the current list, or -1 if not present. */
    fun indexOfType(type: ContentPane): Int = indexOfTypeIn(differ.currentList, type)

    override fun getItemCount(): Int = differ.currentList.size

    /** The page for a screen: the own or a received screen share, else a page of the video grid. */
    override fun createFragment(position: Int): Fragment {
        // A missing item, such as a position out of range, still yields a video page with page 0
        // and GRID mode.
        val item = getItem(position)
        return when (item?.screen) {
            ContentPane.SCREEN_SHARE_OUT -> ScreenShareOutFragment()
            ContentPane.SCREEN_SHARE_IN -> ScreenShareFragment()
            else -> MeetingVideoFragment().apply {
                // The mode is passed as its ordinal, so the reading side must map it back with the
                // same enum order.
                arguments = bundleOf(
                    "page" to (item?.page ?: 0),
                    "videoMode" to (item?.videoMode ?: VideoLayoutMode.GRID).ordinal
                )
            }
        }
    }

    /**
     * FragmentStateAdapter uses these ids to keep a page's fragment across list changes. getItemId
     * and containsItem stay consistent because both compute ids through itemIdFor.
     */
    override fun getItemId(position: Int): Long {
        val item = getItem(position) ?: return RecyclerView.NO_ID
        return itemIdFor(item)
    }

    /**
     * Checks only the current list, so the id of a removed item returns false and its fragment can
     * be dropped.
     */
    override fun containsItem(itemId: Long): Boolean =
        differ.currentList.any { itemIdFor(it) == itemId }
}
