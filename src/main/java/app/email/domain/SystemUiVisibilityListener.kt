/*
 * Asks a view to re-apply window insets whenever system UI visibility changes.
 */
package app.email.domain

import android.view.View

class SystemUiVisibilityListener(val view: View)
  : View.OnSystemUiVisibilityChangeListener {

  override fun onSystemUiVisibilityChange(visibility: Int) {
    view.requestApplyInsets()
  }
}
