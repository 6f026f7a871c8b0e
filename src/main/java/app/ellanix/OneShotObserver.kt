/*
 * Passes the first non-null value of the LiveData to the listener, then stops observing.
 * Observation starts as soon as the object is constructed.
 */
package app.ellanix

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

class OneShotObserver<T>(private val data: LiveData<T>, private val listener: (T) -> Unit) : Observer<T> {
    init {
        data.observeForever(this)
    }

    override fun onChanged(value: T) {
        if (value == null) return
        listener(value)
        data.removeObserver(this)
    }
}
