package app.event

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations

/**
 * Returns a LiveData mapping the values of the original.
 */
fun <T, S> LiveData<T>.map(mapFunction: (T) -> S) : LiveData<S> {
    return Transformations.map(this, mapFunction)
}

/**
 * Sets an observer for the event.
 *
 * It will call the block with the event content if it hasn't been handled yet.
 */
fun <T> LiveData<Event<T>>.observeEvent(owner: LifecycleOwner, block: (T)->Unit) {
    observe(owner, Observer {
        // A null value from postEvent(null) reaches observers and is ignored here.
        it?.consume(block)
    })
}

/**
 * Posts an event value.
 */
fun <T> MutableLiveData<Event<T>>.postEvent(content: T?) {
    // postValue delivers on the main thread. If several posts come before it runs, only the last
    // is kept and earlier events are lost.
    postValue(content?.let { Event<T>(it) })
}
