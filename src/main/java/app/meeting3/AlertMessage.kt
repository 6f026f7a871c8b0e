/*
 * Holds the contents of an alert as an optional id, message, title, button values and a Bundle
 * payload. The primary constructor takes already resolved strings. The secondary constructor turns
 * string resource ids into text through a Context before delegating. Read access goes through
 * explicit getters, because the properties are private.
 */
package app.meeting3

import android.content.Context
import android.os.Bundle

data class AlertMessage(private val id: String? = null,
                        private val style: Int? = null,
                        private val message: String? = null,
                        private val title: String? = null,
                        private val checkBox: String? = null,
                        private val acceptButton: Int? = null,
                        private val neutralButton: Int? = null,
                        private val cancelButton: Int? = null,
                        private val data: Bundle? = null) {

    /**
     * When message and messageId are both given, message wins and messageId is ignored. For
     * example, messageId = R.string.x with message = "Hi" stores "Hi". A null titleId gives a null
     * title.
     */
    constructor(context: Context,
                id: String? = null,
                style: Int? = null,
                messageId: Int? = null,
                message: String? = null,
                titleId: Int? = null,
                checkBox: String? = null,
                checkBoxId: Int? = null,
                acceptButton: Int? = null,
                neutralButton: Int? = null,
                cancelButton: Int? = null,
                data: Bundle? = null
    ) : this(
        id,
        null,
        (if (message != null) message else messageId?.let { context.getString(it) }),
        titleId?.let { context.getString(it) },
        null,
        acceptButton,
        null,
        cancelButton,
        data
    )

    /**
     * These getters return the stored values unchanged, so each can be null.
     */
    fun getAcceptButton() = acceptButton

    fun getCancelButton() = cancelButton

    fun getData() = data

    fun getId() = id

    fun getMessage() = message

    fun getTitle() = title
}
