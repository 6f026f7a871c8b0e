/*
 * Renders the login screen's observed values onto its views, with one observer instance per value,
 * chosen by the id it was built with. Each branch casts the untyped state to what that value
 * carries and looks the target view up again on every change. Event values are read through
 * getContentIfNotHandled, and a null result from it means nothing is shown.
 */
package app.login.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.Observer
import analytics.Analytics
import app.dialog2.MessageDialog
import app.email.domain.setVisible
import app.email.domain.showKeyboard
import app.email.domain.showToast
import app.util.event.Event
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.necam.mobilemeetings.R
import net.evvotec.anymeeting.ui.features.login.LoginFragment

// One observer class for the login screen's LiveData values; id selects which value it renders.
class LoginStateObserver(
    val fragment: LoginFragment,
    val id: Int
) : Observer<Any?> {
    /**
     * The cast to Event<String?> cannot be checked at runtime because of erasure, which is why the
     * warning is suppressed.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onChanged(state: Any?) {
        when (id) {
            // Every lookup uses !!, so a change delivered while the fragment has no view throws;
            // here the state is ignored and the register button is always hidden.
            0 -> fragment.view?.findViewById<View>(R.id.buttonRegister)!!.visibility = View.GONE
            1 -> fragment.view?.findViewById<View>(R.id.stsProgressHint)!!.setVisible(state as Boolean)
            2 -> fragment.view?.findViewById<TextView>(R.id.titleText)!!.text = state as String?
            3 -> fragment.view?.findViewById<Button>(R.id.buttonNext)!!.text = state as String?
            4 -> fragment.view?.findViewById<TextView>(R.id.subtitleText)!!.text = state as CharSequence?
            5 -> {
                val text = state as String
                // With a non-blank second subtitle the first subtitle is clamped to one line; a
                // blank one hides the second subtitle and lifts the limit. A null state fails the
                // cast.
                if (!text.isBlank()) {
                    fragment.view?.findViewById<View>(R.id.subtitleText2)!!.setVisible(true)
                    fragment.view?.findViewById<TextView>(R.id.subtitleText2)!!.text = text
                    fragment.view?.findViewById<TextView>(R.id.subtitleText)!!.maxLines = 1
                } else {
                    fragment.view?.findViewById<View>(R.id.subtitleText2)!!.setVisible(false)
                    fragment.view?.findViewById<TextView>(R.id.subtitleText)!!.maxLines = Int.MAX_VALUE
                }
            }
            6 -> {
                // Focus moves to the password field on every change, whatever value arrives, and
                // the email field is enabled only when state is true.
                fragment.view?.findViewById<TextInputEditText>(R.id.passwordEditText)!!.requestFocus()
                fragment.view?.findViewById<TextInputLayout>(R.id.emailLayout)!!.isEnabled = state as Boolean
            }
            7 -> {
                val isInProgress = state as Boolean
                // The next button becomes INVISIBLE rather than GONE, so it keeps its layout space
                // while the progress view is shown.
                fragment.view?.findViewById<View>(R.id.buttonNext)!!.visibility =
                    if (!isInProgress) View.VISIBLE else View.INVISIBLE
                fragment.view?.findViewById<View>(R.id.buttonProgress)!!.visibility =
                    if (isInProgress) View.VISIBLE else View.GONE
            }
            8 -> with(fragment) {
                onUrlChanged(state as Event<*>)
            }
            9 -> {
                val event = state as Event<String?>?
                val layout = fragment.view?.findViewById<TextInputLayout>(R.id.emailLayout)
                // The error becomes whatever the event yields, so a null event or a null result
                // clears it, and the keyboard opens on the email field only when there is an error
                // to show.
                layout!!.error = event?.getContentIfNotHandled()?.also {
                    fragment.view?.findViewById<EditText>(R.id.emailEditText)!!.showKeyboard()
                }
            }
            10 -> {
                val event = state as Event<String?>?
                val layout = fragment.view?.findViewById<TextInputLayout>(R.id.passwordLayout)
                layout!!.error = event?.getContentIfNotHandled()?.also {
                    fragment.view?.findViewById<EditText>(R.id.passwordEditText)!!.showKeyboard()
                }
            }
            11 -> {
                // Nothing is shown when the event or its content is null.
                val message = (state as Event<String?>?)?.getContentIfNotHandled()
                if (message != null) {
                    fragment.context?.showToast(message)
                }
            }
            12 -> {
                val message = (state as Event<String?>?)?.getContentIfNotHandled()
                if (message != null) {
                    val applicationContext = fragment.context?.applicationContext
                    if (applicationContext != null) {
                        // The dialog is built with the application context and shown through the
                        // parent fragment manager; with no context nothing is shown.
                        MessageDialog.newInstance(
                            context = applicationContext,
                            message = message,
                            titleResId = null,
                            positiveButtonResId = R.string.ok
                        ).show(fragment.parentFragmentManager, "DIALOG_TAG")
                    }
                }
            }
            13 -> with(fragment) {
                onBackEnabledChanged(state as Boolean)
            }
            14 -> with(fragment) {
                // The event's content is cast to a Bundle, which may be null, before the fragment
                // handles the result.
                onLoginResult((state as Event<*>).getContentIfNotHandled() as Bundle?)
            }
            15 -> Analytics.logScreenChange(fragment, state as String)
            16 -> fragment.view?.findViewById<View>(R.id.loginPanel)!!.setVisible(state as Boolean)
            17 -> fragment.view?.findViewById<View>(R.id.webView)!!.setVisible(state as Boolean)
            18 -> fragment.view?.findViewById<View>(R.id.emailLayout)!!.visibility =
                if (state as Boolean) View.VISIBLE else View.INVISIBLE
            else -> {
                // Any id outside 0 to 18 toggles the password field and the forgot-password button
                // together.
                val isVisible = state as Boolean
                fragment.view?.findViewById<View>(R.id.passwordLayout)!!.visibility =
                    if (!isVisible) View.INVISIBLE else View.VISIBLE
                fragment.view?.findViewById<View>(R.id.buttonForgotPassword)!!.visibility =
                    if (isVisible) View.VISIBLE else View.INVISIBLE
                // Hiding the password field also clears what was typed, and showing it opens the
                // keyboard on it.
                if (!isVisible) {
                    fragment.view?.findViewById<TextInputEditText>(R.id.passwordEditText)!!.setText("")
                } else {
                    fragment.view?.findViewById<EditText>(R.id.passwordEditText)!!.showKeyboard()
                }
            }
        }
    }
}
