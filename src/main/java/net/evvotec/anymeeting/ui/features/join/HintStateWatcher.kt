package net.evvotec.anymeeting.ui.features.join

import android.text.Editable
import android.text.TextWatcher
import com.google.android.material.textfield.TextInputLayout

/**
 * Keeps the layout's end icon shown in step with whether the field holds any text.
 */
class HintStateWatcher(private val layout: TextInputLayout) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        // On a null Editable, toString() gives "null", which counts as non-empty.
        layout.isEndIconVisible = s.toString().isNotEmpty()
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
}
