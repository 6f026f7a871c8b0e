/*
 * Recomputes the owner's icon whenever a watched Boolean source changes, without using the new
 * value.
 */
package app.videomode

import androidx.lifecycle.Observer

class ToggleObserver(private val owner: VideoModeIconLiveData, private val index: Int) : Observer<Boolean> {
    override fun onChanged(t: Boolean?) {
        owner.updateIcon()
    }
}
