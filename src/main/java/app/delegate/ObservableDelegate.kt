/*
 * Holds a property value and calls the subclass hook after every write, passing it the previous
 * and new values.
 */
package app.delegate

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

abstract class ObservableDelegate<V>(initialValue: V) : ReadWriteProperty<Any?, V> {
    private var value: V = initialValue
    override fun setValue(thisRef: Any?, property: KProperty<*>, newValue: V) {
        val oldValue = value
        value = newValue
        // The field is updated first, so reading the property inside afterChange already returns
        // newValue.
        afterChange(property, oldValue, newValue)
    }

    override fun getValue(thisRef: Any?, property: KProperty<*>): V = value
    protected abstract fun afterChange(property: KProperty<*>, oldValue: V, newValue: V)
}
