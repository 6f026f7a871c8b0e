/*
 * Ignores sliding and all other states, and calls the fragment's onSheetHidden only when the sheet
 * reaches the hidden state.
 */
package bundle

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior

internal class SheetStateCallback(
    private val fragment: BaseBottomSheetDialogFragment
) : BottomSheetBehavior.BottomSheetCallback() {
    override fun onSlide(bottomSheet: View, slideOffset: Float) {
        // nothing to do
    }

    override fun onStateChanged(bottomSheet: View, newState: Int) {
        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
            fragment.onSheetHidden()
        }
    }
}
