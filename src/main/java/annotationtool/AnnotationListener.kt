/*
 * Single-method callback that carries a palette pick as a colour Int.
 */
package annotationtool

/** Receives the colour picked on the annotation palette. */
interface AnnotationListener {
    fun onColorSelected(color: Int)
}
