/*
 * One-shot layout listener that fully expands the fragment's bottom sheet, makes it skip the
 * collapsed state, and attaches a callback that reports when the sheet is hidden.
 */
package bundle

import android.view.View
import android.view.ViewTreeObserver
import com.google.android.material.bottomsheet.BottomSheetBehavior

internal class SheetLayoutListener(
    private val view: View,
    private val fragment: BaseBottomSheetDialogFragment
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // Removed first, so this runs only once.
        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        val behavior = BottomSheetBehavior.from(fragment.requireView().parent as View)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        behavior.skipCollapsed = true
        BottomSheetBehavior.from(fragment.requireView().parent as View).addBottomSheetCallback(
            SheetStateCallback(fragment)
        )
    }
}
