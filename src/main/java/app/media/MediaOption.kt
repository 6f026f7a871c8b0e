/*
 * Describes one selectable option; when no id is given, it defaults to the icon resource.
 */
package app.media

data class MediaOption(val icon: Int, val text: String, val id: Int = icon, val isSelected: Boolean = false,
                  val showDivider: Boolean = false)
