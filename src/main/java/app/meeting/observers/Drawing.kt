/*
 * Pairs a Paint with the Path drawn using it.
 */
package app.meeting.observers

import android.graphics.Paint
import android.graphics.Path

data class Drawing(val paint: Paint, val path: Path)
