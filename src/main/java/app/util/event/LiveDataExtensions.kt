package app.util.event

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Wraps the not null value of the object in an [Event]. null-objects remain null.
 */
fun <T : Any> T?.toEvent(): Event<T>? = this?.let(::Event)

/**
 * For the design pattern of "Events over LiveData", this behaves as a postValue(value.toEvent()).
 */
fun <T : Any> MutableLiveData<Event<T>>.postEvent(value: T?) = postValue(value.toEvent())

/**
 * For the design pattern of "Events over LiveData", this behaves as a setValue(value.toEvent()).
 */
fun <T : Any> MutableLiveData<Event<T>>.setEvent(value: T?) = setValue(value.toEvent())


/**
 * Puts the [value] into the [MutableLiveData] only if it differs from its current value.
 */
fun <T> MutableLiveData<T>.setValueIfChanged(value: T) {
    // The comparison uses equals, so an equal but distinct instance does not trigger observers.
    if (this.value != value) {
        this.value = value
    }
}

/**
 * Returns a LiveData that puts the emission of the original [LiveData] in the returned LiveData after a debounce of
 * [millis] milliseconds. If during that time the original LiveData emits a new result, the previous one is dismissed.
 */
fun <T> LiveData<T>.debounce(millis: Long): MediatorLiveData<T> {
    val liveData = MediatorLiveData<T>()
    val scope = CoroutineScope(Dispatchers.Default)
    var job: Job? = null
    liveData.addSource(this) { value ->
        job?.cancel()
        job = scope.launch {
            delay(millis)
            // postValue is needed because this coroutine runs on Dispatchers.Default, not the main
            // thread.
            liveData.postValue(value)
        }
    }
    return liveData
}

/**
 * Transformation, that emits a new value only if it differs to its previous value.
 */
fun <T> LiveData<T>.distinctUntilChanged2(): LiveData<T> = Transformations.distinctUntilChanged(this)

/**
 * Returns the value of type [Boolean] or false if null.
 *
 * @return <true> only if the value of the [LiveData] is true.
 */
fun LiveData<Boolean>.isTrue(): Boolean = value ?: false

/**
 * Transformation, that maps values through an mapFunction.
 */
fun <T, S> LiveData<T>.map2(mapFunction: (value: T) -> S): LiveData<S> =
    Transformations.map(this, mapFunction)

/**
 * Transformation, that maps values through an mapFunction.
 * Result is mutable.
 */
fun <T, S> LiveData<T>.mapMutable(mapFunction: (value: T) -> S): MutableLiveData<S> =
    map2(mapFunction) as MutableLiveData<S>

/**
 * Observes a [LiveData] of [Event]s. Non-null and yet unhandled values will be reported through [doOnEvent].
 */
fun <T : Any> LiveData<Event<T>>.observeEvent(owner: LifecycleOwner, doOnEvent: (value: T) -> Unit) =
    observe(owner, Observer { eventWrapper ->
        eventWrapper?.getContentIfNotHandled()?.let(doOnEvent)
    })


/**
 * Transformation, that converts the value in [Event]s, that can not be consumed twice.
 */
fun <T : Any> LiveData<T>.toEventLiveData(): MutableLiveData<Event<T>> = mapMutable { Event(it) }

/**
 * Transformation that drops the first [limit] distinct non-null values after each null emission of the source.
 * null values are always passed through.
 */
fun <T> LiveData<T>.limitEvents(limit:Int = 1): MediatorLiveData<T> = MediatorLiveData<T>().also { mediator ->
    var eventsSize = 0

    // The source is de-duplicated first, so a repeated value never counts toward the limit.
    mediator.addSource(distinctUntilChanged2()) { event ->
        if (event == null) {
            // A null resets the count, so the next non-null values are dropped again.
            eventsSize = 0
        } else {
            eventsSize++
        }

        // For example, with limit 1 the input A, B, null, C emits B and null, while A and C are
        // dropped.
        if (event == null || eventsSize > limit) {
            mediator.value = event
        }
    }
}

/**
 * Forwards the [Event]s of this [LiveData] only while the returned [MediatorLiveData] is active.
 */
fun <T> LiveData<Event<T>>.activeOnly(): MediatorLiveData<Event<T>> = ActiveGatedLiveData(this)

/**
 * Transformation that maps the emission-value of the source LiveData to a new LiveData. The new LiveData emits values
 * until the source LiveData emits a new value.
 * E.g. switchMap makes a difference in this scenario:
 * myLiveData.switchMap { data -> someLiveData(data) } as opposed to myLiveData.map { data -> someLiveData(data) }
 */

fun <T, S> LiveData<T>.switchMap2(mapFunction: (value: T) -> LiveData<S>): LiveData<S> =
    Transformations.switchMap(
        this,
        mapFunction
    )
