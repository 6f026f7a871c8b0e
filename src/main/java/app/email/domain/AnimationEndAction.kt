/*
 * A Runnable run at the end of a show or hide animation to set the view's final visibility.
 */
package app.email.domain

import android.view.View

/**
 * End action of a visibility animation: a view animated out is made invisible, one animated in
 * stays visible (the start action showed it).
 */
internal class AnimationEndAction(
    private val visible: Boolean,
    private val view: View,
) : Runnable {
    override fun run() {
        // INVISIBLE rather than GONE, so the hidden view keeps its layout space.
        view.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }
}
