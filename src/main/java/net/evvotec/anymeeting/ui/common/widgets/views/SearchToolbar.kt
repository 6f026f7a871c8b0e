/*
 * Shows a search field with a clear button and passes each change of the query text to one
 * callback. A single TextWatcher handles every edit: it reports the whole current text and shows
 * the clear button only while the text is non-empty.
 */
package net.evvotec.anymeeting.ui.common.widgets.views

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.FrameLayout
import com.necam.mobilemeetings.R
import kotlinx.android.synthetic.main.toolbar_search.view.*
import app.email.domain.setVisible

class SearchToolbar : FrameLayout {

    /**
     * Edits made before setListener is called are not reported, because the watcher invokes this
     * only when it is non-null.
     */
    private var listener: ((String) -> Unit)? = null

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        inflate(context, R.layout.toolbar_search, this)
        recipientFilter.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit

                override fun afterTextChanged(editable: Editable?) {
                    val query = editable.toString()
                    listener?.invoke(query)
                    clearButton.setVisible(query.isNotEmpty())
                }
            }
        )
        clearButton.setOnClickListener {
            // Clearing the text fires the watcher, so the listener receives an empty query and the
            // button hides itself.
            recipientFilter.text = null
        }
    }

    fun setListener(listener: ((String) -> Unit)) {
        this.listener = listener
    }

    companion object {
        /**
         * Exposed as a static field so Java callers can read it without the companion.
         */
        @JvmField
        val DEFAULT_FLAG: Int = 0
    }
}
