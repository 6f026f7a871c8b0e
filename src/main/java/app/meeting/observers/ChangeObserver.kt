/*
 * Sets the owning mediator to true on any change for kind 0, otherwise only when the value is
 * false.
 */
package app.meeting.observers

import androidx.lifecycle.Observer

class ChangeObserver(private val owner: MuteStatusMediator, private val kind: Int) : Observer<Any?> {

  override fun onChanged(value: Any?) {
    when (kind) {
      0 -> owner.value = true

      else -> if (!(value as Boolean)) {
        owner.value = true
      }
    }
  }
}
