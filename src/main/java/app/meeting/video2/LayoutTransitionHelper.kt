/*
 * Animates views tagged with a VideoGridAdapter.Identifiable from their old place and size to the
 * new ones after a layout change. Call snapshot before the layout changes and animateLayout after
 * the new layout pass. Both walk the view tree from root and record or read bounds keyed by the
 * tag's id. The walk does not search inside tagged views, and it searches untagged ViewGroups
 * recursively.
 */
package app.meeting.video2

import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import app.meeting.video.VideoGridAdapter

/**
 * Allows to animate position of single views inside `ViewGroup`.
 */
internal class LayoutTransitionHelper(private val root: ViewGroup) {
    /**
     * Filled by snapshot; an entry is removed when its animation ends, and any remaining entries
     * are cleared by the next snapshot.
     */
    private var savedBounds = mutableMapOf<Int, AnimValues>()

    /**
     * Animates the tagged views inside given parent from their saved bounds.
     */
    private fun animateChildren(parent: ViewGroup) {
        for (v in parent.children) {
            when {
                // Views with zero measured size are skipped, which also keeps the later scale
                // division away from zero.
                v.tag is VideoGridAdapter.Identifiable && v.measuredHeight > 0 && v.measuredWidth > 0 -> {
                    val identity = v.tag as VideoGridAdapter.Identifiable
                    val initial = savedBounds[identity.getId()]
                    // No saved bounds means the view is new since the snapshot, so it only fades
                    // in, and only if it is not already opaque.
                    if (initial == null) {
                        val onEnd: () -> Unit = { savedBounds.remove(identity.getId()) }
                        if (v.alpha < 1f) {
                            v.animate().alpha(1f)
                                .withEndAction(onEnd).start()
                        }
                    } else {
                        val onEnd: () -> Unit = { savedBounds.remove(identity.getId()) }
                        val final = captureBounds(v)
                        // Unchanged bounds start no animation, and the saved entry stays until the
                        // next snapshot.
                        if (initial != final) {
                            v.x = initial.x
                            v.y = initial.y
                            // The pivot sits at the top-left corner so scaling keeps that corner
                            // on x,y. Example: a saved width of 200 and a new width of 400 give
                            // scaleX 0.5, which grows to 1 while the view moves to its new
                            // position.
                            v.pivotX = 0f
                            v.pivotY = 0f
                            v.scaleX = initial.w / final.w
                            v.scaleY = initial.h / final.h
                            v.animate()
                                .x(final.x)
                                .y(final.y)
                                .alpha(1f)
                                .scaleX(1f)
                                .scaleY(1f)
                                .withEndAction(onEnd).start()
                        }
                    }
                }
                v is ViewGroup -> animateChildren(v)
            }
        }
    }

    private fun captureBounds(v: View) = AnimValues(
        v.left.toFloat(), v.top.toFloat(),
        v.measuredWidth.toFloat(), v.measuredHeight.toFloat()
    )

    /**
     * Captures position of the views for all video containers inside
     * view container.
     */
    private fun collectBounds(parent: ViewGroup, storage: MutableMap<Int, AnimValues>) {
        for (v in parent.children) {
            when {
                v.tag is VideoGridAdapter.Identifiable && v.measuredHeight > 0 && v.measuredWidth > 0 -> {
                    val identity = v.tag as VideoGridAdapter.Identifiable
                    storage[identity.getId()] = AnimValues(
                        v.x, v.y, v.measuredWidth.toFloat(), v.measuredHeight.toFloat()
                    )
                    // Stores layout left/top and measured size, the same form captureBounds gives
                    // for the final bounds, so equal values mean the view did not move.
                    storage[identity.getId()] = captureBounds(v)
                }
                v is ViewGroup -> collectBounds(v, storage)
            }
        }
    }

    /**
     * Animates the views from the bounds captured by [snapshot].
     */
    fun animateLayout() {
        animateChildren(root)
    }

    /**
     * Captures initial view layout.
     */
    fun snapshot() {
        savedBounds.clear()
        collectBounds(root, savedBounds)
    }

    /**
     * Data class to hold view position and size.
     */
    internal data class AnimValues(val x: Float, val y: Float, val w: Float, val h: Float)
}
