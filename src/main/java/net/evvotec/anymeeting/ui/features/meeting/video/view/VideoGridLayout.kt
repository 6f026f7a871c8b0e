/*
 * Lays out the adapter's views row by row in a vertical LinearLayout made of horizontal row
 * layouts. setAdapter reuses, adds or drops views by index and then calls relayout. relayout
 * derives the row and column counts, creates or removes rows, moves each view into its row and
 * column, and recomputes cellSize. onMeasure runs relayout again whenever the measured size
 * changes, because the grid shape depends on orientation and width.
 */
package net.evvotec.anymeeting.ui.features.meeting.video.view

import android.content.Context
import android.util.AttributeSet
import android.util.Size
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import kotlin.math.roundToInt
import app.meeting.video.VideoGridAdapter

/**
 * Arranges the adapter's views in rows of a grid whose row and column
 * counts follow from the number of views and the layout orientation.
 */
class VideoGridLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    /**
     * Index in this list equals adapter position; each entry is passed back to the adapter as the
     * convertView for that position.
     */
    private val views: MutableList<View> = ArrayList()
    private val rows: MutableList<LinearLayout> = mutableListOf()
    /**
     * Zero height with weight 1 makes all rows share the height equally.
     */
    private val rowParams: LayoutParams = LayoutParams(
        LayoutParams.MATCH_PARENT, 0,
        1f
    )
    private var cellParams: LayoutParams = LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
        1f
    )
    private var adapter: VideoGridAdapter? = null
    private var rowCount = 0
    private var columnCount = 0
    /**
     * Width and height of one grid cell, read by the container for its layout listener.
     */
    var cellSize = Size(0, 0)
        private set

    init {
        orientation = VERTICAL
    }

    private fun getViewCount(): Int = views.size

    private fun relayout() {
        // Calculate row and column count.
        val sqrt = Math.pow(getViewCount().toDouble(), 0.5).roundToInt()
        val lineCount = Math.ceil(getViewCount().toDouble() / sqrt).toInt()
        when {
            this.measuredHeight < this.measuredWidth -> {
                rowCount = sqrt
                columnCount = lineCount
            }
            getViewCount() <= 3 -> {
                rowCount = getViewCount()
                columnCount = 1
            }
            else -> {
                rowCount = lineCount
                columnCount = sqrt
            }
        }

        // Set cell layout params.
        cellParams = if (columnCount > 1 && measuredWidth > 0) {
            LayoutParams(measuredWidth / columnCount, LayoutParams.MATCH_PARENT)
        } else { // Single column or not measured yet: fill whole width.
            LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                1f
            )
        }

        // Add or remove rows as needed.
        val rowDiff = rows.size - rowCount
        when {
            rowDiff < 0 -> { // Add rows as needed.
                repeat(-rowDiff) {
                    val linearLayout = LinearLayout(context)
                    linearLayout.orientation = HORIZONTAL
                    linearLayout.gravity = Gravity.CENTER
                    addView(linearLayout, LayoutParams(rowParams))
                    rows.add(linearLayout)
                }
            }
            rowDiff > 0 -> { // Remove rows as needed.
                repeat(rowDiff) {
                    val row = rows.removeAt(rows.size - 1)
                    row.removeAllViews()
                    removeView(row)
                }
            }
        }

        // Add or move views depending on their index.
        for ((index, view) in views.withIndex()) {
            // Placement is row-major: with 2 columns, index 4 goes to row 2, column 0.
            val rowIndex = index / columnCount
            val columnIndex = index % columnCount
            val row = rows[rowIndex]

            if (row.indexOfChild(view) < 0) {
                (view.parent as? LinearLayout)?.removeView(view)                // First remove from current parent.
                row.addView(view, columnIndex, LayoutParams(cellParams))        // Then add to row.
            } else if (view.layoutParams?.width != cellParams.width) {
                view.layoutParams = LayoutParams(cellParams)
            }

            val latestRow = rowIndex == rowCount - 1
            // Tells the adapter whether the view sits in the last row.
            adapter?.setItemVisibility(view, latestRow)
        }

        // Update cell size.
        cellSize = if (columnCount > 0 && rowCount > 0) {
            // Uses the measured size, which is 0 before the first measure.
            Size(measuredWidth / columnCount, measuredHeight / rowCount)
        } else {
            Size(0, 0)
        }
    }

    /**
     * Gives every current view back to the adapter, then setAdapter(null) empties the list and
     * relayout removes all rows.
     */
    fun recycleViews(adapter: VideoGridAdapter?) {
        for (view in views) {
            adapter?.releaseVideoView(view)
        }
        setAdapter(null)
    }

    fun setAdapter(adapter: VideoGridAdapter?) {
        this.adapter = adapter
        if (adapter != null) {
            for (index in 0 until adapter.count) {
                val convertView = views.getOrNull(index)
                // The existing view at the same index is offered for reuse, and only new views are
                // appended.
                val view = adapter.getView(index, convertView, this)
                if (convertView == null) {
                    views.add(view)
                }
            }
            // Surplus views are dropped from the end; for example, 5 views and 3 items remove
            // indices 4 and 3, take them out of their rows and release them.
            for (index in views.size - 1 downTo adapter.count) {
                val view = views[index]
                views.remove(view)
                rows.forEach { it.removeView(view) }
                adapter.releaseVideoView(view)
            }
        } else {
            views.clear()
        }
        relayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val oldH = measuredHeight
        val oldW = measuredWidth
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // relayout runs only when the size changes, because the row/column choice depends on
        // orientation and cell params on width.
        if (measuredHeight != oldH || measuredWidth != oldW) {
            relayout()
        }
    }
}
