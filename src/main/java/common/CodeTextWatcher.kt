/*
 * Reformats digit-and-dash input in place after each edit, guarding against its own replace
 * triggering it again.
 */
package common

import android.text.Editable
import android.text.TextWatcher

/**
 * Keeps a meeting code typed as digits in its shown form, groups of three joined by dashes
 * (123-456-789); text holding anything but digits and dashes (a link, a shortcut) stays as typed.
 */
class CodeTextWatcher : TextWatcher {

    private var formatting = false

    override fun afterTextChanged(s: Editable) {
        if (formatting) return
        val text = s.toString()
        if (text.isEmpty() || !text.all { it.isDigit() || it == '-' }) return
        // Dashes are stripped and inserted again: e.g. "1234" becomes "123-4", and "12-34567"
        // becomes "123-456-7".
        val formatted = text.filter { it.isDigit() }.chunked(3).joinToString("-")
        if (formatted != text) {
            // replace() calls this watcher again; the flag makes that nested call return at once.
            formatting = true
            s.replace(0, s.length, formatted)
            formatting = false
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
}
