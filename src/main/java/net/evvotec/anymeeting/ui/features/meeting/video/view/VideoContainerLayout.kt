/*
 * A FrameLayout that holds one full-size VideoGridLayout and rebuilds it from a VideoGridAdapter.
 * setAdapter moves the data observer to the new adapter, clears the grid and refreshes it, and
 * later adapter changes trigger the same refresh through the observer. Each refresh first takes a
 * LayoutTransitionHelper snapshot, which onLayout animates only when there are at most two items.
 * The layout listener receives the grid's cell size after refreshes and after each measure with a
 * real size.
 */
package net.evvotec.anymeeting.ui.features.meeting.video.view

import android.content.Context
import android.database.DataSetObserver
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import app.meeting.video.VideoGridAdapter
import app.meeting.video.VideoStateListener
import app.meeting.video2.LayoutTransitionHelper

/**
 * Parent view for [VideoGridLayout] that refreshes the grid whenever the
 * [adapter][android.widget.Adapter] data changes.
 */
class VideoContainerLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /**
     * The grid is built from the same XML attributes as this container.
     */
    private val gridLayout = VideoGridLayout(context, attrs)
    private val gridUpdater = LayoutTransitionHelper(this)
    private var adapter: VideoGridAdapter? = null
    private var changeListener: AnnotationListener? = null
    private var layoutListener: LayoutListener? = null
    private var videoStateListener: VideoStateListener? = null
    /**
     * Rebuilds the grid whenever the adapter reports changed data.
     */
    private val dataObserver = object : DataSetObserver() {
        override fun onChanged() = refreshContent()
    }

    init {
        addView(gridLayout, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    private fun refreshContent() {
        // The snapshot is taken before the grid changes, so the helper can animate from the old
        // positions.
        gridUpdater.snapshot()
        adapter?.let { adapter ->
            gridLayout.setAdapter(adapter)
        } ?: run {
            clearGrid()
        }
        // cellSize comes from the grid's latest relayout, which setAdapter has just run.
        layoutListener?.onGridSizeChanged(gridLayout.cellSize)
    }

    fun clearLayoutListener() {
        layoutListener = null
    }

    fun getAdapter() = adapter

    /**
     * Passes the current adapter so the grid releases its views to that adapter before dropping
     * them.
     */
    fun clearGrid() = gridLayout.recycleViews(adapter)

    fun setAdapter(adapter: VideoGridAdapter?) {
        // The old adapter is detached and its views released before the new adapter is stored, so
        // no view is released to the wrong adapter.
        this.adapter?.unregisterDataSetObserver(dataObserver)
        clearGrid()
        this.adapter = adapter
        adapter?.registerDataSetObserver(dataObserver)
        refreshContent()
    }

    fun setChangeListener(changeListener: AnnotationListener?) {
        this.changeListener = changeListener
    }

    fun setVideoStateListener(videoStateListener: VideoStateListener?) {
        this.videoStateListener = videoStateListener
    }

    fun setLayoutListener(layoutListener: LayoutListener) {
        this.layoutListener = layoutListener
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // A null adapter counts as zero items, so the layout is animated in that case too.
        if ((adapter?.count ?: 0) <= 2) {
            gridUpdater.animateLayout()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Skips reporting until the container has a real size.
        if (measuredWidth > 0 && measuredHeight > 0) {
            layoutListener?.onGridSizeChanged(gridLayout.cellSize)
        }
    }
}
