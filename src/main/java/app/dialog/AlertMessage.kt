/*
 * Holds an alert dialog's content with message, title and check box text already resolved to
 * strings, while style, button values and the Bundle pass through unchanged. The secondary
 * constructors take Int resource ids, turn them into text through ResourcesProvider, and then
 * delegate to the primary constructor.
 */
package app.dialog

import android.os.Bundle
import resources.ResourcesProvider

data class AlertMessage(
    val id: String? = null,
    val style: Int? = null,
    val message: String? = null,
    val title: String? = null,
    val checkBox: String? = null,
    val acceptButton: Int? = null,
    val neutralButton: Int? = null,
    val cancelButton: Int? = null,
    val data: Bundle? = null
) {

    /**
     * Each text id is looked up at construction time through resourcesProvider.getString. A null
     * id leaves its field null, so passing title = null gives an alert with no title.
     */
    constructor(
        resourcesProvider: ResourcesProvider,
        id: String? = null,
        style: Int? = null,
        message: Int? = null,
        literalMessage: String? = null,
        title: Int? = null,
        checkBox: String? = null,
        checkBoxRes: Int? = null,
        acceptButton: Int? = null,
        neutralButton: Int? = null,
        cancelButton: Int? = null,
        data: Bundle? = null
    ): this(
            id = id,
            style = style,
            // a literal message takes precedence over the message resource
            message = literalMessage ?: message?.let { resourcesProvider.getString(it) },
            title = title?.let { resourcesProvider.getString(it) },
            // the check box text is resolved from checkBoxRes only
            checkBox = checkBoxRes?.let { resourcesProvider.getString(it) },
            acceptButton = acceptButton,
            neutralButton = neutralButton,
            cancelButton = cancelButton,
            data = data
        )
    /**
     * Builds a message-only alert: the message id is required and resolved at once, and every
     * other field keeps its null default.
     */
    constructor(
        resourcesProvider: ResourcesProvider,
        message: Int,
    ): this(
        message = resourcesProvider.getString(message)
    )
}
