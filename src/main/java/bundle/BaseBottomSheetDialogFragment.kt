/*
 * Builds a dialog fragment whose own layout is wrapped in a shared container and whose window is
 * sized by device type: tablets get a plain AppCompatDialog at a fixed width, while phones keep
 * the bottom sheet dialog. Subclasses supply the inner layout through getLayoutResId. On phones, a
 * one-shot layout listener expands the sheet and later reports hiding through onSheetHidden.
 */
package bundle

import android.app.Dialog
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.email.domain.isTablet
import app.email.domain.setPaddingOptional
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.necam.mobilemeetings.R

/**
 * A [BottomSheetDialogFragment] using [R.dimen.dialog_tablet_width] on tablets
 * and [R.dimen.dialog_landscape_width] on phones in landscape mode.
 * On phones, it opens expanded from the bottom of the screen.
 */
abstract class BaseBottomSheetDialogFragment : BottomSheetDialogFragment() {

    @LayoutRes
    abstract fun getLayoutResId(): Int

    /**
     * Called once the bottom sheet has been hidden.
     */
    open fun onSheetHidden() {
        // nothing to do by default
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The style must be set here, before onCreateDialog runs, because the dialog is built with
        // the theme it selects.
        setStyle(STYLE_NORMAL, R.style.DialogStyle)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        if (isTablet())
            /**
             * No bottom sheet behaviour exists on tablets, so onViewCreated skips the expand logic
             * for them.
             */
            AppCompatDialog(context, theme)
        else
            super.onCreateDialog(savedInstanceState)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The cast below throws ClassCastException if the container layout's root is not a
        // ViewGroup.
        val containerView = inflater.inflate(R.layout.base_dialog_container, container, false)
            .apply {
                this as ViewGroup
                addView(inflater.inflate(getLayoutResId(), container, false))
            }
        containerView.setPaddingOptional(bottomRes = R.dimen.dialog_bottom_corner_radius)

        return containerView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val parentView = view.parent as View
        parentView.setBackgroundColor(Color.TRANSPARENT)

        if (isTablet()) {
            (parentView.layoutParams as LinearLayout.LayoutParams).apply {
                // This cast assumes the dialog content's parent is a LinearLayout on tablets and a
                // CoordinatorLayout on phones.
                width = resources.getDimensionPixelSize(R.dimen.dialog_tablet_width)
                height = LinearLayout.LayoutParams.WRAP_CONTENT
            }
        } else {
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                (parentView.layoutParams as CoordinatorLayout.LayoutParams).apply {
                    width = resources.getDimensionPixelSize(R.dimen.dialog_landscape_width)

                    // Reassigning the params requests a new layout, so the changed width takes
                    // effect.
                    parentView.layoutParams = this
                }
            }

            // Expansion waits for the first global layout, when the sheet's parent has been
            // measured.
            view.viewTreeObserver.addOnGlobalLayoutListener(
                SheetLayoutListener(
                    view,
                    this
                )
            )
        }
    }
}
