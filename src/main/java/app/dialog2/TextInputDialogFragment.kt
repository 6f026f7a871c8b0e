/*
 * Collects one line of text in an alert dialog and hands non-empty text to the target fragment, as
 * a ResultListener, under "edit_text" together with the dialog id. newInstance stores every option
 * in arguments, mapping null resource ids and a null limit to 0 and a null counter flag to false.
 * The string getters turn a 0 id into null, which leaves that part of the dialog out.
 * onCreateDialog builds the view, length limit, counter and buttons from those arguments, and
 * onStart sets the positive button state and requests the keyboard after a delay. The dialog id is
 * both the default fragment tag and what getDialogId reports.
 */
package app.dialog2

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.dialog.DialogIdProvider
import app.dialog.ResultListener
import app.email.domain.hideKeyboard
import app.email.domain.showKeyboard
import com.google.android.material.textfield.TextInputLayout
import com.necam.mobilemeetings.R

class TextInputDialogFragment : DialogFragment(), DialogIdProvider {

    companion object {
        fun newInstance(
            dialogId: String,
            @StringRes titleRes: Int?,
            @StringRes messageRes: Int?,
            initialText: String?,
            @StringRes hintRes: Int?,
            @StringRes positiveButtonRes: Int?,
            @StringRes negativeButtonRes: Int?,
            maxText: Int?,
            showCounter: Boolean?
        ): TextInputDialogFragment {
            return TextInputDialogFragment().apply {
                arguments = Bundle().apply {
                    putString("ARG_DIALOG_ID", dialogId)
                    putInt("ARG_TITLE", titleRes ?: 0)
                    putInt("ARG_HINT", hintRes ?: 0)
                    putInt("ARG_MESSAGE", messageRes ?: 0)
                    putString("ARG_INITIAL_TEXT", initialText)
                    putInt("ARG_POSITIVE_BUTTON", positiveButtonRes ?: 0)
                    putInt("ARG_NEGATIVE_BUTTON", negativeButtonRes ?: 0)
                    putInt("ARG_MAX_TEXT", maxText ?: 0)
                    putBoolean("ARG_SHOW_COUNTER", showCounter ?: false)
                }
            }
        }
    }

    private var inputLayout: TextInputLayout? = null

    private val title: String?
        get() = resolveStringArg("ARG_TITLE")

    private val hint: String?
        get() = resolveStringArg("ARG_HINT")

    private val message: String?
        get() = resolveStringArg("ARG_MESSAGE")

    private val positiveButton: String?
        get() = resolveStringArg("ARG_POSITIVE_BUTTON")

    private val defaultNegativeButton: String?
        get() = resolveStringArg("ARG_NEGATIVE_BUTTON")

    /**
     * Returns null for a 0 id or when the fragment has no context, and otherwise the resolved
     * string.
     */
    private fun resolveStringArg(key: String): String? {
        return arguments?.getInt(key)?.let { res ->
            if (res != 0) context?.getString(res) else null
        }
    }

    /**
     * Shows how many characters remain before the limit, clamped at 0: a limit of 20 with 7 typed
     * gives 13. With no limit set, the stored 0 makes it show 0.
     */
    private fun buildCounterText(): String {
        val maxWords = arguments?.getInt("ARG_MAX_TEXT") ?: 0
        val editTextLength = inputLayout?.editText?.text?.length ?: 0
        val remaining = (maxWords - editTextLength).coerceAtLeast(0)
        return getString(R.string.dialog_word_counter, remaining)
    }

    private fun isNonEmpty(text: String): Boolean {
        return text.isNotEmpty()
    }

    private fun updatePositiveButton(enabled: Boolean) {
        val dialog = dialog as? AlertDialog
        dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = enabled
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Sets pan mode on the activity's window rather than on the dialog's own window.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_edit_text, null, false)
        val showCounter = arguments?.getBoolean("ARG_SHOW_COUNTER") ?: false
        val counter = if (showCounter) view.findViewById<TextView>(R.id.counter) else null
        counter?.visibility = View.VISIBLE
        val editText = view.findViewById<EditText>(R.id.editText)
        inputLayout = view.findViewById<TextInputLayout>(R.id.editTextLayout)
        editText.hint = hint
        val maxWords = arguments?.getInt("ARG_MAX_TEXT") ?: 0
        // A limit of 0 adds no filter, so the field then accepts any length.
        if (maxWords > 0) {
            editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxWords))
        }
        // The text is set before the watcher is attached, so the watcher does not fire for it;
        // onStart covers the initial button state.
        editText.setText(arguments?.getString("ARG_INITIAL_TEXT") ?: "")

        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val text = s.toString()
                updatePositiveButton(isNonEmpty(text))
                // counter is null unless ARG_SHOW_COUNTER was true, so the count is refreshed only
                // while it is shown.
                counter?.let {
                    it.text = buildCounterText()
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        counter?.apply {
            visibility = View.VISIBLE
            text = buildCounterText()
        }
        val builder = AlertDialog.Builder(requireActivity(), R.style.AlertDialogCustom)
            .setTitle(title)
            .setMessage(message)
            .setView(view)
        // With no positive button resource there is no positive button, and with no editor action
        // listener here, text then never reaches the listener.
        positiveButton?.let { posText ->
            builder.setPositiveButton(posText) { _, _ ->
                editText.hideKeyboard()
                val str = editText.text.toString()
                // Empty text sends nothing; the watcher also keeps this button disabled while the
                // field is empty.
                if (isNonEmpty(str)) {
                    val id = arguments?.getString("ARG_DIALOG_ID") ?: ""
                    // A missing target fragment, or one that is not a ResultListener, drops the
                    // text, but the dialog still closes.
                    val resultListener = targetFragment as? ResultListener
                    if (resultListener != null) {
                        val res = Bundle()
                        res.putString("edit_text", str)
                        resultListener.onDialogPositive(id, res)
                    }
                    dismissAllowingStateLoss()
                }
            }
        }
        // With no negative button resource, no cancel button is added.
        defaultNegativeButton?.let { negText ->
            builder.setNegativeButton(negText) { _, _ ->
                editText.hideKeyboard()
                dismissAllowingStateLoss()
            }
        }
        return builder.create()
    }

    override fun onStart() {
        super.onStart()
        val input = inputLayout?.editText?.text
        val text = input?.toString() ?: ""
        updatePositiveButton(isNonEmpty(text))
        // The keyboard request runs 500 ms after start and reads inputLayout only at that point
        // instead of capturing it now.
        inputLayout?.postDelayed({
            inputLayout?.editText?.showKeyboard()
        }, 500L)
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // With no tag given, the dialog id becomes the fragment tag, matching what getDialogId
        // returns.
        val name = tag ?: arguments?.getString("ARG_DIALOG_ID")
        super.show(manager, name)
    }

    override fun getDialogId(): String? {
        return arguments?.getString("ARG_DIALOG_ID")
    }
}
