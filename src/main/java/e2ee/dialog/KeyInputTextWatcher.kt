/*
 * Watches the key input and, after every edit, calls copyEndToEndKey on the dialog's viewModelOf()
 * result. The other two callbacks do nothing.
 */
package e2ee.dialog

import android.text.Editable
import android.text.TextWatcher

class KeyInputTextWatcher(private val fragment: EnableHostDialog) : TextWatcher {
    override fun afterTextChanged(text: Editable?) {
        text.toString()
        fragment.viewModelOf().copyEndToEndKey()
    }

    override fun beforeTextChanged(s: CharSequence, p1: Int, p2: Int, p3: Int) {
    }

    override fun onTextChanged(s: CharSequence, p1: Int, p2: Int, p3: Int) {
    }
}
