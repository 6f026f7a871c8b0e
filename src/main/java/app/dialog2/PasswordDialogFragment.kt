/*
 * Asks for a password in an alert dialog and hands a non-empty entry to the target fragment, as a
 * ResultListener, under "ARG_PASSWORD" together with the dialog id. newInstance packs the id,
 * title, initial text and an optional error resource into arguments, and onCreateDialog rebuilds
 * the view from them. Both the join button and the keyboard's done action go through submit. A
 * text watcher keeps the join button enabled only while the field has text, and onStart applies
 * the same rule once the buttons exist.
 */
package app.dialog2

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.dialog.ResultListener
import app.email.domain.hideKeyboard
import com.google.android.material.textfield.TextInputLayout
import com.necam.mobilemeetings.R

class PasswordDialogFragment : DialogFragment() {

    companion object {
        const val DEFAULT_ARG = 0

        fun newInstance(id: String, @StringRes titleRes: Int, initialText: String?, @StringRes errorRes: Int?): PasswordDialogFragment {
            return PasswordDialogFragment().apply {
                arguments = Bundle().apply {
                    putString("ARG_DIALOG_ID", id)
                    putInt("arg_title", titleRes)
                    putString("arg_text", initialText)
                    // A null error becomes 0, which onCreateDialog reads as no error to show.
                    putInt("arg_error", errorRes ?: DEFAULT_ARG)
                }
            }
        }
    }

    private var passwordLayout: TextInputLayout? = null

    private fun isNotEmpty(password: String): Boolean {
        return password.isNotEmpty()
    }

    private fun submit(editText: EditText) {
        val password = editText.text.toString()
        if (isNotEmpty(password)) {
            val id = arguments?.getString("ARG_DIALOG_ID") ?: ""
            // If the target fragment is missing or is not a ResultListener, the password is
            // dropped but the dialog still closes.
            val resultListener = targetFragment as? ResultListener
            if (resultListener != null) {
                val result = Bundle()
                result.putString("ARG_PASSWORD", password)
                resultListener.onDialogPositive(id, result)
            }
            dismissAllowingStateLoss()
        } else {
            // Empty input keeps the dialog open and shows this error instead.
            passwordLayout?.error = getString(R.string.dialog_error_wrong_password)
        }
    }

    private fun updatePositiveButton(enabled: Boolean) {
        val dialog = dialog as? AlertDialog
        dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = enabled
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val initialText = arguments?.getString("arg_text") ?: ""
        val errorRes = arguments?.getInt("arg_error") ?: 0
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_password, null, false)
        val editText = view.findViewById<EditText>(R.id.passwordEditText)
        passwordLayout = view.findViewById<TextInputLayout>(R.id.passwordLayout)
        editText.setText(initialText)
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val text = s.toString()
                updatePositiveButton(isNotEmpty(text))
                // This holds when the edit changes the text length: typing one character gives
                // before 0 and count 1, so the error clears, while replacing one character with
                // another gives 1 and 1, so the error stays.
                if (count != before) {
                    passwordLayout?.error = null
                }
            }
        })
        editText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submit(editText)
                true
            } else {
                false
            }
        }
        // A stored 0 means no error was requested, so the field starts without one.
        if (errorRes != 0) {
            val str = getString(errorRes)
            passwordLayout?.error = str
        }
        val builder = AlertDialog.Builder(requireActivity(), R.style.AlertDialogCustom)
            .setTitle(arguments?.getInt("arg_title") ?: 0)
            .setView(view)
            .setPositiveButton(R.string.button_join) { _, _ ->
                editText.hideKeyboard()
                submit(editText)
            }
            .setNegativeButton(R.string.button_cancel) { _, _ ->
                editText.hideKeyboard()
                dismissAllowingStateLoss()
            }
        return builder.create()
    }

    override fun onStart() {
        super.onStart()
        val input = passwordLayout?.editText?.text
        val text = input?.toString() ?: ""
        // The watcher was attached after setText, so it never saw the initial text; this sets the
        // join button from that text once the dialog's buttons exist.
        updatePositiveButton(isNotEmpty(text))
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // With no tag given, the dialog id becomes the fragment tag.
        val name = tag ?: arguments?.getString("ARG_DIALOG_ID")
        super.show(manager, name)
    }
}
