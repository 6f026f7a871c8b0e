package toolbar

import androidx.lifecycle.Observer

import annotationtool.AnnotationViewModel


// kind 0 observes the annotation toggle, any other kind observes the selected color
class ToggleObserver
constructor(private val target: AnnotationViewModel, private val kind: Int) :
    Observer<Any?> {
    override fun onChanged(t: Any?) {
        when (kind) {
            // The emitted flag is inverted before it reaches setAnnotating. A null value fails the
            // cast and throws.
            0 -> target.setAnnotating(!(t as Boolean))
            else -> {
                (t as Int?)?.let { target.setSelectedColor(it) }
            }
        }
    }
}
