package net.evvotec.anymeeting.ui.features.meeting.video.view

import android.util.Size

/** Told the size of one cell of the video grid whenever the grid is laid out again. */
fun interface LayoutListener {
    fun onGridSizeChanged(cellSize: Size)
}
