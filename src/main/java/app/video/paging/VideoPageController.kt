/*
 * Splits the video IDs of attendees into pages of at most pageSize IDs and tells a Listener about
 * the page list, the current page and the IDs on that page. Each state field is a property
 * delegate: changing videoIds or pageSize calls regroupVideos, which rebuilds gridPages, sets the
 * page count in currentPage and recomputes enabledVideoIds. Listener callbacks fire only while
 * isEnabled is true and only when a value changes, and turning isEnabled on replays all three
 * current values. Callers drive the state through setAttendees, setPageIndex, pageSize and reset.
 */
package app.video.paging

import app.meeting.model.Attendant
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class VideoPageController(private val listener: Listener) {

    /**
     * While false, changes are still computed but not reported; setting it to true sends the
     * listener the enabled IDs, then the current page, then the grid pages.
     */
    var isEnabled by EnabledObserver(false, this)

    private var enabledVideoIds by EnabledVideoIdsObserver(emptyList(), this)
    /**
     * Holds the page index first and the page count second; the index is not checked against the
     * count.
     */
    private var currentPage by CurrentPageObserver(Pair(0, 0), this)
    private var gridPages by GridPagesObserver(emptyList(), this)
    private var videoIds by VideoIdsObserver(emptyList(), this)
    /**
     * Must be positive, since regroupVideos passes it to chunked, which rejects sizes below one;
     * setting a different value regroups at once.
     */
    var pageSize by PageSizeObserver(4, this)

    /**
     * Chunks a list of elements into multiple sub-lists of elements at
     * [chunkSize] or smaller size. Start at [startIndex] with [startToEnd] to choose elements from
     * [startIndex] to [endIndex] or [endIndex] to [startIndex].
     */
    private fun <T> chunkList(
        list: List<T>,
        startIndex: Int,
        endIndex: Int,
        chunkSize: Int,
        startToEnd: Boolean
    ): List<List<T>> {
        // endIndex must not exceed list.size, which subList enforces by throwing.
        if (startIndex < 0 || startIndex > endIndex) return emptyList()
        val cropped = list.subList(startIndex, endIndex)
        if (cropped.isEmpty()) return emptyList()
        val iterator =
            if (startToEnd) cropped.iterator()
            else cropped.asReversed().iterator()
        var chunk: ArrayList<T>? = null
        val chunks = ArrayList<List<T>>()
        // Walking backwards and inserting each chunk and element at the front keeps the original
        // order while leaving any short chunk first: [1,2,3,4,5] with chunkSize 2 gives
        // [[1],[2,3],[4,5]], against [[1,2],[3,4],[5]] forwards.
        do {
            if (chunk == null || chunk.size >= chunkSize) {
                chunk = ArrayList()
                if (startToEnd)
                    chunks.add(chunk)
                else
                    chunks.add(0, chunk)
            }
            if (startToEnd)
                chunk.add(iterator.next())
            else
                chunk.add(0, iterator.next())
        } while (iterator.hasNext())
        return chunks
    }

    private fun updateEnabledVideoIds() {
        enabledVideoIds = gridPages.getOrNull(currentPage.first) ?: emptyList()
    }

    private fun regroupVideos() {
        // Local copies read each delegated property once.
        val videoIds = videoIds
        val pageSize = pageSize
        // Anchors on the IDs shown now; if enabledVideoIds is empty, the current page of gridPages
        // is used.
        val striping = enabledVideoIds.ifEmpty { gridPages.getOrNull(currentPage.first) ?: emptyList() }
        gridPages =
            if (striping.isNotEmpty() && videoIds.size > pageSize) {
                if (videoIds.isNotEmpty()) {
                    // Pages are built around the first video of the current page that is still present
                    var startIndex = 0
                    // Picks the first ID in page order that is still in videoIds; if none remains,
                    // startIndex stays 0 and every page is built forward.
                    for (failure in striping) {
                        if (videoIds.indexOf(failure) >= 0) {
                            startIndex = videoIds.indexOf(failure)
                            break
                        }
                    }

                    // Pages left of the anchor are chunked backwards so the anchor starts a page:
                    // with IDs [10,20,30,40,50,60,70], anchor 50 and pageSize 3, the left side
                    // gives [[10],[20,30,40]] and the right side [[50,60,70]].
                    val leftPages = chunkList(videoIds, 0, startIndex, pageSize, false)
                    val rightPages = chunkList(videoIds, startIndex, videoIds.size, pageSize, true)
                    val pages = ArrayList<List<Long>>()
                    pages.addAll(leftPages)
                    pages.addAll(rightPages)

                    // The first page may be smaller than [pageSize]; it is filled up
                    // with elements of the second page until it reaches [pageSize].
                    if (pages.size > 1 && pages[0].size != pageSize) {
                        val secondPage = pages[1]
                        // Removing and reinserting at index 0 replaces the first page with a
                        // mutable copy.
                        val firstPage = pages.removeFirst().toMutableList()
                        val iterator = secondPage.iterator()
                        while (pageSize - firstPage.size > 0 && iterator.hasNext()) {
                            firstPage.add(iterator.next())
                        }
                        pages.add(0, firstPage)
                    }
                    pages
                } else {
                    emptyList()
                }
            } else {
                // With no anchor, or with no more than one page of videos, plain forward chunks
                // are used.
                videoIds.chunked(pageSize)
            }
        // Only the page count changes here; if the kept index now lies past the last page,
        // getOrNull in updateEnabledVideoIds yields an empty list.
        currentPage = currentPage.copy(second = gridPages.size)
        updateEnabledVideoIds()
    }

    /**
     * Clearing a non-empty videoIds regroups, which empties gridPages and enabledVideoIds;
     * currentPage is then set to page 0 of 0.
     */
    fun reset() {
        gridPages = emptyList()
        videoIds = emptyList()
        currentPage = Pair(0, 0)
    }

    /**
     * Keeps attendees with video on who are not the current user, drops IDs that do not parse as
     * Long, and orders the rest with IndexComparator against the previous videoIds so known videos
     * keep their places. Assigning regroups only if the result differs.
     */
    fun setAttendees(attendees: Set<Attendant>) {
        videoIds = attendees
            .filter { !it.isVideoMuted && !it.isCurrentUser }
            .mapNotNull { it.attendantId.toLongOrNull() }
            .sortedWith(IndexComparator(videoIds))
    }

    /**
     * Setting the same index does nothing. Any other index takes the enabled IDs from the existing
     * pages; going back to page 0 also regroups, so the pages are rebuilt around that page's
     * videos.
     */
    fun setPageIndex(pageIndex: Int) {
        if (pageIndex == currentPage.first) return
        currentPage = Pair(pageIndex, currentPage.second)
        updateEnabledVideoIds()
        if (pageIndex == 0)
            regroupVideos()
    }

    /**
     * Orders video IDs that are contained in [originalList] first, keeping their order there.
     * The remaining IDs follow in ascending order.
     */
    private class IndexComparator(private val originalList: List<Long>) : Comparator<Long> {
        /**
         * For example, with originalList [30,10], sorting [5,10,30,7] gives [30,10,5,7]. Each
         * comparison runs two linear indexOf lookups.
         */
        override fun compare(first: Long, second: Long): Int {
            val indexFirst = originalList.indexOf(first)
            val indexSecond = originalList.indexOf(second)
            if (indexFirst >= 0 && indexSecond >= 0)
                return indexFirst.compareTo(indexSecond)
            else if (indexFirst < 0 && indexSecond < 0)
                return first.compareTo(second)
            else if (indexFirst >= 0)
                return -1
            else
                return 1
        }
    }

    private class EnabledObserver(
        initialValue: Boolean,
        private val videoPage: VideoPageController
    ) : ObservableProperty<Boolean>(initialValue) {
        override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
            // Only a switch from false to true reports; disabling sends nothing.
            if (oldValue == newValue || !newValue) return
            videoPage.listener.onEnabledVideoIdsChanged(videoPage.enabledVideoIds)
            videoPage.listener.onCurrentPageChanged(videoPage.currentPage)
            videoPage.listener.onGridPagesChanged(videoPage.gridPages)
        }
    }

    private class EnabledVideoIdsObserver(
        initialValue: List<Long>,
        private val videoPage: VideoPageController
    ) : ObservableProperty<List<Long>>(initialValue) {
        override fun afterChange(
            property: KProperty<*>,
            oldValue: List<Long>,
            newValue: List<Long>
        ) {
            // Lists compare by content, so assigning equal IDs sends nothing; changes made while
            // disabled are caught up by EnabledObserver.
            if (oldValue == newValue || !videoPage.isEnabled) return
            videoPage.listener.onEnabledVideoIdsChanged(newValue)
        }
    }

    private class CurrentPageObserver(
        initialValue: Pair<Int, Int>,
        private val videoPage: VideoPageController
    ) : ObservableProperty<Pair<Int, Int>>(initialValue) {
        override fun afterChange(
            property: KProperty<*>,
            oldValue: Pair<Int, Int>,
            newValue: Pair<Int, Int>
        ) {
            if (oldValue == newValue || !videoPage.isEnabled) return
            videoPage.listener.onCurrentPageChanged(newValue)
        }
    }

    private class GridPagesObserver(
        initialValue: List<List<Long>>,
        private val videoPage: VideoPageController
    ) : ObservableProperty<List<List<Long>>>(initialValue) {
        override fun afterChange(
            property: KProperty<*>,
            oldValue: List<List<Long>>,
            newValue: List<List<Long>>
        ) {
            if (oldValue == newValue || !videoPage.isEnabled) return
            videoPage.listener.onGridPagesChanged(newValue)
        }
    }

    private class VideoIdsObserver(
        initialValue: List<Long>,
        private val videoPage: VideoPageController
    ) : ObservableProperty<List<Long>>(initialValue) {
        override fun afterChange(property: KProperty<*>, oldValue: List<Long>, newValue: List<Long>) {
            // Runs regardless of isEnabled, so pages stay current while reporting is off.
            if (oldValue == newValue) return
            videoPage.regroupVideos()
        }
    }

    private class PageSizeObserver(
        initialValue: Int,
        private val videoPage: VideoPageController
    ) : ObservableProperty<Int>(initialValue) {
        override fun afterChange(property: KProperty<*>, oldValue: Int, newValue: Int) {
            if (oldValue == newValue) return
            videoPage.regroupVideos()
        }
    }

    interface Listener {
        fun onGridPagesChanged(gridPages: List<List<Long>>)
        /**
         * The pair holds the page index and the page count.
         */
        fun onCurrentPageChanged(currentPage: Pair<Int, Int>)
        fun onEnabledVideoIdsChanged(videoIds: List<Long>)
    }
}
