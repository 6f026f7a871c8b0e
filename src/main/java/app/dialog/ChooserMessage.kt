/*
 * Carries a chooser dialog's tag, Int title, optional subtitle, item strings and selected item.
 */
package app.dialog

data class ChooserMessage(
    val tag: String,
    val title: Int,
    val subtitle: Int? = null,
    val items: List<String>,
    val selectedItem: Int,
)
