/*
 * Forwards a view's focus changes to a callback, without saying which view changed.
 */
package app.email.domain

import android.view.View

class FocusChangeListener(val focusCallback: (hasFocus: Boolean) -> Unit): View.OnFocusChangeListener {

  override fun onFocusChange(v: View?, hasFocus: Boolean) {
    focusCallback.invoke(hasFocus);
  }
}
