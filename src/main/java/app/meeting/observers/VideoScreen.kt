/*
 * Holds a content pane with an optional page and video layout mode.
 */
package app.meeting.observers

data class VideoScreen(
        val screen: ContentPane,
        val page: Int? = null,
        val videoMode: VideoLayoutMode? = null
)
