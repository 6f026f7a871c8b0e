/*
 * Callback contract from the annotation tool back to the screen hosting it.
 */
package annotationtool

/** Owner of the annotation tool: closes it and applies the drawing colour picked on its palette. */
interface AnnotationController {
    fun onAnnotationClosed()

    fun onDrawColorChanged(color: Int)
}
